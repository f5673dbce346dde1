/*
 * Hosts the map view and runs the app's startup and teardown around it. onCreate checks screen
 * measurement and the storage card, creates the keyguard lock, registers functors and derives
 * portrait and landscape sizes from config, and startLoaderThread then loads the native side off
 * the UI thread, binds the service, starts the server, replays the newest intent and reports
 * through onLoadingFinished. Intents pass through the registered IIntentProcesser list, activity
 * results go to handlers by request code, and receivers registered here are unregistered in
 * onDestroy. A static INSTANCE tracks the live activity, and MessageBox blocks its calling thread
 * until a dialog button writes the answer or onDestroy wakes it.
 */
package com.cyvotor.igo.javaclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import com.cyvotor.igo.javaclient.activityresulthandler.IActivityResultHandler;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.androidgo.OutArgs;
import com.cyvotor.igo.javaclient.ebp.AndroidMutingDevice;
import com.cyvotor.igo.javaclient.ebp.EmptyMutingDevice;
import com.cyvotor.igo.javaclient.ebp.IMutingDevice;
import com.cyvotor.igo.javaclient.ebp.IntentMutingDevice;
import com.cyvotor.igo.javaclient.functors.IFunctorCollection;
import com.cyvotor.igo.javaclient.intentprocessers.IIntentProcesser;
import com.cyvotor.igo.javaclient.receiver.IReceiver;
import com.cyvotor.igo.javaclient.view.GLMapView;
import com.cyvotor.igo.javaclient.view.IMapView;
import com.cyvotor.igo.javaclient.view.MapView;
import com.cyvotor.igo.javaclient.view.MeasurerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Subclasses supply the startup sequence: they call registerCommonReceivers,
 * setMapViewAsContentView, showLoadAnimation and startLoaderThread as they need, and may override
 * onLoadingFinished.
 */
public class IgoActivity extends Activity {
	/**
	 * All three icons resolve to the same drawable, so the dialog kinds differ only in their
	 * buttons.
	 */
	private static final int
	ICON_ABORTRETRYIGNORE	= R.drawable.appicon,
	ICON_OK					= R.drawable.appicon,
	ICON_OKCANCEL			= R.drawable.appicon;
	/**
	 * Set in onCreate only after screen measurement succeeds, and cleared only at the end of a
	 * finishing onDestroy. While it is non-null, a new onCreate first runs the old instance's
	 * onDestroy.
	 */
	private static IgoActivity INSTANCE = null;

	/**
	 * Consulted in insertion order by processIntent; the first processor that both matches and
	 * handles an intent ends the search.
	 */
	private List<IIntentProcesser>		mIntentProcessers = new ArrayList<IIntentProcesser>();
	private List<IReceiver>				mReceivers = new ArrayList<IReceiver>();
	/**
	 * Keyed by request code, so a second handler with the same code replaces the first.
	 */
	private Map<Integer, IActivityResultHandler>	mActivityResultHandlers = new HashMap<Integer, IActivityResultHandler>();
	/**
	 * Each listener is called once in onDestroy, after which the list is emptied.
	 */
	private List<OnActivityDestroyedListener> mOnDestroyedListeners = new ArrayList<OnActivityDestroyedListener>();

	/**
	 * The ServiceRunner gets this activity. The loader thread binds the main service through it,
	 * and a full exit in onDestroy unbinds it.
	 */
	public IgoActivity() {
		Application.D5(logname, "IgoActivity");
		serviceRunner = new ServiceRunner(this);
	}

	public final void addIntentProcesser(IIntentProcesser p) {
		mIntentProcessers.add(p);
	}

	public final void addActivityResultHandler(IActivityResultHandler h) {
		mActivityResultHandlers.put(h.getHandledRequestCode(), h);
	}

	/**
	 * Every receiver added here is unregistered in onDestroy, so going through this method keeps
	 * register and unregister paired.
	 */
	public final void registerReceiver(IReceiver r) {
		mReceivers.add(r);
		r.register();
	}

	protected final void registerCommonReceivers() {
		registerReceiver(NetworkStatusReceiver.instance);
		registerReceiver(PhoneIntentReceiver.instance);
		// Feeds the receiver's current state back in right after registering, so a state that
		// existed before registration is applied without waiting for the next broadcast.
		PhoneIntentReceiver.processState(PhoneIntentReceiver.getState());
		registerReceiver(TimeReceiver.instance);
		registerReceiver(Sound.instance);
		registerReceiver(BatteryStatusReceiver.INSTANCE);
		registerReceiver(ScreenReceiver.instance);
	}

	/**
	 * The collection is not stored, so nothing registered here is undone on destroy.
	 */
	public final void registerFunctorCollection(IFunctorCollection h) {
		h.registerFunctors();
	}
	
	public final void registerOnActivityDestroyedListener(OnActivityDestroyedListener l)
	{
		mOnDestroyedListeners.add(l);
	}

	private final static String logname = "IgoActivity";
	/**
	 * new String gives a private monitor object; the interned literal "shortLock" would be shared
	 * with any other code that locks on the same literal.
	 */
	private final String shortLock = new String("shortLock");
	private IMapView mapView = null;

	private boolean destroyed = false;
	/**
	 * Extra added by startInForeground; processIntent starts the locks only when this extra is
	 * true and sStartLocksRequested is still set.
	 */
	static final String INTENT_STARTLOCKS = "com.cyvotor.igo.javaclient.STARTLOCKS";
	/**
	 * Extra that onNewIntent puts on each intent it handles, so the loader thread skips an intent
	 * that has already been processed.
	 */
	static final String INTENT_HANDLED = "com.cyvotor.igo.javaclient.INTENT_HANDLED";
	// set by startInForeground() when it asks for the locks to be started
	private static final AtomicBoolean sStartLocksRequested = new AtomicBoolean(false);
	/**
	 * Newest intent from onNewIntent; the loader thread prefers it over getIntent(). Read and
	 * written under the "IntentLock" monitor.
	 */
	private Intent mLatestReceivedIntent = null;
	/**
	 * The literal is interned, so this is the same object as the "IntentLock" monitors used in
	 * onNewIntent and the loader thread.
	 */
	final String mIntentLock = "IntentLock";

