/*
 * Shows a frame buffer filled elsewhere on an Android SurfaceView, drawing it from a dedicated
 * paint thread. surfaceCreated starts that thread. onPaintCallback records the frame size and
 * raises paintDataAvailable, and the thread then calls fullRedraw, which locks the surface canvas
 * and runs doDraw. doDraw rotates the canvas when the view and the frame differ in orientation, or
 * draws black frames instead when Config.upside_down_bug is set. Surface lifecycle, touch and key
 * input go to a CommonMapView, and mapMousePoints reuses the matrix saved while drawing to convert
 * touch offsets.
 */
package com.cyvotor.igo.javaclient.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.NNG;

public class MapView extends SurfaceView implements SurfaceHolder.Callback, IMapView {
	private static final String logname = "MapView"; 
	/**
	 * Receives surface callbacks, input events and detach, and owns paintTaskActive, which both
	 * starts and stops the paint loop.
	 */
	private CommonMapView     mCommon;	
	
	private Thread             mIgoPaintThread;

	/**
	 * renderBlack is true while a rotation is pending and black frames are shown;
	 * renderBlack_started_at is the elapsedRealtime tick when that began, used against
	 * Config.orientationchange_timeout.
	 */
	private boolean renderBlack = false;
	private long renderBlack_started_at;
	private boolean renderBlack_had_timed_out = false;
	/**
	 * Display rotation seen on the last frame whose view and bitmap orientations agreed; it stays
	 * -1 until such a frame is drawn. On four-way devices it decides the direction of the next
	 * rotation.
	 */
	private int lastOrientation = -1;
	
	private volatile boolean onDrawDetectedRotation = false;
	/**
	 * Canvas matrix as read at the start of each doDraw, before any hack or rotation;
	 * mapMousePoints applies it after mMouseMatrix.
	 */
	volatile Matrix matrix888 = new Matrix();
	/**
	 * Inverse of the canvas matrix after hacks and rotation; doDraw updates it only when
	 * Config.mouse_matrix_hack is 3.
	 */
	volatile Matrix mMouseMatrix = new Matrix();

	public MapView(Context context) {
		super(context);
		init();
	}
	
	public MapView(Context context, AttributeSet attrs, int style) {
	    super(context, attrs, style);
	    init();
	}
	
