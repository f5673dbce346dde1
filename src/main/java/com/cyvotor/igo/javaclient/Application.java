/*
 * Keeps process-wide state in static fields: the current activity, the map view, the engine's
 * frame buffer, flags read across threads, the speech engine and an HTTP helper made on first use.
 * onCreate stores the instance, builds the main-thread handler, creates the notification channel
 * and loads Config, and the static helpers that use anApplication depend on that having happened.
 * The toast alerts and the startup timeout post through the main handler, so any thread may call
 * them.
 */
package com.cyvotor.igo.javaclient;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Toast;

import com.cyvotor.igo.javaclient.utils.AntHttpUtility;
import com.cyvotor.igo.javaclient.view.IMapView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

/**
 * The app object: logging, the shared state of the activity, the engine and the map view, storage
 * checks, the startup timeout and sound.
 */
public class Application extends android.app.Application {
	private static final String logname = "Application";
	/**
	 * The data folder file that DataInstaller writes with the app version and that sentinelMatch
	 * reads back.
	 */
	static final String SENTINEL = "sentinel";
	public static final String CHANNEL_ID = "main";

	/**
	 * Set in onCreate; getDataFolder, dropServices, Mute, Unmute and TTS_Create all use it, so
	 * they need onCreate to have run.
	 */
	public static Application anApplication = null;
	public static volatile boolean NNG_FullyLoaded = false;
	public static volatile boolean exitOnDestroy = false;
	/**
	 * The frame buffer shared with the engine; null while the engine is stopped or suspended.
	 */
	public static volatile int[] bufferB_ARGB8888 = null;

	/**
	 * Volatile so other threads see the activity from setIgoActivity; readers copy it to a local
	 * first, so it cannot change between their null check and use.
	 */
	private static volatile IgoActivity igoActivity = null;
	private static volatile IMapView mapView = null;
	private static volatile boolean sdNotification = false;
	private static Locale savedLocale = null;
	static TextToSpeech tts = null;
	private static AntHttpUtility antHttpUtility = null;

