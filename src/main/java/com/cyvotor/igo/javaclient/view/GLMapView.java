/*
 * A GLSurfaceView map view that does its own EGL rendering for callers outside GLSurfaceView's
 * render loop, and passes input to CommonMapView. OpenGL_CreateBuffers builds the EGL display,
 * config, surface and context once. Each frame then runs OpenGL_PrepareBuffers, which locks the
 * surface and makes the context current, and OpenGL_SwapBuffers, which swaps and unlocks.
 * surfaceCreated and surfaceDestroyed take the same one-permit lock, so EGL objects are never torn
 * down while a frame holds it. The frame height given at each swap is kept and used to map touch
 * points. The Renderer's GLSurfaceView callbacks only log.
 */
package com.cyvotor.igo.javaclient.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.cyvotor.igo.javaclient.Application;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class GLMapView extends GLSurfaceView implements IMapView {
	private static final String logname = "GLMapView";

	/**
	 * Shared input and lifecycle helper; created in init before the renderer.
	 */
	private CommonMapView mCommon;
	private Renderer mRenderer;
	/**
	 * Filled only when bLockCanvas is true.
	 */
	private Canvas mLockedCanvas;

	/**
	 * One permit guards the surface between lifecycle callbacks and painting. mLockOwner, the
	 * thread holding the permit, makes a repeated lockSurface on that thread return at once, and an
	 * unlockSurface on any other thread do nothing.
	 */
	private Semaphore mSemaphore = new Semaphore(1);
	private volatile Thread mLockOwner = null;

	/**
	 * Height passed to the most recent OpenGL_SwapBuffers; it is 0 until the first swap.
	 */
	private int frameHeight;

	/**
	 * Compile-time switches. With these values lockSurface only takes the semaphore, and
	 * surfaceChanged skips the GLSurfaceView implementation.
	 */
	private static final boolean bDrawTest = false;
	private static final boolean bLockSurface = true;
	private static final boolean bLockCanvas = false;
	private static final boolean bSuperSurfaceChanged = false;

	/**
	 * Holds the EGL objects and the init and current flags. Every public entry point except
	 * deinitGL takes the view's surface lock itself; deinitGL relies on its caller holding it.
	 */
	class Renderer implements GLSurfaceView.Renderer 
	{
	    private static final String logname = "GLMapView.Renderer";

	    private int mRotation = 0;
	    private EGL10 mEGL10;
	    private EGLDisplay meglDisplay;
	    private EGLConfig meglConfig;
	    private EGLSurface meglSurface;
	    private EGLContext meglContext;
	    private GL10 mGL10;
	    private ShortBuffer mVertexArray;
	    private ByteBuffer mColorArray;

	    private boolean mGLInited = false;
	    private boolean mGLIsCurrent = false;
	    private boolean mTestInited = false;

	    /**
	     * Returns false without locking if no surface exists. Otherwise it holds the lock while
	     * initGL runs, so surfaceDestroyed cannot deinitialize at the same time. initGL and
	     * initTest return at once after their first run, so repeated calls only lock and unlock.
	     */
	    public boolean createContext(final SurfaceHolder holder) throws InterruptedException
	    {
	        boolean ret = false;
	        Application.D4(logname, "createContext BEGIN");
	        if (!mCommon.paintTaskActive)
	        {
	        	Application.D5(logname, "createContext failed - paintTaskActive" +
	        			"is false");
	        	ret = false;
	        }
	        else
	        {
	        	lockSurface(holder);
	            Application.D5(logname, "createContext locked");

	            //--- create EGL10 (EGL-Display)
	            if(mEGL10 == null)
	            {
	                mEGL10 = (EGL10) EGLContext.getEGL();
	            }

	            initGL();

	            initTest(mGL10);

	            unlockSurface(holder);
	            Application.D5(logname, "createContext unlocked");

	            Application.D4(logname, "createContext END");
	            ret = true;
	        }
	        return ret;
	    }

	    /**
	     * Returns true only when a surface exists and EGL is set up, meaning createContext has run
	     * and deinitGL has not run since. When it returns true the surface lock is held and
	     * endPaint must release it; when it returns false no lock is taken.
	     */
	    public boolean beginPaint(final SurfaceHolder holder) throws InterruptedException
	    {
	        boolean ret = false;

	        if (GLMapView.this.mCommon.paintTaskActive)
	        {
	            if (mEGL10 != null)
	            {
	                GLMapView.this.lockSurface(holder);
	                ret = true;
	                makeCurrentGL();
	            }
	        }

	        return ret;
	    }

	    public void testPaint()
	    {
	    	drawTest(mGL10);
	    }

	    public void endPaint(final SurfaceHolder holder)
	    {

	        if (mEGL10 != null)
	        {
	            // Skipped after deinitGL has nulled mEGL10. The unlock below still runs, and on a
	            // thread that holds no lock it only logs.
	            mEGL10.eglSwapBuffers(meglDisplay, meglSurface);
	        }
	        GLMapView.this.unlockSurface(holder);
	    }

	    @Override
		public void onDrawFrame(final GL10 gl) {
	    	Application.D4(logname, "onDrawFrame");
		}

	    @Override
		public void onSurfaceChanged(final GL10 gl, final int width, final int height) {
	    	Application.D4(logname, "onSurfaceChanged");
		}

	    @Override
		public void onSurfaceCreated(final GL10 gl, final EGLConfig config) {
	    	Application.D4(logname, "onSurfaceCreated");
		}

	    /**
	     * Runs once until deinitGL resets mGLInited. The steps go display, initialize, config,
	     * window surface, context, and then make current; each step uses the previous step's
	     * handle.
	     */
	    private void initGL()
	    {
	        if (mGLInited)
	        {
	            return;
	        }

	        mGLInited = true;

	        //--- create display
	        mEGL10 = (EGL10) EGLContext.getEGL();
	        meglDisplay = mEGL10.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
	        int[] version = new int[2];
	        mEGL10.eglInitialize(meglDisplay, version);
	        Application.D4(logname, "initGL: ver = " + version[0] + "." + version[1]);

	        //--- choose display config
	        final int[] config_attrib = {
	                EGL10.EGL_DEPTH_SIZE, 16,
	                EGL10.EGL_NONE
	        };
	        // Only one config is written, so only the first match for a 16-bit depth buffer is
	        // kept.
	        final EGLConfig[] configs = new EGLConfig[1];
	        final int[] num_config = new int[1];
	        mEGL10.eglChooseConfig(meglDisplay, config_attrib, configs, configs.length, num_config);
	        Application.D4(logname, "initGL: num_config = " + num_config[0]);
	        meglConfig = configs[0];

	        //--- create surface
	        meglSurface = mEGL10.eglCreateWindowSurface(meglDisplay, meglConfig, GLMapView.this.getHolder(), null);

	        //--- create context
	        meglContext = mEGL10.eglCreateContext(meglDisplay, meglConfig, EGL10.EGL_NO_CONTEXT, null);

	        //--- make current context
	        mEGL10 = (EGL10) EGLContext.getEGL();
	        mGL10 = (GL10)meglContext.getGL();
	        mEGL10.eglMakeCurrent(meglDisplay, meglSurface, meglSurface, meglContext);

	        //--- query some values
	        Application.D4(logname, "initGL: VENDOR = " + mGL10.glGetString(GL10.GL_VENDOR));
	        Application.D4(logname, "initGL: RENDERER = " + mGL10.glGetString(GL10.GL_RENDERER));
	        Application.D4(logname, "initGL: VERSION = " + mGL10.glGetString(GL10.GL_VERSION));
	        Application.D4(logname, "initGL: EXTENSIONS = " + mGL10.glGetString(GL10.GL_EXTENSIONS));

	        IntBuffer params = IntBuffer.allocate(1);
	        mGL10.glGetIntegerv(GL10.GL_RED_BITS, params);
	        Application.D4(logname, "initGL: RED_BITS = " + params.get(0));
	        mGL10.glGetIntegerv(GL10.GL_GREEN_BITS, params);
	        Application.D4(logname, "initGL: GREEN_BITS = " + params.get(0));
	        mGL10.glGetIntegerv(GL10.GL_BLUE_BITS, params);
	        Application.D4(logname, "initGL: BLUE_BITS = " + params.get(0));
	        mGL10.glGetIntegerv(GL10.GL_ALPHA_BITS, params);
	        Application.D4(logname, "initGL: ALPHA_BITS = " + params.get(0));
	        mGL10.glGetIntegerv(GL10.GL_DEPTH_BITS, params);
	        Application.D4(logname, "initGL: DEPTH_BITS = " + params.get(0));
	        mGL10.glGetIntegerv(GL10.GL_STENCIL_BITS, params);
	        Application.D4(logname, "initGL: STENCIL_BITS = " + params.get(0));

	        // Walks the arrays from the last entry to the first. attribsToQuery and
	        // attribsToQueryNames are paired by index, so both must keep the same length and
	        // order.
	        for (int i = attribsToQuery.length; i-- > 0;)
	        {
	            int currentAttribute = attribsToQuery[i];

	            int[] currentAttributeBuffer = new int[1];
	            mEGL10.eglGetConfigAttrib(meglDisplay, meglConfig, currentAttribute, currentAttributeBuffer);

	            String currentAttributeName = attribsToQueryNames[i];

	            Application.D4(logname, "initGL: " + currentAttributeName + " = " + currentAttributeBuffer[0]);
	        }

	        mGL10.glViewport(0, 0, GLMapView.this.getWidth(), 
	        		GLMapView.this.getHeight());
	        // Left false even though the context was just made current, so the first makeCurrentGL
	        // binds it again and sets the viewport on the painting thread.
	        mGLIsCurrent = false;
	    }

	    /**
	     * Does nothing before initGL or while the context is already marked current. Otherwise it
	     * binds the context to this thread and resets the viewport to the view's current size.
	     */
	    private void makeCurrentGL()
	    {
	        if (!mGLInited)
	        {
	            Application.D2(logname, "makecurrent called without an initGL");
	            return;
	        }

	        if (mGLIsCurrent)
	        {
	            return;
	        }

	        mGLIsCurrent = true;
	        mEGL10 = (EGL10) EGLContext.getEGL();
	        mEGL10.eglMakeCurrent(meglDisplay, meglSurface, meglSurface, meglContext);
	        mGL10 = (GL10)meglContext.getGL();
	        mGL10.glViewport(0, 0, GLMapView.this.getWidth(), 
	        		GLMapView.this.getHeight());
	    }

	    /**
	     * deinitTest runs even when GL was never initialized. The context is unbound before it and
	     * the surface are destroyed, and the display is terminated last. The fields are nulled so
	     * that beginPaint and endPaint skip EGL calls.
	     */
	    public void deinitGL()
	    {
	        deinitTest();
	        if (!mGLInited)
	        {
	            return;
	        }

	        mGLInited = false;
	        mEGL10.eglMakeCurrent(meglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
	                              EGL10.EGL_NO_CONTEXT);
	        mEGL10.eglDestroyContext(meglDisplay, meglContext);
	        mEGL10.eglDestroySurface(meglDisplay, meglSurface);
	        mEGL10.eglTerminate(meglDisplay);
	        mGL10 = null;
	        mEGL10 = null;
	        meglDisplay = null;
	        meglConfig = null;
	        meglSurface = null;
	        meglContext = null;
	    }

	    private void initTest(final GL10 gl)
	    {
	        if (mTestInited)
	        {
	            return;
	        }

	        mTestInited = true;
	    }

	    private void deinitTest()
	    {
	        if (!mTestInited)
	        {
	        }
	    }

	    public void stepTest()
	    {
	    }

	    private void drawTest(final GL10 gl)
	    {
	    }

	    /**
	     * Converts to 16.16 fixed point; for example, 3 becomes 196608.
	     */
	    private int FixedFromInt(final int value)
	    {
	        return value << 16;
	    }
	}

	public GLMapView(final Context context) {
		super(context);
		init();
	}

	public GLMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@Override
	public View asView() {
		return this;
	}

	@Override
	public void surfaceChanged(final SurfaceHolder holder,final int format, final int w, final int h)
	{
		if (bSuperSurfaceChanged)
		{
			super.surfaceChanged(holder, format, w, h);
		}
		mCommon.surfaceChanged(holder,format, w, h);
	}

	@Override
	public void surfaceCreated(final SurfaceHolder holder) {
		try
		{
			// The lock makes this wait for any frame in progress. paintTaskActive turns true only
			// after super returns and the lock is released, so createContext fails until then. An
			// interrupt while waiting leaves paintTaskActive false.
			lockSurface(holder);
			super.surfaceCreated(holder);
			unlockSurface(holder);
			mCommon.surfaceCreated(holder);
		}
		catch(InterruptedException ie) 
		{
		}

	}

	@Override
	public void surfaceDestroyed(final SurfaceHolder holder) {
		try 
		{
			// Waits for any frame in progress, then destroys EGL and clears paintTaskActive before
			// GLSurfaceView's own teardown. Later beginPaint and createContext calls return false
			// until the surface is created again.
			lockSurface(holder);
			mRenderer.deinitGL();
			mCommon.surfaceDestroyed(holder);
			super.surfaceDestroyed(holder);
			unlockSurface(holder);
		} 
		catch (InterruptedException ie) 
		{
		}
	}

	private void lockSurface(final SurfaceHolder holder) 
		throws InterruptedException 
	{
		if (bLockSurface)
		{
			// Only this thread sets mLockOwner to itself, so the test needs no monitor, and the
			// wait in acquire holds none that the owner's unlockSurface needs.
			if (mLockOwner == Thread.currentThread())
			{
				Application.D5(logname, "lockSurface: locked already");
			}
			else					
			{	
				mSemaphore.acquire();		
				mLockOwner = Thread.currentThread();
			}
		}
		if (bLockCanvas)
		{
			mLockedCanvas = holder.lockCanvas();
		}
	}

	private void unlockSurface(final SurfaceHolder holder)
	{
		// Only the owner clears mLockOwner, so, as in lockSurface, the test needs no monitor.
		if (mLockOwner == Thread.currentThread())
		{
			mLockOwner = null;
			mSemaphore.release();
		}
		else
			Application.D5(logname, "lockSurface: unlocked already");
	}

	@Override
	public void onPaintCallback(final int currentWidth, final int currentHeight,
			final int left, final int top,
			final int right, final int bottom) {
		// Painting on this view goes only through the OpenGL_* methods.
		Application.D2(logname, "onPaintCallback: should not be called");
	}

	/**
	 * Returns false when there is no renderer, no surface, or the lock wait is interrupted.
	 */
	@Override
	public boolean OpenGL_CreateBuffers() {
		boolean ret = false;
		
		if(mRenderer != null)
		{
		    try
		    {
		        ret = mRenderer.createContext(this.getHolder());
		    }
		    catch(InterruptedException ie)
		    {
		    }
		}
	
		return ret;
	
	}

	@Override
	public boolean OpenGL_PrepareBuffers() {
		boolean ret = false;

		if (mRenderer != null)
		{
			try
			{
			ret = mRenderer.beginPaint(this.getHolder());
			}
			catch(InterruptedException ie)
			{
			}
		}

		return ret;
	}

	@Override
	public void OpenGL_SwapBuffers(final int currentWidth, final int currentHeight) {
	               // currentWidth is not used; only currentHeight is kept, for touch mapping.
	               this.frameHeight=currentHeight;
			  if (mRenderer != null)
	        {
	            mRenderer.endPaint(this.getHolder());
	        }
	}

	/**
	 * setRenderer must come before setRenderMode, because GLSurfaceView does not allow the mode to
	 * be set before a renderer exists. Render mode WHEN_DIRTY keeps GLSurfaceView from drawing
	 * continuously.
	 */
	private synchronized void init() {
		mCommon = new CommonMapView(this);
		mCommon.init();
		mRenderer = new Renderer();
		this.setRenderer(mRenderer);
		this.setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	@Override
	public void onPause() {
		Application.D4(logname, "onPause");
		super.onPause();
	}

	@Override
	public void onResume() {
		Application.D4(logname, "onResume");
		super.onResume();
	}

	@Override
	protected synchronized void onDetachedFromWindow() 
	{
		// The view is detached first, and then the map view registration is cleared.
		super.onDetachedFromWindow();
		mCommon.onDetachedFromWindow();
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		return mCommon.onTouchEvent(event);
	}

	@Override
	public boolean onKeyUp(int keyCode, final KeyEvent event) {
		return mCommon.onKeyUp(keyCode, event);
	}
	
	@Override
	public boolean superonKeyUp(int keyCode, final KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, final KeyEvent event) 
	{
		return mCommon.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean superonKeyDown(int keyCode, final KeyEvent event) 
	{
		// Same as superonKeyUp, for key down.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public PointF mapMousePoints(final float x, final float y) {
		// For example, view height 800 and frameHeight 480 give dy 320, so touch y 500 becomes 180.
		// Before the first swap frameHeight is 0, and y is shifted by the whole height.
		final float dy = this.getHeight() - frameHeight;
		return new PointF(x, y - dy);
	}

	@Override
	public int get_Width() {
		return getWidth();
	}

	@Override
	public int get_Height() {
		return getHeight();
	}

	/**
	 * Names for the entries in attribsToQuery, in the same order; EGL_NONE is included and logged
	 * too.
	 */
	private static final String[] attribsToQueryNames = { "EGL_LEVEL",
		"EGL_SURFACE_TYPE", "EGL_RED_SIZE", "EGL_GREEN_SIZE", "EGL_BLUE_SIZE",
		"EGL_ALPHA_SIZE", "EGL_BUFFER_SIZE", "EGL_CONFIG_CAVEAT",
		"EGL_CONFIG_ID", "EGL_DEPTH_SIZE", "EGL_NATIVE_RENDERABLE",
		"EGL_NATIVE_VISUAL_TYPE", "EGL_SAMPLE_BUFFERS", "EGL_SAMPLES",
		"EGL_STENCIL_SIZE", "EGL_RENDERABLE_TYPE", "EGL_TRANSPARENT_TYPE",
		"EGL_TRANSPARENT_RED_VALUE", "EGL_TRANSPARENT_GREEN_VALUE",
		"EGL_TRANSPARENT_BLUE_VALUE", "EGL_NONE" };

	private static final int[] attribsToQuery = { EGL10.EGL_LEVEL,
		EGL10.EGL_SURFACE_TYPE, EGL10.EGL_RED_SIZE, EGL10.EGL_GREEN_SIZE,
		EGL10.EGL_BLUE_SIZE, EGL10.EGL_ALPHA_SIZE, EGL10.EGL_BUFFER_SIZE,
		EGL10.EGL_CONFIG_CAVEAT, EGL10.EGL_CONFIG_ID, EGL10.EGL_DEPTH_SIZE,
		EGL10.EGL_NATIVE_RENDERABLE, EGL10.EGL_NATIVE_VISUAL_TYPE,
		EGL10.EGL_SAMPLE_BUFFERS, EGL10.EGL_SAMPLES, EGL10.EGL_STENCIL_SIZE,
		EGL10.EGL_RENDERABLE_TYPE, EGL10.EGL_TRANSPARENT_TYPE,
		EGL10.EGL_TRANSPARENT_RED_VALUE, EGL10.EGL_TRANSPARENT_GREEN_VALUE,
		EGL10.EGL_TRANSPARENT_BLUE_VALUE, EGL10.EGL_NONE };
}