	public MapView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    init();
	}

	@Override
	public View asView() {
		return this;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		mCommon.surfaceCreated(holder);
	    // A new thread is started for every created surface; surfaceDestroyed waits for it to end.
	    mIgoPaintThread = new Thread(paintTask);
	    mIgoPaintThread.start();
	}
	
	private void fullRedraw() {
		// Skipping while hidden means the GONE visibility set in onPause stops all drawing.
		if (!mCommon.paintTaskActive || !isShown())
			return;
	    NNG.javaPainting = true;
		SurfaceHolder holder = this.getHolder();
		Canvas c = null;
		try {
			// lockCanvas can return null when the surface is not ready; the activity is then asked
			// to refresh the surface instead of drawing.
			c = holder.lockCanvas();
			if (c != null) {
				synchronized (holder) {
					doDraw(c);
				}
			}
			else {
				Application.D2(logname, "Returned Canvas object null!!!!!");
				Application.getIgoActivity().refreshDrawableSurface();
			}
		} finally {
			// Only a canvas that was actually locked may be posted back.
			if (c != null) {
				holder.unlockCanvasAndPost(c);
			}
		}
		NNG.javaPainting = false;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		mCommon.surfaceChanged(holder, format, width, height);
		// Redraws at once with the new size instead of waiting for the next paint callback.
		fullRedraw();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		mCommon.surfaceDestroyed(holder);
		// The join is retried after interrupts; it can only return once the paint loop has seen
		// paintTaskActive false, so mCommon.surfaceDestroyed runs first.
		for (boolean retry = true; retry;) {
			try {
		    	mIgoPaintThread.join();
		    	retry = false;
			} catch (InterruptedException e) {}
		}
	}

	synchronized private void init() {
		// mCommon must exist before the callback is registered, because the surface callbacks
		// forward to it.
		mCommon = new CommonMapView(this);

	    getHolder().addCallback(this);
		mCommon.init();
	}

	// ----------------------------------------------------------------------

	private volatile int frameWidth = 1;
	/**
	 * Size of the frame in the shared buffer; it is written by onPaintCallback and read in doDraw
	 * under the MapView lock.
	 */
	private volatile int frameHeight = 1;

	private volatile boolean paintDataAvailable = false;
	/**
	 * Paint loop: redraws whenever a frame is flagged and polls with sleeps otherwise. It ends
	 * when paintTaskActive goes false or the thread is interrupted.
	 */
	private final Runnable paintTask = new Runnable() {
		public void run() {
			try {
				for (;;) {
					if (paintDataAvailable || !mCommon.paintTaskActive) {
						if (!mCommon.paintTaskActive)
							break;
						synchronized(this) {
							// The flag is cleared before drawing, so a callback that arrives
							// during the redraw sets it again and causes one more redraw.
							paintDataAvailable = false;
						}
						fullRedraw();
					} else {
						// not blocking to have a chance to learn about termination
						// requests
	    				Thread.sleep(Config.paint_data_unavailable_timeout);
						}
					}
			} catch (InterruptedException e) {
				Application.D2(logname, "IgoPaint thread interrupted", e);
			}
		}
	};

	@Override
	public void onPaintCallback(int currentWidth,
			int currentHeight, int left, int top, int right, int bottom) {
		frameWidth  = currentWidth;
		frameHeight = currentHeight;

		if (onDrawDetectedRotation) {
			onDrawDetectedRotation = false;
		}
		
		synchronized (this) {
			paintDataAvailable = true;
		}
	}

	@Override
	public boolean OpenGL_CreateBuffers() {
		 // The view draws through a Canvas, so the three OpenGL entry points only log and report
		 // failure.
		 Application.D2(logname, "OpenGL_CreateBuffers: should not be called");
		 return false;
	}

	@Override
	public boolean OpenGL_PrepareBuffers() {
		 Application.D2(logname, "OpenGL_PrepareBuffers: should not be called");
		 return false;
	}

	@Override
	public void OpenGL_SwapBuffers(int currentWidth, int currentHeight) {
		Application.D2(logname, "OpenGL_SwapBuffers: should not be called");
	}

	// ----------------------------------------------------------------------

	public long log_fps_counter = 0;
	/**
	 * Counters for the FPS log: frames drawn in total and at the last log, plus the tick of the
	 * last log.
	 */
	public long log_fps_counter_logged = 0;
	public long log_fps_tick_start = 0;
	public long log_fps_tick = 0;
	public long log_fps_tick_logged = android.os.SystemClock.elapsedRealtime();

	protected void doDraw(Canvas canvas) {
		{
			// Config.log_fps is the log interval in ms; for example, 90 frames counted over 1500
			// ms logs 90 * 1000 / 1500 = 60 FPS.
			if (Config.log_fps > 0) {
				final long tick = android.os.SystemClock.elapsedRealtime();
				log_fps_counter++;
				if (tick - log_fps_tick_logged >= Config.log_fps) {
					Application.D3(logname, String.format("log_fps: Java   FPS =%5g", ((log_fps_counter - log_fps_counter_logged) * 1000.) / (tick - log_fps_tick_logged)));
					log_fps_counter_logged = log_fps_counter;
					log_fps_tick_logged = tick;
				}
		    }
	
		   	matrix888 = canvas.getMatrix();

			try {
				float[] src = {0, 0};
				float[] dst = new float[2];
				matrix888.mapPoints(dst, src);
				// The canvas origin, rounded to the nearest pixel, becomes the bitmap's drawing
				// position; for example, 12.6 becomes 13.
				int bitmap_x = (int)(dst[0] + 0.5);
				int bitmap_y = (int)(dst[1] + 0.5);
				// Modes 1 and 2 reset the canvas matrix, and 3 to 5 apply its inverse. The default
				// mode leaves the matrix as is and draws at 0,0.
				switch (Config.canvas_matrix_hack) {
				case 1:
					canvas.setMatrix(null);
					break;
				
				case 2:
					canvas.setMatrix(new Matrix());
					break;
		    			
				case 3:
				case 4:
				case 5:
					Matrix matrix_inverted = new Matrix();
					if (matrix888.invert(matrix_inverted)) {
						float[] matrix = new float[9];
						matrix_inverted.getValues(matrix);
						switch (Config.canvas_matrix_hack) {
						case 4:
							// Entries 2 and 5 of Android's 3x3 matrix values are the x and y
							// translation: mode 4 negates them and mode 5 drops them.
							matrix[2] = -matrix[2];
							matrix[5] = -matrix[5];
							break;
						case 5:
							matrix[2] = matrix[5] = 0;
							break;
						}
						matrix_inverted.setValues(matrix);
						canvas.setMatrix(matrix_inverted);
					}
					else
						Application.D2(logname, "onDraw: invert failed");
					break;

				default:
					bitmap_x = bitmap_y = 0;
					break;
				}

				final int w = getWidth();
				final int h = getHeight();

				synchronized (this) {
					// The same lock as onPaintCallback, so width and height are read as a pair
					// from one frame.
					final int currentWidth = frameWidth;
					final int currentHeight = frameHeight;

					int angle = 0;

					int translate_x = 0;
					int translate_y = 0;
					int translate_pre_x = 0;
					int translate_pre_y = 0;

					// True for a portrait or square view. A rotation is applied only when view and
					// bitmap orientation differ.
					boolean view_portrait = w <= h;
					boolean bitmap_portrait = currentWidth <= currentHeight;

					// true while the orientation change is being rendered as a black frame
					boolean drawBlack = false;

					// The display rotation is compared with lastOrientation to tell which way a
					// four-way device turned.
					final int currentDisplayRotation = ((WindowManager)Application.getIgoActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation();
					
					// Example: for a 480x800 view and an 800x480 bitmap, angle 90 maps bitmap
					// corner (0,480) to view (0,0) and corner (800,0) to view (480,800), so the
					// rotated frame exactly fills the view.
					if (view_portrait && !bitmap_portrait) {
						if (!Config.fourway_orientable_device) {
							Application.D5(logname, "landscape -> portrait transition");
							angle = 90;
							
							translate_pre_y = h;
							translate_pre_x = 0;
							
							translate_y = -currentHeight;
							translate_x = -currentWidth;
						}
						else if (lastOrientation == Surface.ROTATION_270 && currentDisplayRotation == Surface.ROTATION_0 ||
								 lastOrientation == Surface.ROTATION_90 && currentDisplayRotation == Surface.ROTATION_180) {
							Application.D5(logname, "landscape -> portrait transition: reversed");
							angle = -90;
							
							translate_pre_y = h;
							translate_pre_x = w;
							
							translate_x = 0;
							translate_y = -currentHeight;
						}
						else {
							Application.D5(logname, "landscape -> portrait transition");
							angle = 90;
							
							translate_pre_y = h;
							translate_pre_x = 0;
							
							translate_y = -currentHeight;
							translate_x = -currentWidth;
						}
						Application.D5(logname, "angle=" + angle + " w=" + w + " h=" + h);
					}
					else if (!view_portrait && bitmap_portrait) {
						if (!Config.fourway_orientable_device) {
							Application.D5(logname, "portrait -> landscape transition");
							angle = -90;
							
							translate_pre_y = h;
							translate_pre_x = w;
							
							translate_x = 0;
							translate_y = -currentHeight;
						}
						else if (lastOrientation == Surface.ROTATION_0 && currentDisplayRotation == Surface.ROTATION_270 ||
								 lastOrientation == Surface.ROTATION_180 && currentDisplayRotation == Surface.ROTATION_90) {
							Application.D5(logname, "portrait -> landscape transition: reversed");
							angle = 90;
							
							translate_pre_y = h;
							
							translate_x = -currentWidth;
							translate_y = -currentHeight;
						}
						else {
							Application.D5(logname, "portrait -> landscape transition");
							angle = -90;
							
							translate_pre_y = h;
							translate_pre_x = w;
							
							translate_x = 0;
							translate_y = -currentHeight;
						}
						Application.D5(logname, "angle=" + angle + " w=" + w + " h=" + h);
					}
					else 
						lastOrientation = currentDisplayRotation;

					if (angle != 0) {
						onDrawDetectedRotation = true;
						// Instead of rotating, draws black frames until the orientations
						// agree again; after orientationchange_timeout ms the bitmap is drawn
						// without rotation.
						if (Config.upside_down_bug) {
							final long tick = android.os.SystemClock.elapsedRealtime();
							if (!renderBlack) {
								Application.D5(logname, "onDraw: renderBlack BEGIN");
								renderBlack = true;
								renderBlack_started_at = tick;
								renderBlack_had_timed_out = false;
								drawBlack = true;
							}
							else if (tick > renderBlack_started_at + Config.orientationchange_timeout) {
								Application.D5(logname, "onDraw: renderBlack TIMEOUT");
								if (!renderBlack_had_timed_out) {
									renderBlack_had_timed_out = true;
								}
							}
							else {
								Application.D5(logname, "onDraw: renderBlack BLACK");
								drawBlack = true;
							}
						}
						else {
							canvas.translate(translate_pre_x, translate_pre_y);
							canvas.rotate((float)angle);
							canvas.translate(translate_x, translate_y);
						}
					}
					else if (renderBlack) {
						Application.D5(logname, "onDraw: renderBlack END");
						renderBlack = false;
						renderBlack_had_timed_out = false;
						canvas.drawColor(Color.TRANSPARENT);
					}

					switch (Config.mouse_matrix_hack) {
					case 3:
						// Stores the inverse of the final drawing matrix, so mapMousePoints can
						// map touch offsets back into bitmap space.
						canvas.getMatrix().invert(mMouseMatrix);
						break;
					}
					
					if (drawBlack) {
						canvas.drawColor(Color.BLACK);
					}
					else {
						{
							// Without the shared buffer a zeroed buffer of the maximum pixel count
							// is drawn. frameWidth is also the stride, so rows are tightly packed.
							int[] buffer = Application.bufferB_ARGB8888;
							if (buffer == null) {
								buffer = new int[Application.getMaxPixelCount()];
							}
							canvas.drawBitmap(buffer, 0, frameWidth, bitmap_x, bitmap_y, frameWidth, frameHeight, false, null);
						}
					}
				}
   	    	} catch (Exception e) {
				Application.D1(logname, "onDraw: unexpected exception: ", e);
				Application.D5(logname, "onDraw: was:  matrix888 = " + matrix888);
   	    	}
		}
	}	

	@Override
	synchronized public void onPause() {
		Application.D5(logname, "onPause");
		this.setVisibility(View.GONE);
	}

	@Override
	synchronized public void onResume() {
		Application.D5(logname, "onResume");
		this.setVisibility(View.VISIBLE);
	}

	@Override
	synchronized protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();		
		mCommon.onDetachedFromWindow();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mCommon.onTouchEvent(event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return mCommon.onKeyUp(keyCode, event);
	}

	@Override
	public boolean superonKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return mCommon.onKeyDown(keyCode, event);
	}

	@Override
	public boolean superonKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public PointF mapMousePoints(float x, float y) {
		float src[];
		float dst[];

		// A single array serves as both source and destination; mapPoints works in place.
		dst = src = new float[4];

		src[0] = src[1] = 0;
		src[2] = x;
		src[3] = y;
		
		switch (Config.mouse_matrix_hack) {
		case 3:
			mMouseMatrix.mapPoints(dst, src);
			matrix888.mapPoints(dst, dst);
			break;
		}
		
		return new PointF(dst[2] - dst[0], dst[3] - dst[1]);
	}

	@Override
	public int get_Width() {
		return getWidth();
	}

	@Override
	public int get_Height() {
		return getHeight();
	}
}