	// Let children classes override, if necessary
	protected void onLoadingFinished(final boolean success){}

	/**
	 * Built lazily and cached until a finishing onDestroy nulls it. rawdisplay.driver "gles"
	 * selects GLMapView; any other value, including the default "nogles", selects MapView.
	 */
	protected final IMapView getMapView() {
		if (mapView == null) {
			final String driver = Config.getString("rawdisplay", "driver", "nogles");
			if ("gles".equals(driver)) {
				mapView = new GLMapView(this);
			}
			else {
				mapView = new MapView(this);
			}
		}
		return mapView;
	}

	protected final void setMapViewAsContentView() {
		// setContentView must run on the UI thread. Both calls return the same cached view, so
		// Application holds the view that is on screen.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
					setContentView(getMapView().asView());
					Application.setMapView(getMapView());
			}
		});
	}

	/**
	 * Pause then resume on the UI thread makes the view recreate its drawing surface; both steps
	 * do nothing while mapView is null.
	 */
	public final void refreshDrawableSurface() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				pauseMapView();
				resumeMapView();
			}
		});
	}

	/**
	 * Created by showLoadAnimation and dismissed by hideLoadAnimation, which onDestroy also calls.
	 */
	private ProgressDialog progressDialog = null;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Application.D4(logname, "onCreate");

        super.onCreate(savedInstanceState);

        // On failure the activity is marked destroyed before INSTANCE is set, so the later
        // onDestroy only calls super.
        if (!MeasurerView.detectScreenSizes(this)) {
        	destroyed = true;
        	return;
        }

        if (INSTANCE != null)
        {
        	Application.D2(logname, "onCreate: INSTANCE is not null, destroying the old one. value = " + INSTANCE);
        	// Runs the old instance's teardown now: its receivers, locks, listeners and
        	// notification. Its destroyed flag then makes the system's own later onDestroy call on
        	// it return early.
        	INSTANCE.onDestroy();
        }
        INSTANCE = this;

        // Reset so this instance does not inherit an exit request left from a previous one.
        Application.exitOnDestroy = false;
        Application.D5(logname, "onCreate:10");

        Application.setIgoActivity(this);
        Application.D5(logname, "onCreate:20");

        // Armed here and cancelled by the loader thread on success, by onDestroy, or by the
        // finally block below if the activity is already finishing.
        Application.anApplication.setStartupTimeout();

        try
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            ResumeHandler.INSTANCE.start(this);
            Config.reload(3);

            // Without a storage card the prompt is shown and the app exits; the finally block
            // still runs and cancels the timeout if the activity is finishing.
            if (!Application.checkForSDCard(false)) {
            	InsertSDCard.show();
                Application.exit(true);
                return;
            }

            Application.D5(logname, "onCreate:100");

            // Must come before anything can call startLocks, which uses mKeyguardLock.
            createLocks();

            Application.D5(logname, "onCreate:120");

            registerFunctors();

            // Runs after Config.reload because it reads rawdisplay.screen_xy. Its config branch
            // may rewrite Config.fullscreen, so the fullscreen flag is applied only afterwards.
            setScreenSizes();

            if (Config.fullscreen) {
            	getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            Application.D5(logname, "onCreate:200");
        }
        finally {
            if (isFinishing()) {
                Application.anApplication.cancelStartupTimeout();
            }
        }
    }

    /**
     * x,y are the portrait size and x2,y2 the landscape size chosen by setScreenSizes; they stay 0
     * until it runs.
     */
    public int mSize_x, mSize_y, mSize_x2, mSize_y2;
    /**
     * True when only one orientation's size is known; lockCurrentOrientation and
     * releaseFixedOrientation then do nothing.
     */
    private boolean mFixedOrientation;

    /**
     * rawdisplay.screen_xy chooses the mode: "detect" takes the measured sizes, "auto" (the
     * default) uses the display minus system bars, and any other value is read as a
     * comma-separated list of size rules.
     */
    private void setScreenSizes() {
        String screen_xy = null;
        int x = 0;
        int y = 0;
        int x2 = 0;
        int y2 = 0;
        final Point displayXY = getDisplayResolution();
        int display_x = displayXY.x;
        int display_y = displayXY.y;
        // Odd sizes are rounded up to even: for a positive odd value, x % 2 is 1, so 1081 becomes
        // 1081 + (2 - 1) = 1082.
        if (display_x % 2 != 0 || display_y % 2 != 0)
        {
        	Application.D2(logname, "setScreenSizes: odd display size reported by getDisplayResolution(): (" + display_x + "x" + display_y + "), correcting");
        	display_x += display_x % 2 != 0 ? (2 - display_x % 2) : 0;
        	display_y += display_y % 2 != 0 ? (2 - display_y % 2) : 0;
        }
        Application.D3(logname, String.format("setScreenSizes: Display: width=%d height=%d", display_x, display_y));

        screen_xy = Config.getString("rawdisplay", "screen_xy", "auto");

        if(screen_xy.equalsIgnoreCase("detect"))
        {
        	Point detectedSizePort = MeasurerView.getPortraitSize();
        	x = detectedSizePort.x;
        	y = detectedSizePort.y;
        	Point detectedSizeLand = MeasurerView.getLandscapeSize();
        	x2 = detectedSizeLand.x;
        	y2 = detectedSizeLand.y;
        }
        else if(screen_xy.equalsIgnoreCase("auto"))
        {
        	Point availableSizePort = getAvailableScreenSize(true);
        	x = availableSizePort.x;
        	y = availableSizePort.y;
        	if (x % 2 != 0 || y % 2 != 0)
        	{
        		Application.D2(logname, "setScreenSizes: odd size reported by getAvailableScreenSize(true): (" + x + "x" + y + "), correcting");
        		x += x % 2 != 0 ? (2 - x % 2) : 0;
        		y += y % 2 != 0 ? (2 - y % 2) : 0;
        	}
        	Point availableSizeLand = getAvailableScreenSize(false);
        	x2 = availableSizeLand.x;
        	y2 = availableSizeLand.y;
        	if (x2 % 2 != 0 || y2 % 2 != 0)
        	{
        		Application.D2(logname, "setScreenSizes: odd size reported by getAvailableScreenSize(false): (" + x2 + "x" + y2 + "), correcting");
        		x2 += x2 % 2 != 0 ? (2 - x2 % 2) : 0;
        		y2 += y2 % 2 != 0 ? (2 - y2 % 2) : 0;
        	}
        	// Without fullscreen the status bar is removed from both heights: 800 with a 25 px bar
        	// gives 775.
        	if (!Config.fullscreen)
        	{
	    		int statusbarHeight = getStatusbarHeight();
	    		y -= statusbarHeight;
	    		y2 -= statusbarHeight;
        	}
        }
        else // use the sizes specified in the config
        {
        	boolean fullscreen = Config.fullscreen;
        	boolean displaySwapped = false;

        	// Normalises the display so display_x is the longer side, which is how each rule's
        	// minimums are compared. The three XORs turn 480,800 into 800,480.
        	if (display_x < display_y)
        	{
        		// swapping x and y
        		display_x ^= display_y;
        		display_y ^= display_x;
        		display_x ^= display_y;
        		displaySwapped = true;
        	}

        	String[] sizeSet = screen_xy.split(",");
        	// Each entry reads "minX_minY:portraitXxportraitY/landscapeXxlandscapeY", optionally
        	// followed by ":fullscreen", for example "800_480:480x800/800x480:fullscreen".
        	// matches() needs the whole entry to fit, so spaces around the commas make it fail.
        	Pattern re = Pattern.compile("(\\d+)_(\\d+):(\\d+)x(\\d+)/(\\d+)x(\\d+)((:fullscreen)?)");
        	long bestFitDimension = 0;
            for (String sizeStr : sizeSet)
            {
            	Matcher result = re.matcher(sizeStr);

            	if (!result.matches())
                {
                	Application.D2(logname, "setScreenSizes:" + "bad screen_xy entry: (" + sizeStr + ")");
                	continue;
                }

            	int minimumSupportedX = Integer.parseInt(result.group(1));
            	int minimumSupportedY = Integer.parseInt(result.group(2));
            	// A long product avoids int overflow for large minimums.
            	long dimension = (long)minimumSupportedX * minimumSupportedY;
            	// An entry fits when the display meets both minimums, and the largest minimum area
            	// wins, with later entries winning ties because of >=. For an 854x480 display with
            	// 800_480 (area 384000) listed before 480_320 (area 153600), the second entry fits
            	// but its smaller area does not replace the first.
            	if (display_x >= minimumSupportedX && display_y >= minimumSupportedY && dimension >= bestFitDimension)
            	{
            		x = Integer.parseInt(result.group(3));
            		y = Integer.parseInt(result.group(4));
            		x2 = Integer.parseInt(result.group(5));
            		y2 = Integer.parseInt(result.group(6));
            		// Group 7 always takes part in the match, so it is "" rather than null when
            		// the suffix is absent, and the comparison gives false.
            		fullscreen = result.group(7).equals(":fullscreen");
            		bestFitDimension = dimension;
            	}
            	else
            	{
            		Application.D2(logname, String.format("setScreenSizes: display (%dx%d) is smaller than required (%dx%d)", display_x, display_y, x, y));
            		// If nothing has fit yet (x still 0), the current entry is taken as a
            		// fallback. bestFitDimension stays 0, so any later entry that fits replaces it.
            		if (x == 0)
            		{
            			Application.D2(logname, String.format("setScreenSizes: display was detected 0x0, choosing the first one"));
	            		x = Integer.parseInt(result.group(3));
	            		y = Integer.parseInt(result.group(4));
	            		x2 = Integer.parseInt(result.group(5));
	            		y2 = Integer.parseInt(result.group(6));
	            		fullscreen = result.group(7).equals(":fullscreen");
            			Application.D2(logname, String.format("setScreenSizes: display (%dx%d) is smaller than required (%dx%d)", display_x, display_y, minimumSupportedX, minimumSupportedY));
            		}
            	}
            }

        	// swapping back x, x2 and y, y2
        	if (displaySwapped)
        	{
        		// For a display reported as portrait, the chosen pairs change roles: entry
        		// 480x800/800x480 ends with x=800,y=480 and x2=480,y2=800.
        		x ^= x2;
        		x2 ^= x;
        		x ^= x2;
        		y2 ^= y;
        		y ^= y2;
        		y2 ^= y;
        	}

        	// The winning entry's fullscreen flag overrides the config value; if no entry parsed,
        	// the earlier value stays.
        	Config.fullscreen = fullscreen;
        }

        Application.D3(logname, String.format("setScreenSizes: %d,%d --> %d,%d %d,%d ", display_x, display_y, x, y, x2, y2));

        mSize_x  = x;
        mSize_y  = y;
        mSize_x2 = x2;
        mSize_y2 = y2;
        // only one orientation's size was given
        if(x2 == 0 && x != y || x == 0 && x2 != y2) {
        	mFixedOrientation = true;
        	setRequestedOrientation(x <= y && x2 <= y2 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
        else
        {
        	mFixedOrientation = false;
        	// Both sizes are known, so the activity is pinned to whatever orientation it has now;
        	// releaseFixedOrientation can lift the pin later.
        	lockCurrentOrientation();
        }
    }

    /**
     * Returns 0 for landscape and 1 for anything else. setOrientation uses the opposite encoding
     * when reporting to ServerRunner.
     */
    public int getCurrentOrientation()
    {
    	Configuration configuration = getResources().getConfiguration();
    	boolean isLandscape = (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE);
        return isLandscape ? 0 : 1;
    }

	/**
	 * Runs the heavy loading off the UI thread, in order: reInit must leave the native side fully
	 * loaded before nativeLoaded, service binding and server start. onLoadingFinished is called
	 * from this background thread with false on failure (just before exit) or true at the end, so
	 * overrides must post any UI work themselves.
	 */
	protected void startLoaderThread() {
		new Thread() {
            @Override
            public void run() {
            	Application.logBuild();

                NNG.reInit();

                if (!Application.NNG_FullyLoaded) {
                	onLoadingFinished(false);
                    Exception ex = new Exception("error loading NNG");
                    Application.D1(logname, "! NNG_FullyLoaded", ex);
                    Application.exit(true);
                    return;
                }

                ResumeHandler.INSTANCE.nativeLoaded();

                Application.D5(logname, "onCreate:300.100");

                Application.D5(logname, "onCreate:300.200");
                serviceRunner.bindMainService(true);
                Application.D5(logname, "onCreate:300.300");
                ServerRunner.startServerAfterMediaScan(false);
                Application.D5(logname, "onCreate:300.400");
            	if(Config.useDefaultLocation()) {
                    Application.D5(logname, "onCreate:300.410");
            		ServerRunner.onLocationChanged(null);
                    Application.D5(logname, "onCreate:300.420");
            	}
                Application.D5(logname, "onCreate:300.500");
                // Tells the newly started server the current orientation; onConfigurationChanged
                // keeps it updated afterwards.
                setOrientation(getResources().getConfiguration().orientation);
                Application.D5(logname, "onCreate:300.600");

                Application.D5(logname, "onCreate:300.700");
                // Same monitor as onNewIntent. An intent that onNewIntent already processed
                // carries INTENT_HANDLED and is skipped, while the launch intent lacks the extra
                // and is processed once here.
                synchronized ("IntentLock") {
                    boolean intentHandled = false;
                    Intent intent = mLatestReceivedIntent != null ? mLatestReceivedIntent : getIntent();
                    if (intent != null) {
                        intentHandled = intent.getBooleanExtra(INTENT_HANDLED, false);
                    }
                    Application.D3(logname, String.format("StartloaderThread intent check: action = %s, handled = %b, flags = %d", intent.getAction(), intentHandled, intent.getFlags()));
                    if (intent != null && !intentHandled &&
                            !processIntent(intent, true)) {
                        Application.D5(logname, "onCreate:300.710");
                    }
                }

                Application.setupAudioPath((AudioManager) Application.anApplication.getSystemService(Context.AUDIO_SERVICE));

                Application.TTS_Create();

                Application.D5(logname, "onCreate:300.1000");
                Application.D5(logname, "onCreate:300.1100");

                // The startup timeout is cancelled only after every step above has returned.
                Application.anApplication.cancelStartupTimeout();

                onLoadingFinished(true);
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
    	Application.D5(logname, "onDestroy");

    	// Makes teardown happen once: the first call does the work, and any later call, or a call
    	// after a failed onCreate, only reaches super.
    	if (destroyed)
    	{
    		// the application was not able to be properly initialized in onCreate()
    		Application.D2(logname, "onDestroy: this instance is already destroyed, exiting...");
    		super.onDestroy();
    		return;
    	}
    	destroyed = true;

    	// Wakes every MessageBox caller blocked in wait(). No button set its answer, so each
    	// returns 0. The copy-on-write set lets this loop run while those callers remove
    	// themselves in their finally blocks.
    	for(Object lock : mStuckWaiters)
        {
        	Application.D3(logname, "onDestroy: releasing stuck dialog box");
    		synchronized (lock)
    		{
    			lock.notify();
    		}
        	Application.D3(logname, "onDestroy: released  stuck dialog box");
        }

    	
        Application.anApplication.cancelStartupTimeout();
    	
    	hideLoadAnimation();
    	ResumeHandler.INSTANCE.stop();

    	// Listeners run before receivers are unregistered and before the locks and native side are
    	// torn down.
    	for(OnActivityDestroyedListener l : mOnDestroyedListeners)
    		l.onActivityDestroyed(this);

    	mOnDestroyedListeners.clear();

    	for (IReceiver r : mReceivers)
    		r.unregister();

    	// Removes the background notification and starts re-enabling the keyguard on a separate
    	// thread.
    	showBGNotification(false);
        stopLocks(true);

        AndroidGo.destroy();
        Application.setIgoActivity(null);

     	LocationListenerImpl.stopGpsLogPlayer();
     	LocationListenerImpl.setLocationListenerBody(false);
     	NmeaListenerImpl.setNmeaListenerBody(false);
        ServerRunner.setGpsListener(false);
        
        Application.TTS_Destroy ();
        boolean localeChanged = Application.localeHasBeenChanged();
        Application.D5(logname, "onDestroy:100 isFinishing: "+ isFinishing () + " localeHasBeenChanged=" + localeChanged);
        // Not finishing and no locale change: server and service are left running for the next
        // instance, and INSTANCE keeps pointing here until the next onCreate replaces it.
        if (!isFinishing() && !localeChanged) {
            Application.D5(logname, "onDestroy, but not finishing");

            super.onDestroy();
        } else {
            Application.D5(logname, "onDestroy:200");

            // A locale change forces the full exit path, so the server is stopped and the service
            // unbound even when exitOnDestroy was false.
            if (localeChanged) {
                Application.exitOnDestroy = true;
            }

            if (Application.exitOnDestroy) {
                Application.D5(logname, "onDestroy:300");
                ServerRunner.stopServer();

                Application.D5(logname, "onDestroy:400");
                serviceRunner.unbindMainService(true);

                Application.D5(logname, "onDestroy:500");
            }

            if (localeChanged) {
                ServerRunner.waitForWait(-1);
            }

            // Dropping the view makes a later getMapView build a fresh one.
            mapView = null;

            Application.D5(logname, "onDestroy:600");
            super.onDestroy();

            Application.D5(logname, "onDestroy:700");
            Application.closeLog();

       	    INSTANCE = null;
        }
    }

    @Override
    protected void onStart() {
        Application.D5(logname, "onStart called");
        super.onStart();
        // The background notification is shown only while the activity is stopped; onStop posts it
        // again if android.show_background_notification is on (default true).
        showBGNotification(false);
    }

    @Override
    protected void onRestart() {
        Application.D5(logname, "onRestart called");
        super.onRestart();
    }

    @Override
    protected void onStop() {
        Application.D5(logname, "onStop called");
        super.onStop();
        showBGNotification(Config.getBool("android", "show_background_notification", true));
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        Application.D4(logname, "onNewIntent: " + intent);
        // The extra is set before the intent is stored, so the loader thread will not process it
        // again. Processing happens here right away, even if loading has not finished.
        synchronized ("IntentLock") {
        	intent.putExtra(INTENT_HANDLED, true);
            mLatestReceivedIntent = intent;

            Application.D3(logname, "onNewIntent");
            processIntent(intent, true);

            // so that getIntent() will return the NewIntent
            setIntent(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Application.D4(logname, "onResume called");

        // Visibility tracking is delegated to ResumeHandler. onPause also pauses the map view,
        // while resuming it goes through resumeMapView.
        ResumeHandler.INSTANCE.resumeCalled();

        Application.D4(logname, "onResume finished");
    }

    @Override
    protected void onPause() {
        super.onPause();

        Application.D4(logname, "onPause called");

        ResumeHandler.INSTANCE.pauseCalled();

        pauseMapView();
    }

    void pauseMapView()
    {
    	if (mapView != null) {
            mapView.onPause();
        }
    }
    void resumeMapView()
    {
    	if (mapView != null) {
            mapView.onResume();
            // Publishes the view to Application again after it resumes.
            Application.setMapView(mapView);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Application.D4(logname, "onConfigurationChanged: " + newConfig);
    	Application.D5(logname, "onConfigurationChanged: BEGIN");
        super.onConfigurationChanged(newConfig);
        Application.D5(logname, "onConfigurationChanged: MIDDLE");
        // Forwards the orientation using setOrientation's encoding.
        setOrientation(newConfig.orientation);
    	Application.D5(logname, "onConfigurationChanged: END");
    }

    private boolean processIntent(Intent intent, boolean go) {
        Application.D3(logname, String.format("processIntent: %s, flags = %d", intent.toString(), intent.getFlags()));
        boolean success = false;

        int i = 0;
        // Short-circuit order: for each processor matchesIntent is checked first, and
        // processIntent runs only on a match. If the second processor matches but returns false
        // and the third matches and returns true, the loop stops at i=2 and success is true.
        while (i < mIntentProcessers.size() && (!mIntentProcessers.get(i).matchesIntent(intent) || !mIntentProcessers.get(i).processIntent(intent))) {
            ++i;
        }
        success = i < mIntentProcessers.size();

        // getAndSet(false) consumes the request, so only the first STARTLOCKS intent after a
        // startInForeground call acts on it. The one-second sleep runs on its own thread, the lock
        // work then moves to the UI thread, and an interrupt abandons it.
        if(intent.getBooleanExtra(INTENT_STARTLOCKS, false) && sStartLocksRequested.getAndSet(false))
        {
	        new Thread(new Runnable(){
	        	public void run(){
	                try {Thread.sleep(1000);}
					catch (InterruptedException e) {return;}
	                runOnUiThread(new Runnable(){
					public void run() {
						Application.D5(logname, "executing INTENT_STARTLOCKS");
	                    startLocks(true);
	                    KeyguardManager km = (KeyguardManager)Application.anApplication.getSystemService(Context.KEYGUARD_SERVICE);
	                    km.exitKeyguardSecurely(new KeyguardManager.OnKeyguardExitResult() {
	                        public void onKeyguardExitResult(boolean success) {
	                            Application.D4(logname, "onKeyguardExitResult: success = " + success);
	                        }
	                    });
	                    // Asks ResumeHandler to check the resume state again once the keyguard
	                    // handling has been issued.
	                    ResumeHandler.INSTANCE.retest(ResumeHandler.PAUSE_DELAY);
					}});
	        	}
	        }, "INTENT_STARTLOCKS").start();
        }

        Application.D3(logname, String.format("processIntent success: %b", success));
        return success;
    }

    /**
     * Created in createLocks. The flag records whether disableKeyguard is in effect and is changed
     * under shortLock by startLocks and stopLocks.
     */
    private KeyguardManager.KeyguardLock mKeyguardLock;
    private boolean mKeyguardLockAcquired;

    private void createLocks() {
        synchronized (shortLock) {
        	KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);

            Application.D5(logname, "Creating mKeyguardLock");
            mKeyguardLock = km.newKeyguardLock("iGO");

            mKeyguardLockAcquired = false;
        }
    }

    /**
     * With force false nothing happens. While the lock is held a repeat call is a no-op, so
     * disableKeyguard is never issued twice in a row.
     */
    public void startLocks(final boolean force) {
        synchronized (shortLock) {
            if (!mKeyguardLockAcquired && force) {
                Application.D3(logname, "Acquiring mKeyguardLock");
                mKeyguardLock.disableKeyguard();
                mKeyguardLockAcquired = true;
            }
        }
    }

    public void stopLocks(final boolean force) {
        synchronized (shortLock) {
            if (mKeyguardLockAcquired && force) {
            	// The release runs on a new thread, which checks the flag again before re-enabling
            	// the keyguard and clearing it.
            	new Thread(
            		new Runnable()
                    {
                        @Override
                        public void run() {
                        	if (mKeyguardLockAcquired && force){
                                Application.D3(logname, "Releasing mKeyguardLock");
                                mKeyguardLock.reenableKeyguard();
                                mKeyguardLockAcquired = false;
                            }
                        }
                    }, "Releasing mKeyguardLock"
                ).start();
            }
        }
    }

    /**
     * requestWindowFeature must come before any content is set, so call this before
     * setMapViewAsContentView. The dialog cannot be cancelled by the user and stays until
     * hideLoadAnimation.
     */
    protected void showLoadAnimation() {
    	requestWindowFeature(Window.FEATURE_PROGRESS);
    	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    	progressDialog = new ProgressDialog(this);

    	int msgID = Application.sentinelMatch(getResources()) ? R.string.loading_motonav : R.string.installing_motonav;
    	String loadingstr = getResources().getString(msgID);
    	Application.D5(logname, "showLoadAnimation: "+loadingstr);
    	progressDialog.setMessage(loadingstr);
    	progressDialog.setIndeterminate(true);

    	progressDialog.setCancelable(false);
    	progressDialog.show();
    }
    protected void hideLoadAnimation() {
    	// Nulling after dismiss makes a second call a no-op.
    	if (progressDialog != null) {
    		progressDialog.dismiss();
    		progressDialog = null;
    	}
    }

    private void setOrientation(int orientation) {
        Application.D5(logname, "setOrientation: " + orientation);
        // Landscape is reported as 1 and every other value, including undefined, as 0.
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                ServerRunner.OrientationChanged(1);
                break;
            default:
                ServerRunner.OrientationChanged(0);
                break;
        }
    }

	@Override
	public void onLowMemory()
	{
		Application.D3(logname, "onLowMemory");
		ServerRunner.onLowMemory();
	}

	private ServiceRunner serviceRunner;

	private void registerFunctors() {
		// Gated by android.register_functors (default true). The third argument names a public
		// method of this class, so those method names below must stay in step with these strings.
		if (Config.getBool("android", "register_functors", true)) {
            AndroidGo go = AndroidGo.getInstance();

            go.registerFunctor("android.wantGpsListener", this, "uiWantGpsListener");
            go.registerFunctor("android.move_task_to_back", this, "uiMoveTaskToBack");
            go.registerFunctor("android.getmapviewdimensions", this, "getMapViewDimensions");
            go.registerFunctor("android.getdisplaydensity", this, "getDisplayDensityDpi");
        }
    }

    // Called through AndroidGo
    public void uiWantGpsListener(int want) {
    	Application.D5(logname, "uiWantGpsListener: "+want);
    	// Any nonzero value means the GPS listener is wanted.
    	ServerRunner.uiWantGpsListener(want != 0);
    }

    public void uiMoveTaskToBack() {
        Application.D5(logname, "uiMoveTaskToBack");
        moveTaskToBack(true);
    }

    /**
     * Ids passed to showDialog and switched on in onCreateDialog.
     */
    private static final int DIALOG_ABORTRETRYIGNORE	= 1,
    		DIALOG_OK		= 2,
    		DIALOG_OKCANCEL	= 3;

    /**
     * Hold the arguments of the message box being shown. They are written on the UI thread just
     * before showDialog and read by onCreateDialog and endDialog.
     */
    private String
    	dialogMsg,
    	dialogTitle;
    private int[]
    	dialogRet;
    // locks of message boxes still waiting for an answer
    private Set<Object> mStuckWaiters = new CopyOnWriteArraySet<Object>();

    /**
     * Blocks the calling thread until a button is pressed, so it must not run on the UI thread:
     * there the dialog could never be answered. mb_opts 0 gives OK; bit 0x2 gives
     * ABORT/RETRY/IGNORE; bit 0x1 alone gives OK/Cancel; any other nonzero value, such as 0x4,
     * returns 3 without showing anything. Answers are OK 1, Cancel 2, ABORT 3, RETRY 4, and IGNORE
     * or back-cancel 5.
     */
    public int MessageBox (String msg, String title, int mb_opts)
	{
		final int OPT_BTN1 = 0x1;
		final int OPT_BTN2 = 0x2;

		title = (title == null) ? getResources().getString(R.string.app_name) : title;
		Application.D3(logname, "MessageBox: ["+title+"] "+msg);

		int mb_id = DIALOG_OKCANCEL;

		if (mb_opts == 0x00000000)
			mb_id = DIALOG_OK;
		else if ((mb_opts & OPT_BTN2) != 0)
			mb_id = DIALOG_ABORTRETRYIGNORE;
		else if ((mb_opts & OPT_BTN1) == 0) {
			Application.D2(logname, "MessageBox: mb_opts = "+mb_opts);
			return mb_id;
		}

		// A fresh one-element array per call serves as both the answer slot and the monitor that
		// endDialog notifies.
		final int ret[] = new int[1];

		final int f_id = mb_id;
		final String f_title = title;
		runOnUiThread(new Runnable() {
			public void run() {
				dialogMsg = msg;
				dialogTitle = f_title;
				dialogRet = ret;

				Application.D5(logname, "MessageBox.showDialog");
				IgoActivity.this.showDialog(f_id);
			}
		});

		synchronized (ret) {
			try {
				mStuckWaiters.add(ret);
				// Registered as stuck so onDestroy can wake it. An interrupt returns 4, the same
				// value RETRY gives.
				ret.wait();
			} catch (InterruptedException e) {
				return 4;
			}
			finally
			{
				mStuckWaiters.remove(ret);
			}
			Application.D5(logname, "MessageBox returns " + ret[0]);
			return ret[0];
		}
	}

    public int MessageBox (int resID, String title, int mb_opts)
    {
    	final String msg = getResources().getString(resID);
    	return MessageBox (msg, title, mb_opts);
    }

    /**
     * showDialog builds a dialog here the first time an id is used. Because endDialog calls
     * removeDialog, every later message box is rebuilt with the current dialogMsg and dialogTitle.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
    	Application.D5(logname, "onCreateDialog");
        Dialog dialog;
        switch(id) {
        case DIALOG_ABORTRETRYIGNORE:
            dialog = new AlertDialog.Builder(IgoActivity.this)
            .setIcon(ICON_ABORTRETRYIGNORE)
            .setNegativeButton("ABORT", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	endDialog(dialog,id,3);
                }
            })
            .setNeutralButton("RETRY", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	endDialog(dialog,id,4);
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                	endDialog(dialog,id,5);
                }
            })
            .setPositiveButton("IGNORE", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	endDialog(dialog,id,5);
                }
            })
            .setMessage(dialogMsg)
            .setTitle(dialogTitle)
            .create();
            break;
        case DIALOG_OK:
            dialog = new AlertDialog.Builder(IgoActivity.this)
            .setIcon(ICON_OK)
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                	endDialog(dialog,id,2);
                }
            })
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	endDialog(dialog,id,1);
                }
            })
            .setMessage(dialogMsg)
            .setTitle(dialogTitle)
            .create();
            break;
        case DIALOG_OKCANCEL:
            dialog = new AlertDialog.Builder(IgoActivity.this)
            .setIcon(ICON_OKCANCEL)
           .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	endDialog(dialog,id,1);
                }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	endDialog(dialog,id,2);
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                	endDialog(dialog,id,2);
                }
            })
            .setMessage(dialogMsg)
            .setTitle(dialogTitle)
            .create();
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
    /**
     * Stores the answer and notifies under the array's own monitor, which MessageBox waits on.
     * Removing the dialog discards it so the next showDialog with this id rebuilds it.
     */
    protected void endDialog(DialogInterface dialog, int id, int ret) {
    	Application.D5(logname, "endDialog");
    	synchronized(dialogRet) {
    		dialogRet[0] = ret;
    		dialogRet.notify();
    	}
    	removeDialog(id);
    }

    /**
     * With a positive delay, a new thread sleeps, then calls again with 0: on the UI thread if an
     * activity exists, otherwise on that thread. With 0 or less, it closes system dialogs and
     * launches the main activity class by name with STARTLOCKS set. The request flag is set before
     * startActivity, so processIntent finds it.
     */
    public static void startInForeground(final int delay) {
    	final IgoActivity igoActivity = Application.getIgoActivity();
    	if (delay > 0) {
    		new Thread(new Runnable() {
    			public void run() {
    				try {Thread.sleep(delay);}
    				catch (InterruptedException e) {return;}
    				if (igoActivity != null) {
    					igoActivity.runOnUiThread(new Runnable() {
    						public void run() {
    							startInForeground(0);
    						}
    					});
    				}
    				else {
    					startInForeground(0);
    				}
    			}
    		}).start();
    	}
    	else {
    		Application.D5(logname, "coming back really");
    		Application.anApplication.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    		Intent intent = null;
    		try {
    			intent = new Intent(Application.anApplication, Class.forName("com.cyvotor.igo.primo.PrimoActivity"));
    		} catch (ClassNotFoundException e) {
    			Application.D1(logname, "MainActivity not found", e);
    		}
    		intent.setAction(Intent.ACTION_MAIN);
    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP |
    				Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
    		intent.putExtra(INTENT_STARTLOCKS, true);
    		sStartLocksRequested.set(true);

    		PowerManager pm = (PowerManager) Application.anApplication.getSystemService(Context.POWER_SERVICE);
    		Application.D5(logname, "Creating tmpWakeLock");
    		// The wake lock covers only the startActivity call; ACQUIRE_CAUSES_WAKEUP turns the
    		// screen on, and ON_AFTER_RELEASE keeps it on briefly after release.
    		PowerManager.WakeLock tmpWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
    				PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "iGO");
    		Application.D5(logname, "Acquiring tmpWakeLock");
    		tmpWakeLock.acquire();
    		Application.anApplication.startActivity(intent);
    		Application.D5(logname, "Releasing tmpWakeLock");
    		tmpWakeLock.release();
    	}
    }

	/**
	 * Posting and cancelling both use notification id 2, so a repeated post replaces the previous
	 * one. add true shows an ongoing, non-clearable entry unless an SD notification is present,
	 * and any other call removes it.
	 */
	private void showBGNotification(boolean add) {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		if (add && !Application.isThereSDNotification()) {
			Context context = getApplicationContext();
			CharSequence contentTitle = getString(R.string.app_name);
			CharSequence contentText = "";
			Intent notIntent;

			// Tapping the entry brings this activity class back to the front of its task rather
			// than starting a second copy.
			notIntent = new Intent(this, getClass());
			notIntent.setAction(Intent.ACTION_MAIN);
			notIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			notIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK |
					Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT |
					Intent.FLAG_FROM_BACKGROUND);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					 notIntent, 0);

			Notification notification = new Notification.Builder(context, Application.CHANNEL_ID)
					.setSmallIcon(R.drawable.sbicon).setContentTitle(contentTitle)
					.setContentText(contentText).setContentIntent(contentIntent).build();

			notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
			nm.notify(2, notification);
		} else {
			nm.cancel(2);
		}
	}

	protected IMutingDevice mMutingDevice = null;
	/**
	 * Chosen once and cached, so config changes after the first call are ignored. With
	 * sound.android_muting_device off the device is empty; otherwise the name "intent" picks
	 * IntentMutingDevice and any other name picks AndroidMutingDevice. A subclass may preset the
	 * protected field.
	 */
	public IMutingDevice getMutingDevice()
	{
		if (mMutingDevice == null)
		{
			if (Config.getBool("sound", "android_muting_device", true))
			{
				String name = Config.getString("sound", "android_muting_device_name", Config.android_muting_device_name);
		    	if (name.equals("intent")) {
		    		Application.D3(logname, "MutingDevice: Intent");
		    		mMutingDevice = new IntentMutingDevice();
		    	}
		    	else {
			    	Application.D3(logname, "MutingDevice: Android");
		    		mMutingDevice = new AndroidMutingDevice();
		    	}
			}
			else
			{
		    	Application.D3(logname, "MutingDevice: Empty");
				mMutingDevice = new EmptyMutingDevice();
			}
		}
		return mMutingDevice;
	}

	/**
	 * Java part of the "android.getmapviewdimensions" functor.
	 */
	public OutArgs getMapViewDimensions()
	{
		// Reports 0x0 until the map view has been created.
		return mapView == null ? new OutArgs(Integer.valueOf(0), Integer.valueOf(0)) :
							     new OutArgs(Integer.valueOf(mapView.get_Width()), Integer.valueOf(mapView.get_Height()));
	}

	/**
	 * Java part of the "android.getdisplaydensity" functor.
	 *
	 * @return int - returns the screen density expressed as dots-per-inch.
	 */
	public int getDisplayDensityDpi()
	{
		DisplayMetrics metrics = new DisplayMetrics();
	   	getWindowManager().getDefaultDisplay().getMetrics(metrics);
	   	return metrics.densityDpi;
	}

	public void lockCurrentOrientation(){
		// getCurrentOrientation 1 pins portrait and 0 pins landscape.
		if(!mFixedOrientation)
			setRequestedOrientation(getCurrentOrientation() == 1 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}
	public void releaseFixedOrientation(){
		if(!mFixedOrientation) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			// Converts getCurrentOrientation's encoding into setOrientation's: portrait 1 is sent
			// as 0 and landscape 0 as 1.
			ServerRunner.OrientationChanged(getCurrentOrientation() == 1 ? 0 : 1); // notify NNG of the orientation
		}
	}
	/**
	 * Returns the statusbar height, 0 on tablets.
	 */
	public int getStatusbarHeight(){
		// Returns 0 whenever isTablet is true, so callers subtract nothing on tablets.
		return isTablet() ? 0 : getStatusbarHeightInternal();
	}
	/**
	 * Get actual statusbar height, estimated from the display density if the system doesn't tell it.
	 */
	private int getStatusbarHeightInternal(){
		int height = 0;

		// Any exception leaves height at 0, so the density estimate below applies.
		try {
			int top_resource_id = Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android");
			if(top_resource_id != 0){
				height = getResources().getDimensionPixelSize(top_resource_id);
				Application.D3(logname, "getStatusbarHeight() fetched "+height+" from internal interface");
			}
		} catch (Exception e) {
		}

		if(height == 0) {
			final int EXTRA_STATUSBAR = 25;
			int dpi = getDisplayDensityDpi();
			// 25 dp rounded up to pixels: at 240 dpi, (6000 + 159) / 160 = 38, and at 160 dpi,
			// (4000 + 159) / 160 = 25.
			height = (EXTRA_STATUSBAR * dpi + 160 - 1) / 160;
			Application.D3(logname, "getStatusbarHeight() calculated "+height+" from display density (dpi)");
		}
		return height;
	}

	public int getSystemBarHeight (boolean isPortrait)
	{
		int height = 0;
		// Non-tablets always get 0. Tablets use the system_bar_height resource, or on Honeycomb
		// without it the status bar height.
		if(isTablet()) {
			int top_resource_id = Resources.getSystem().getIdentifier("system_bar_height", "dimen", "android");
			if (top_resource_id == 0 && isHoneyComb()) {
				// use statusbar height if we need to
				height = getStatusbarHeightInternal();
			}
			else if(top_resource_id != 0) {
				height = getResources().getDimensionPixelSize(top_resource_id);
			}
		}
		return height;
	}

	@SuppressWarnings("deprecation")
	public Point getDisplayResolution ()
	{
		Display display = getWindowManager().getDefaultDisplay();
		int screenX = display.getWidth();
		int screenY = display.getHeight();
		// On tablets without hardware keys the system bar height is added back to get the full
		// panel height: 752 reported plus a 48 px bar gives 800. getAvailableScreenSize later
		// subtracts the bar again.
		if (isTablet() && !hasHardwareHomeAndBackButton())
			screenY += getSystemBarHeight (true); // tablet's navigation bar is a separate bar at the bottom
		return new Point(screenX, screenY);
	}

	/**
	 * @param isPortrait - orientation.
	 *
	 * @return the size of the actual screen usable for content for respective orientation.
	 */
	public Point getAvailableScreenSize (boolean isPortrait)
	{
		// Each call returns a new Point, so changing it here does not affect other callers. For
		// landscape the sides are swapped first: 800x1280 with a 48 px bar gives portrait 800x1232
		// and landscape 1280x752.
		Point availableSize = getDisplayResolution();
		if(!isPortrait) {
			int temp = availableSize.x;
			availableSize.x = availableSize.y;
			availableSize.y = temp;
		}
		availableSize.y -= getSystemBarHeight(isPortrait);
		return availableSize;
	}

	public static boolean isTablet(){
		// API levels from HONEYCOMB to HONEYCOMB_MR2 always count as tablets; otherwise the
		// android.tablet config key decides, defaulting to false.
		return isHoneyComb() || Config.getBool("android", "tablet", false);
	}

	public static boolean isHoneyComb(){
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
               Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2;
	}

	public static boolean hasHardwareHomeAndBackButton(){
		return Config.getBool("android", "has_physical_home_button", true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		IActivityResultHandler h = mActivityResultHandlers.get(requestCode);
		// Request codes with no registered handler are left to super alone.
		if (h != null) h.handleActivityResult(resultCode, data);
	}
}