	private Handler mainHandler;
	/**
	 * One Runnable instance, so removeCallbacks in setStartupTimeout and cancelStartupTimeout can
	 * find and drop the pending post.
	 */
	private final Runnable startupTimeout = new Runnable() {
		public void run() {
			startupTimeoutPopup();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		anApplication = this;
		mainHandler = new Handler(Looper.getMainLooper());
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		// Config finds config.ini through anApplication, so this call must come after the instance
		// is stored above.
		Config.reload(0);
	}

	/**
	 * D1 to D5 log at error, warn, info, debug and verbose level, in that order.
	 */
	public static void D1(String tag, String msg, Throwable t) {
		Log.e(tag, msg, t);
	}

	public static void D2(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void D2(String tag, String msg, Throwable t) {
		Log.w(tag, msg, t);
	}

	public static void D3(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void D4(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void D5(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void logBuild() {
		D3(logname, "build: " + Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.RELEASE + " (" + Build.VERSION.INCREMENTAL + ")");
	}

	public static void closeLog() {
		D5(logname, "closeLog");
	}

	public static IgoActivity getIgoActivity() {
		return igoActivity;
	}

	static void setIgoActivity(IgoActivity activity) {
		igoActivity = activity;
	}

	public static IMapView getMapView() {
		return mapView;
	}

	public static void setMapView(IMapView view) {
		mapView = view;
	}

	/**
	 * Finishes the activity on its UI thread; with exitOnDestroy set, its onDestroy also stops the
	 * engine and the main service.
	 */
	public static void exit(boolean exitOnDestroy_) {
		D4(logname, "exit(" + exitOnDestroy_ + ")");
		// Stored before the finish is posted, so the activity's onDestroy, which runs later on the
		// UI thread, sees the new value.
		exitOnDestroy = exitOnDestroy_;
		final IgoActivity activity = igoActivity;
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					activity.finish();
				}
			});
		}
	}

	/**
	 * @param readOnly whether storage mounted read-only will do
	 */
	public static boolean checkForSDCard(boolean readOnly) {
		String state = Environment.getExternalStorageState();
		// With readOnly false only MEDIA_MOUNTED passes; with readOnly true,
		// MEDIA_MOUNTED_READ_ONLY passes as well.
		boolean mounted = Environment.MEDIA_MOUNTED.equals(state)
				|| (readOnly && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
		D5(logname, "checkForSDCard: " + state);
		if (mounted && sdNotification) {
			InsertSDCard.cancel();
		}
		return mounted;
	}

	/**
	 * Waits while the storage is being checked.
	 */
	public static void waitMediaScanning() {
		// Polls every 500 ms until the state leaves MEDIA_CHECKING; an interrupt ends the wait at
		// once, whatever the state.
		while (Environment.MEDIA_CHECKING.equals(Environment.getExternalStorageState())) {
			D4(logname, "waiting for the media check");
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public static boolean isThereSDNotification() {
		return sdNotification;
	}

	static void setSDNotification(boolean shown) {
		sdNotification = shown;
	}

	public void setStartupTimeout() {
		mainHandler.removeCallbacks(startupTimeout);
		// The delay is in ms, from [debug] startup_timeout in config.ini, or 120000 (two minutes)
		// when that key is absent or not a number.
		mainHandler.postDelayed(startupTimeout, Config.getInt("debug", "startup_timeout", 120000));
	}

	public void cancelStartupTimeout() {
		mainHandler.removeCallbacks(startupTimeout);
	}

	public void startupTimeoutPopup() {
		alert(R.string.startup_timeout);
	}

	/**
	 * Shows the string as a toast, from any thread.
	 */
	public void alert(final int resId) {
		D2(logname, "alert: " + getString(resId));
		mainHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(Application.this, resId, Toast.LENGTH_LONG).show();
			}
		});
	}

	public static void saveCurrentLocale() {
		savedLocale = Locale.getDefault();
	}

	public static boolean localeHasBeenChanged() {
		return savedLocale != null && !savedLocale.equals(Locale.getDefault());
	}

	/**
	 * The data folder: the external files folder, where config.ini and the engine's data live.
	 */
	static File getDataFolder() {
		return anApplication.getExternalFilesDir(null);
	}

	/**
	 * Whether the data folder's sentinel holds this version, i.e. the data is set up for it.
	 */
	public static boolean sentinelMatch(Resources res) {
		File dir = getDataFolder();
		if (dir == null)
			return false;
		try {
			BufferedReader reader = new BufferedReader(new FileReader(new File(dir, SENTINEL)));
			try {
				// Only the first line is compared; an empty file makes readLine return null, which
				// never equals the version.
				return res.getString(R.string.app_version).equals(reader.readLine());
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Bytes the VM can still allocate.
	 */
	public static int freeMemory() {
		Runtime rt = Runtime.getRuntime();
		// Adds the heap not yet claimed to the free part of the claimed heap: max 256 MB, total
		// 100 MB and free 20 MB give 176 MB. The sum is capped at Integer.MAX_VALUE before the int
		// cast.
		return (int) Math.min(Integer.MAX_VALUE, rt.maxMemory() - rt.totalMemory() + rt.freeMemory());
	}

	/**
	 * Pixels of the larger of the activity's two screen sizes.
	 */
	public static int getMaxPixelCount() {
		IgoActivity activity = igoActivity;
		if (activity == null)
			return 0;
		// 0 when there is no activity. Otherwise, for 800x480 and 480x854, the result is
		// max(384000, 409920) = 409920.
		return Math.max(activity.mSize_x * activity.mSize_y, activity.mSize_x2 * activity.mSize_y2);
	}

	/**
	 * Stops the main service: the engine no longer runs.
	 */
	public static void dropServices(boolean stop) {
		D5(logname, "dropServices(" + stop + ")");
		if (stop && anApplication != null) {
			anApplication.stopService(new Intent(anApplication, MainService.class));
		}
	}

	public static int getSoundStream() {
		return Config.navigation_audio_stream;
	}

	/**
	 * The volume keys of the activity set the navigation stream.
	 */
	public static void setupAudioPath(AudioManager am) {
		IgoActivity activity = igoActivity;
		D4(logname, "setupAudioPath: stream " + getSoundStream() + ", headset " + am.isWiredHeadsetOn());
		if (activity != null) {
			activity.setVolumeControlStream(getSoundStream());
		}
	}

	public static synchronized void TTS_Create() {
		// Under the class lock, so repeated calls share one engine. Setup finishes asynchronously,
		// and onInit only logs the status.
		if (tts == null) {
			tts = new TextToSpeech(anApplication, new TextToSpeech.OnInitListener() {
				public void onInit(int status) {
					D4(logname, "TTS onInit: " + status);
				}
			});
		}
	}

	public static synchronized void TTS_Destroy() {
		if (tts != null) {
			tts.shutdown();
			tts = null;
		}
	}

	/**
	 * One shared listener, so abandonAudioFocus in Unmute releases the same request that Mute
	 * made.
	 */
	private static final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
		public void onAudioFocusChange(int focusChange) {
			D5(logname, "onAudioFocusChange: " + focusChange);
		}
	};

	/**
	 * Asks other apps to be quiet while navigation speaks.
	 */
	public static void Mute() {
		AudioManager am = (AudioManager) anApplication.getSystemService(Context.AUDIO_SERVICE);
		int result = am.requestAudioFocus(focusListener, getSoundStream(), AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		D4(logname, "Mute: " + result);
	}

	public static void Unmute() {
		AudioManager am = (AudioManager) anApplication.getSystemService(Context.AUDIO_SERVICE);
		int result = am.abandonAudioFocus(focusListener);
		D4(logname, "Unmute: " + result);
	}

	public static Sound getSoundInstance() {
		return Sound.instance;
	}

	public static synchronized AntHttpUtility getAntHttpUtility() {
		if (antHttpUtility == null) {
			antHttpUtility = new AntHttpUtility();
		}
		return antHttpUtility;
	}
}
