/*
 * Drives the navigation engine's lifecycle from one background StatusThread and feeds the engine
 * location, NMEA, satellite, GPS-status, orientation and memory events. Callers on any thread only
 * record what they want in the thread's Wanted object while holding its monitor, then wake it.
 * Engine callbacks arrive through EngineStatus and record the actual state in Current. Each
 * runCycle compares the two under the lock, picks one action code, applies that action's
 * bookkeeping, snapshots both objects and then runs the action outside the lock, so producers do
 * not wait on those engine calls. The static methods form a facade that creates the thread on
 * first use, and do_startengine chooses the device id passed to the engine.
 */
package com.cyvotor.igo.javaclient;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.sdcard.Mount;
import com.cyvotor.igo.javaclient.view.IMapView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

public final class ServerRunner {

	/**
	 * GPS status codes held in both mWanted.gpsStatus and mCurrent.gpsStatus. A difference between
	 * the two makes checkStatus pick DO_GPSSTATUS, and do_gpsstatus maps each code to one NNG
	 * call.
	 */
	public static final int GPS_DISCONNECTED = 0;
	public static final int GPS_CONNECTED = 1;
	public static final int GPS_LOST = 2;
	public static final int GPS_DENIED = 3;
	public static final int GPS_ENABLED = 4;
	private static final String logname = "ServerRunner";
	/**
	 * getAndroidId discards an Android ID equal to this value, comparing it against the
	 * upper-cased ID.
	 */
	private static final String NOT_UNIQUE_22_AID = "9774D56D682E549C";
	/**
	 * Created lazily by getStatusThread. run() resets it to null in its finally block when the
	 * loop ends, so the next facade call starts a fresh thread.
	 */
	private static StatusThread statusThread = null;
	/**
	 * Bumped when the engine reports RESTARTING. callNNG drops any runnable tagged with a
	 * different index, so callbacks queued for an earlier engine instance never run. It is
	 * volatile because getEngineIndex reads it without a lock.
	 */
	private static volatile int engineIndex = 0;

	// engine status codes reported by NNG
	private static final int NNG_ENGINE_CREATED = 100;
	private static final int NNG_ENGINE_STARTING = 200;
	private static final int NNG_ENGINE_RESTARTING = 300;
	private static final int NNG_ENGINE_JUSTENTERINGMAINLOOP = 400;
	private static final int NNG_ENGINE_ALMOST_STARTED = 450;
	private static final int NNG_ENGINE_STARTED = 500;
	private static final int NNG_ENGINE_JUSTLEAVINGMAINLOOP = 600;
	private static final int NNG_ENGINE_STOPPING = 700;
	private static final int NNG_ENGINE_STOPPED = 800;
	private static final int NNG_ENGINE_DESTROYED = 900;
	/**
	 * Focus codes. LOSING/SETTING are transitions, LOST/SET are the settled states. All four count
	 * as running in Current.isRunning.
	 */
	private static final int NNG_ENGINE_SETTING_FOCUS = 2100;
	private static final int NNG_ENGINE_SET_FOCUS = 2200;
	private static final int NNG_ENGINE_LOSING_FOCUS = 2300;
	private static final int NNG_ENGINE_LOST_FOCUS = 2400;

	/**
	 * Synchronized on the class so at most one thread is created. notifyStatusThread calls
	 * notify(), which needs the thread's monitor, hence the inner block. Because it also sets the
	 * notified flag, the thread's first do_sleep returns without waiting.
	 */
	public static synchronized StatusThread getStatusThread() {
		if (null == statusThread) {
			statusThread = new StatusThread();
			statusThread.start();
			synchronized (statusThread) {
				statusThread.notifyStatusThread();
			}
		}
		return statusThread;
	}
	
	/**
	 * Called only from run()'s finally block, so a dead thread is never handed out again.
	 */
	private static synchronized void setStatusThread(StatusThread statusThread_) {
		statusThread = statusThread_;
	}

	/**
	 * Engine state last reported through EngineStatus, plus the GPS status last passed to the
	 * engine. runCycle works on a clone of it outside the lock.
	 */
	private static final class Current
		implements Cloneable
	{
		int status = NNG_ENGINE_CREATED;
		int gpsStatus = GPS_DISCONNECTED;
		
		/**
		 * Reads the static state of the two listener classes rather than a field of this object.
		 * Both must be registered for this to count as listening.
		 */
		public boolean isListening() {
			return 		LocationListenerImpl.isListening() 
					&&  NmeaListenerImpl.isListening();
		}
		
		/**
		 * Returns a shallow clone. It is null only if clone() throws, which Cloneable on this
		 * class rules out.
		 */
		public Current copy()
		{
			Current current;
			try {
				current = (Current)clone();
			} catch (CloneNotSupportedException e) {
				Application.D1(logname, "should not ever happen", e);
				e.printStackTrace();
				current = null;
			}
			return current;
		}
		
		/**
		 * Running covers the two started states and all four focus states. For example LOST_FOCUS
		 * (suspended) counts as running, so a wanted STARTED leads checkStatus to DO_RESUMEENGINE
		 * rather than DO_STARTENGINE.
		 */
		public boolean isRunning() {
			boolean running;
			switch (status) {
			case NNG_ENGINE_ALMOST_STARTED:
			case NNG_ENGINE_STARTED:
			case NNG_ENGINE_SETTING_FOCUS:
			case NNG_ENGINE_SET_FOCUS:				 
			case NNG_ENGINE_LOSING_FOCUS:
			case NNG_ENGINE_LOST_FOCUS:
				running = true;
				break;
			default:
				running = false;
			}
			return running;
		}
		
		/**
		 * A subset of isRunning. LOSING_FOCUS, SETTING_FOCUS and LOST_FOCUS are running but not
		 * foreground, so checkStatus resumes from them and only do_orientationchanged's foreground
		 * gate skips them.
		 */
		public boolean isInForeground() {
			boolean foreground;
			/*
			 *  LOSING_FOCUS - engine is running properly, nng needs some time to prepare suspend
			 *  LOST_FOCUS   - engine is suspended, nng is in idle loop inside nng suspend call
			 *  SETTING_FOCUS - engine is running properly, nng needs some time to prepare resume
			 *  SET_FOCUS    - engine is running properly, resume call has already been executed
			 */
			switch (status) {
			case NNG_ENGINE_ALMOST_STARTED:
			case NNG_ENGINE_STARTED:					
			case NNG_ENGINE_SET_FOCUS:
				foreground = true;
				break;
			
			default:
				foreground = false;
			}
			return foreground;
		}
		
		/**
		 * Stable states return false; transitional states and any unlisted code return true. An
		 * unknown status therefore keeps the thread sleeping until checkStatus's
		 * startengine_timeout expires.
		 */
		public boolean isChanging() {
			boolean changing;
			switch (status) {
			case NNG_ENGINE_CREATED:
				changing = false;
				break;
			
			case NNG_ENGINE_ALMOST_STARTED:
				changing = false;
				break;
				
			case NNG_ENGINE_STARTED:
				changing = false;
				break;
				
			case NNG_ENGINE_STOPPED:
			case NNG_ENGINE_DESTROYED:
				changing = false;
				break;
				
			case NNG_ENGINE_SET_FOCUS:
				changing = false;
				break;
				
			case NNG_ENGINE_LOST_FOCUS:
				changing = false;
				break;

			case NNG_ENGINE_STARTING:
			case NNG_ENGINE_JUSTENTERINGMAINLOOP:
			case NNG_ENGINE_RESTARTING:
			case NNG_ENGINE_LOSING_FOCUS:
			case NNG_ENGINE_SETTING_FOCUS:
			case NNG_ENGINE_JUSTLEAVINGMAINLOOP:
			case NNG_ENGINE_STOPPING:
			default:
				changing = true;
			}			
			return changing;
		}
	}
	
	/**
	 * What callers have asked for, written only by the synchronized producer methods and by
	 * checkStatus. Each *_requested_at timestamp marks new sensor data that is still pending while
	 * it differs from the thread's matching *_processed_at field. combined_gpslistener,
	 * network_provider and the prechecked_* fields are recomputed every cycle.
	 */
	private static final class Wanted
		implements Cloneable
	{
		int status = NNG_ENGINE_CREATED;
		int gpsStatus = GPS_DISCONNECTED;
		boolean lowMemory = false;
		/**
		 * Volatile because GetOrientation reads it without the monitor. -1 matches the initial
		 * orientation_current, so nothing is pending until an orientation is reported.
		 */
		volatile int orientation = -1;
		/**
		 * Set by EngineStatus (true while the engine runs or changes state) and by
		 * checkStatus/checkSleep. ui_gpsListener is set by the UI. The listeners are registered
		 * only when both are true.
		 */
		boolean gpsListener = false;
		boolean ui_gpsListener = true;
		boolean timeChange = false;
		long loc_requested_at;
		Location loc;
		
		long nmea_requested_at;
		String nmea;
		
		long sats_requested_at;
		
		/**
		 * gpsListener AND ui_gpsListener, computed at the start of checkStatus. It is read from
		 * the snapshot by do_setlocationlistener.
		 */
		boolean combined_gpslistener;
		
		boolean network_provider;
		/**
		 * Computed at the top of runCycle before the lock is taken, because computing them calls
		 * into other classes.
		 */
		boolean prechecked_androidgo;
		ResumeHandler.State prechecked_resumedStatus;
		
		/**
		 * Shallow copy: loc and nmea are the same objects that mWanted holds.
		 */
		public Wanted copy() {
			Wanted wanted;
			try {
				wanted = (Wanted)clone();
			} catch (CloneNotSupportedException e) {
				Application.D1(logname, "should not ever happen", e);
				e.printStackTrace();
				wanted = null;
			}
			return wanted;
		}
	}

	/**
	 * The single worker that serialises every engine call made from this file. Its monitor guards
	 * mWanted, mCurrent and wantCallNNG, and it also serves as the object that do_sleep waits on.
	 */
	static final class StatusThread
			extends Thread
			implements Runnable
	{
		/**
		 * Action codes chosen once per cycle. DO_RUNCYCLE, DO_ENGINESTATUS_AS_WANTED,
		 * DO_ENGINESTATUS_TIMEOUT and DO_POLL_GPS_ENABLED have no case in runCycle's action
		 * switch; their only effect is in updateStatus, after which the loop re-evaluates.
		 */
		private static final int DO_LOWMEMORY = 1;
		private static final int DO_STARTENGINE = 3;
		private static final int DO_STOPENGINE = 5;
		private static final int DO_RESUMEENGINE = 6;
		private static final int DO_SUSPENDENGINE = 7;
		private static final int DO_SLEEP = 8;
		private static final int DO_ENGINESTATUS_TIMEOUT = 9;
		private static final int DO_ENGINESTATUS_AS_WANTED = 10;
		private static final int DO_RUNCYCLE = 12;
		private static final int DO_SETLOCATIONLISTENER = 13;
		private static final int DO_GPSSTATUS = 15;
		private static final int DO_ASSUME_GPS_CONNECTED = 16;
		private static final int DO_LOCCHANGED_NETWORK = 17;
		private static final int DO_LOCCHANGED_GPS = 18;
		private static final int DO_ORIENTATIONCHANGED = 19;
		private static final int DO_TIMECHANGE = 20;
		private static final int DO_CALLNNG = 21;
		private static final int DO_GARBAGECOLLECT = 22;
		private static final int DO_ANDROIDGO = 23;
		private static final int DO_INTERRUPTED = 24;
		private static final int DO_POLL_GPS_ENABLED = 25;
		private static final int DO_SATSCHANGED_GPS = 26;

		private final Wanted mWanted = new Wanted();
		private final Current mCurrent = new Current();
		/***
		 * timestamps of the last processed requests; new GPS info is
		 * detected by comparing them with the mWanted.*_requested_at values.
		 */
		private long locChanged_processed_at;
		private long satsChanged_processed_at;
		private long nmeaReceived_processed_at;
		/**
		 * Set by EngineStatus when the engine enters a changing state. checkStatus forces a
		 * timeout if the change lasts longer than startengine_timeout.
		 */
		private long status_changing_started_at;
		
		/**
		 * Pending engine calls. checkStatus peeks the head, updateStatus polls it under the lock,
		 * and runCycle then runs it outside the lock. EngineStatus clears the queue on RESTARTING.
		 */
		private final Queue<Runnable> wantCallNNG = new LinkedList<Runnable>();
		
		/**
		 * Time of the last listener (un)registration. Toggles are throttled to one per
		 * min_setlistener_timeout, i.e. 1000 ms.
		 */
		private long setLocationListener_processed_at =0;
		/**
		 * Time of the last GPS position or NMEA sentence passed to the engine. It drives the
		 * GPS_LOST timeout and the dropping of network positions while GPS is fresh.
		 */
		private long locChanged_valid_processed_at;
		private boolean first_position_processed;
		/**
		 * isOnTheRoad caches each answer for 5000 ms using these two timestamps.
		 */
		private long ontheroad_was_true_at = 0;
		private long ontheroad_was_false_at = 0;
		/**
		 * Set by do_resumeengine. GPS_LOST is not reported during the first 30000 ms after a
		 * resume.
		 */
		private long resumed_at = 0;
		
		/**
		 * Set by notifyStatusThread. It makes the next do_sleep return without waiting, so a
		 * wake-up sent while the thread was busy is not lost.
		 */
		private boolean notified = false;
		private boolean interrupted = false;  // set when the status thread's sleep was interrupted
		
		/**
		 * Wait used by do_sleep when the thread must not sleep long.
		 */
		private int max_timeout_foreground = 0;
		
		/**
		 * Lower bound for max_timeout_foreground. For example, configured timeouts of 50 and 2000
		 * ms give max(100, min(50, 2000)) = 100 ms.
		 */
		private static final int min_timeout_foreground = 100; 
		private static final int min_setlistener_timeout = 1000;

		private long memorywatcher_last = SystemClock.elapsedRealtime();
		
		/***
		 * this is used for NNG network engine
		 */
		private boolean no_locchanged_yet = true;
		
		StatusThread() {
			super(logname);
			// Takes the shorter of the two configured foreground timeouts, but never less than 100
			// ms.
			max_timeout_foreground = Math.max(min_timeout_foreground,
					Math.min(Config.update_denied_timeout_foreground,
							 Config.memorywatcher_timeout_foreground));
			resetGpsStatusVariables();
		}
		
		/**
		 * Clears any pending GPS data. It runs in the constructor and, under the lock, from
		 * EngineStatus when the engine is created, restarting, stopped or destroyed.
		 */
		private void resetGpsStatusVariables() {
			final String msg = "resetGpsStatusVariables";
			Application.D5(logname, msg);
			mCurrent.gpsStatus = GPS_DISCONNECTED;
			mWanted.gpsStatus = GPS_DISCONNECTED;
			
			// One millisecond in the past, so a request stamped later with elapsedRealtime() can
			// never equal the processed value and is always seen as new.
			final long just_before = SystemClock.elapsedRealtime()-1;
			locChanged_processed_at = just_before;
			nmeaReceived_processed_at = just_before;
			satsChanged_processed_at = just_before;
			// Puts the last valid GPS fix more than network_timeout in the past, so
			// do_locchanged_network accepts a network position right away.
			locChanged_valid_processed_at = 
					SystemClock.elapsedRealtime()-Config.network_timeout-1;
			first_position_processed = false;
			
			// Requested equals processed, so checkStatus sees no pending location, NMEA or
			// satellite update.
			mWanted.loc_requested_at = locChanged_processed_at;
			mWanted.nmea_requested_at = nmeaReceived_processed_at;
			mWanted.sats_requested_at = satsChanged_processed_at;
		}

		/**
		 * Loops until runCycle returns false, which only DO_INTERRUPTED does. The finally block
		 * clears the singleton even if a cycle throws.
		 */
		@Override
		public void run() 
		{
			try {
				while (true) {
					if (!runCycle()) break;
				}
			} finally {
				ServerRunner.setStatusThread(null);
			}
		}

		/**
		 *  @return  true - continue the loop
		 *           false - quit the loop
		 */
		private boolean runCycle() 
		{
			boolean continue_ = true;
			int todo, gpsStatus;
			Runnable callnng_runnable;
			IgoActivity activity = Application.getIgoActivity();
			IMapView mapView = Application.getMapView();
			Wanted wanted;
			Current current;
			long now = SystemClock.elapsedRealtime();
			// Evaluated before the lock is taken; checkStatus and checkSleep read these fields
			// afterwards.
			mWanted.prechecked_androidgo = mCurrent.isRunning() && NNG.IsIntroEnded() && AndroidGo.getInstance().hasActionsToProcess();
			mWanted.prechecked_resumedStatus = ResumeHandler.INSTANCE.getState();
			// Everything that reads or writes shared state happens in this block. The engine calls
			// in the switch below run after the lock is released.
			synchronized(this) {
				// Captured before updateStatus overwrites it, so the DO_GPSSTATUS log shows the
				// old value and the new one.
				gpsStatus = mCurrent.gpsStatus;
				checkAbnormalStatus();
				callnng_runnable = wantCallNNG.peek();
				todo = checkStatus(callnng_runnable, now, activity, mapView);
				todo = checkSleep(todo, activity);
				if (todo == DO_SLEEP) {
					do_sleep();
					todo = DO_RUNCYCLE;
				}
				// Bookkeeping is applied before the action runs. For example, DO_CALLNNG removes
				// the queued runnable here, and DO_GPSSTATUS marks the new status as current.
				updateStatus(todo);
				// Snapshots taken under the lock give the action a consistent view while other
				// threads keep changing mWanted.
				wanted = mWanted.copy();
				current = mCurrent.copy();
			}
			
			Application.D5(logname, "todo: " + todoName(todo));
			switch (todo) {
				case DO_INTERRUPTED:
					continue_ = false;
					break;
				case DO_LOWMEMORY: {
					int free = Application.freeMemory();
					// Default target of 12000000 bytes. Shifting right by 10 logs it as 11718 KB.
					int wantedMemory = Config.getInt("android", "on_low_memory", 12000000);
					Application.D4(logname,
							"onLowMemory started: freeMemory = " + (free >> 10) +
							" KB wanted = " + (wantedMemory >> 10) + " KB");
					NNG.SetJavaFreeMemory(free);
					NNG.garbageCollect(wantedMemory, true);
					free = Application.freeMemory();
					Application.D4(logname,
							"onLowMemory finished: freeMemory = " + (free >> 10) + " KB");
					break;
				}
				case DO_ASSUME_GPS_CONNECTED:
					do_assume_gps_connected(wanted);
					break;
				case DO_GARBAGECOLLECT:
					do_garbagecollect(now);
					break;
				case DO_GPSSTATUS: {
					Application.D5(logname, "do_gpsstatus" + 
							": " + gpsStatusText(gpsStatus) + 
							" -> " + gpsStatusText(wanted.gpsStatus));
					do_gpsstatus(wanted);
					break;
				}
				case DO_LOCCHANGED_GPS:
					do_locchanged_gps(wanted);
					break;
				case DO_LOCCHANGED_NETWORK:
					do_locchanged_network(wanted, now);
					break;
				case DO_ORIENTATIONCHANGED:
					do_orientationchanged(wanted, mapView);
					break;
				case DO_SLEEP:
					break;
				case DO_SATSCHANGED_GPS:
					do_satschanged_gps(wanted);
					break;
				case DO_TIMECHANGE:
					do_timechange();
					break;
				case DO_SETLOCATIONLISTENER:
					do_setlocationlistener(activity, wanted);
					break;
				case DO_SUSPENDENGINE:
					do_suspendengine();
					break;
				case DO_CALLNNG:
					// This is the runnable peeked in checkStatus; updateStatus has already removed
					// it from the queue.
					callnng_runnable.run();
					break;
				case DO_ANDROIDGO:
					AndroidGo.getInstance().process();
					break;
				case DO_RESUMEENGINE:
					do_resumeengine(now);
					break;
				case DO_STARTENGINE:
					// Passes the snapshot taken under the lock; do_startengine re-reads mCurrent
					// after the start call.
					do_startengine(current);
					break;
				case DO_STOPENGINE:
					do_stopengine();
					break;
			}
			return continue_;
		}

		/**
		 * Runs every cycle before checkStatus and overrides whatever want() requested. An unloaded
		 * engine takes precedence over an interrupt, because its assignment comes second.
		 */
		private void checkAbnormalStatus() {
			if (interrupted) {
				// the status thread was interrupted: stop the engine
				mWanted.status = NNG_ENGINE_STOPPED;
			}
			if (!Application.NNG_FullyLoaded)
			{
				mWanted.status = NNG_ENGINE_CREATED;
			}
		}

		/**
		 * Picks one action in priority order: hung state change, low memory, engine status
		 * mismatch, AndroidGo actions, listener registration, then GPS and event work while
		 * running. Every branch with nothing to do yields DO_SLEEP, and branches that only change
		 * mWanted yield DO_RUNCYCLE so the next cycle acts on the change.
		 */
		private int checkStatus(Runnable callnng_runnable, long now,
								IgoActivity activity, IMapView mapView)
		{
			int todo;
			mWanted.combined_gpslistener = mWanted.gpsListener && mWanted.ui_gpsListener;
			String provider = null;
 			// True only when the pending location is non-null and its provider is exactly
 			// "network". The provider is also kept in a local for the location branch below.
 			mWanted.network_provider = mWanted.loc != null &&
	 			            			(provider = mWanted.loc.getProvider()) != null &&
					                    provider.equals("network");
			// A state change in progress takes precedence over every other request. For example,
			// with the default 120000 ms, a RESTARTING engine that has not reported again after
			// two minutes yields DO_ENGINESTATUS_TIMEOUT.
			if (mCurrent.isChanging()) {
 				final long start_to_change_state = Config.getInt("debug", "startengine_timeout", 120000);
				// safety timeout if hanging
				if (status_changing_started_at + start_to_change_state < now) {
					todo = DO_ENGINESTATUS_TIMEOUT;
				}
				// while already suspending or resuming, previously changed wanted status is ignored 
				else {
					todo = DO_SLEEP;
				}
			}
			else if (mWanted.lowMemory && mCurrent.isRunning()) {
				todo = DO_LOWMEMORY;
			} 
			else {
				// Engine transitions return at once. For example, wanted STARTED with current
				// LOST_FOCUS (running, not foreground) gives DO_RESUMEENGINE. Wanted STOPPED with
				// current CREATED (not running) gives DO_ENGINESTATUS_AS_WANTED, which just
				// records STOPPED.
				if (mCurrent.status != mWanted.status) {
					switch (mWanted.status) {
					case NNG_ENGINE_CREATED:
					case NNG_ENGINE_STOPPED:
					case NNG_ENGINE_DESTROYED:
						return mCurrent.isRunning() ? DO_STOPENGINE : DO_ENGINESTATUS_AS_WANTED;
					case NNG_ENGINE_ALMOST_STARTED:
					case NNG_ENGINE_STARTED:
					case NNG_ENGINE_SET_FOCUS:
						return mCurrent.isRunning()
								? 	(mCurrent.isInForeground()
											? DO_ENGINESTATUS_AS_WANTED
											: DO_RESUMEENGINE
										)
								: DO_STARTENGINE;
					case NNG_ENGINE_LOST_FOCUS:
						return mCurrent.isRunning() ? DO_SUSPENDENGINE : DO_STARTENGINE;
					default:
						// other wanted states are handled by the checks below
						break;
					}
				}
				if (mWanted.prechecked_androidgo && mCurrent.isRunning()) {
					todo = DO_ANDROIDGO;
				}
				else if (mWanted.combined_gpslistener != mCurrent.isListening()
						 && setLocationListener_processed_at + min_setlistener_timeout < now
						 && activity != null) {
					todo = DO_SETLOCATIONLISTENER;
				}
				else if (   !mCurrent.isListening()
						 && !mWanted.gpsListener
						 && mWanted.ui_gpsListener
						 && activity != null
						 && mCurrent.isInForeground()) {
					mWanted.gpsListener = true;
					todo = DO_RUNCYCLE;
				}
				/**
				 * checked in the following order:
				 *  gpsStatus 
				 *  loc
				 *  nmea
				 *  sats
				 *  orientation
				 *  timeChange
				 *  callnngRunnable
				 *  memory
				 */
				else if (mCurrent.isRunning()) {
					if (mWanted.gpsStatus != mCurrent.gpsStatus) {
						todo = DO_GPSSTATUS;
					}
					else if (mWanted.loc_requested_at != locChanged_processed_at && mWanted.loc != null) {
						// A position arrived while the engine does not think GPS is connected.
						// DO_ASSUME_GPS_CONNECTED sets the wanted status to CONNECTED, the next
						// cycle runs DO_GPSSTATUS, and the one after processes the still-pending
						// position. A network position takes this path only before the first
						// assumption.
						if (    provider != null  // we have provider
							 && (	
									!mWanted.network_provider   // and it is GPS, or
							     || no_locchanged_yet   // or we still didnot connect engine to gps 
							    )
							 && mCurrent.gpsStatus != GPS_CONNECTED) // but engine not aware gps present
							todo = DO_ASSUME_GPS_CONNECTED;
						else if (mWanted.network_provider) {
							todo = DO_LOCCHANGED_NETWORK;
						}
						else
							todo = DO_LOCCHANGED_GPS;
					}
					else if (mWanted.nmea_requested_at != nmeaReceived_processed_at && mWanted.nmea != null) {
						// NMEA only triggers the connect assumption before any position has been
						// handled. After that it goes to do_locchanged_gps, which processes both
						// pending location and NMEA.
						if (no_locchanged_yet 
								&&  mCurrent.gpsStatus != GPS_CONNECTED)
							todo = DO_ASSUME_GPS_CONNECTED;
						else
							todo = DO_LOCCHANGED_GPS;
					}
					else if (mWanted.sats_requested_at != satsChanged_processed_at) {
						todo = DO_SATSCHANGED_GPS;
					}
					else if (   mCurrent.gpsStatus == GPS_CONNECTED
							 && locChanged_valid_processed_at + Config.gps_lost_timeout < now
							 && resumed_at + 30000 < now) {
						// no valid position for too long: report GPS as lost
						todo = DO_RUNCYCLE;
						mWanted.gpsStatus = GPS_LOST;
						Application.D5(logname, "locChanged_valid_processed timed out");
					}
					else if (mWanted.orientation != orientation_current
							  && mCurrent.isInForeground() && mapView != null) {
						todo = DO_ORIENTATIONCHANGED;
					}
					else if (mWanted.timeChange) {
						todo = DO_TIMECHANGE;
					}
					else if (null != callnng_runnable) {
						todo = DO_CALLNNG;
					}
					else if (memorywatcher_last + Config.memorywatcher_timeout_foreground < now) {
						todo = DO_GARBAGECOLLECT;
					} 
					else {
						todo = DO_SLEEP;
					}
				}
				else {
					// The loop ends only once the engine is no longer running; checkAbnormalStatus
					// has asked for it to stop first.
					if (interrupted) {
						todo = DO_INTERRUPTED;
					}
					else {
						todo = DO_SLEEP;
					}
				}
			}
			return todo;
		}

		/**
		 * Written by checkSleep and read by do_sleep in the same cycle. When true, do_sleep uses
		 * the long background wait.
		 */
		private boolean sleep_well;
		
		private int checkSleep(int todo, IgoActivity activity)
		{
			sleep_well = false;
			/**
			 * sleep well (long wait) only when not in foreground, not changing state,
			 * and either fully paused or the engine is not running
			 */
			if (todo == DO_SLEEP) {
				// In the foreground or mid-change, sleep_well stays false and do_sleep waits at
				// most max_timeout_foreground.
				if (mCurrent.isInForeground()) {
				}
				else if (mCurrent.isChanging()) {
				}
				else if (mWanted.prechecked_resumedStatus == ResumeHandler.State.FULLY_PAUSED) {
					Application.D5(logname, "...fully paused, sleep well = true");
					sleep_well = true;
				}
				else if (!mCurrent.isRunning()) {
					Application.D5(logname, "...engine is not running, sleep well = true");
					sleep_well = true;
				}
				
				// Before a long sleep, the GPS listener is unregistered. gpsListener is cleared
				// here, and the next cycle's DO_SETLOCATIONLISTENER applies the change.
				if (sleep_well && mCurrent.isListening() && activity != null) {
					// turn off the gps listener first, 
					// then run another iteration in checkStatus
					mWanted.gpsListener = false;
					todo = DO_RUNCYCLE;
				}
			}
			// poll the gps enabled state once per sleep while the engine
			// is running, not changing state and not listening
			if (todo == DO_SLEEP
				&& sleepTestIndex_poll_gps_enabled != sleepIndex
				&& Application.NNG_FullyLoaded
				&& mCurrent.isRunning()
				&& !mCurrent.isChanging()  
				&& !mCurrent.isListening()
				) {
				sleepTestIndex_poll_gps_enabled = sleepIndex;
				todo = DO_POLL_GPS_ENABLED;
			}
			return todo;
		}
		
		/**
		 * Runs under the lock right after the action is chosen, so the state change is visible to
		 * other threads even while the action is still running.
		 */
		private void updateStatus(int todo) {
			switch( todo ) {
			case DO_ENGINESTATUS_AS_WANTED:
				mCurrent.status = mWanted.status;
				break;
			case DO_ENGINESTATUS_TIMEOUT:
				// force status after the engine hung while changing state
				Application.D2(logname, EngineStatusName(mCurrent.status) + " TIMEOUT");
				// EngineStatus is called again from inside this synchronized method, which the
				// monitor allows because the same thread holds it. Setting CREATED ends the
				// changing state, so a still-wanted STARTED leads to DO_STARTENGINE on a later
				// cycle.
				Application.anApplication.cancelStartupTimeout();
				Application.anApplication.startupTimeoutPopup();
				EngineStatus(NNG_ENGINE_CREATED);
				break;
			case DO_LOWMEMORY:
				mWanted.lowMemory = false;
				break;
			case DO_GPSSTATUS:
				mCurrent.gpsStatus = mWanted.gpsStatus;
				break;
			case DO_TIMECHANGE:
				mWanted.timeChange = false;
				break;
			case DO_CALLNNG:
				wantCallNNG.poll();
				break;
			case DO_STARTENGINE:
			case DO_RESUMEENGINE:
			case DO_POLL_GPS_ENABLED:
				// The denied state is re-read before a start or resume and on each poll, because
				// the user may have changed it while the engine was idle.
				update_denied();
				break;
			case DO_ASSUME_GPS_CONNECTED:
				mWanted.gpsStatus = GPS_CONNECTED;
				break;
			case DO_RUNCYCLE:
				break;
			}
		}

		/**
		 * Denied switches the wanted status to GPS_DENIED. When denial clears, only a wanted
		 * GPS_DENIED changes, to GPS_ENABLED; any other wanted status is left alone. do_gpsstatus
		 * later turns GPS_ENABLED into CONNECTED on both sides.
		 */
		private void update_denied() {
			/**
			 * query the system whether GPS is currently denied, and update
			 * the wanted gps status accordingly.
			 */	
			final String msg = "update_denied";
            boolean denied = LocationListenerImpl.isGpsDenied();
            Application.D5(logname, msg+": isGpsDenied = " + denied +
                    ", ui_gpsListener = " + mWanted.ui_gpsListener +
                    ", gpsStatus = " + mCurrent.gpsStatus +
                    ", mWanted.gpsListener = " + mWanted.gpsListener);
            if (denied) {
                Application.D5(logname, "user had turned GPS off, while iGO was suspended");
                mWanted.gpsStatus = GPS_DENIED;
            } else if (mWanted.gpsStatus == GPS_DENIED) {
                Application.D5(logname, "user had turned GPS on, while iGO was suspended");
                mWanted.gpsStatus = GPS_ENABLED;
            }
        }

		/**
		 * Used only for logging; a code missing from the table yields a placeholder text.
		 */
		private static String todoName(int todo) {
			final String msg = "todoName: ";
			String result;
			switch( todo ) {
			case DO_INTERRUPTED:
				result = "DO_INTERRUPTED";
				break;
			case DO_LOWMEMORY:
				result = "DO_LOWMEMORY";
				break;
			case DO_ASSUME_GPS_CONNECTED:
				result = "DO_ASSUME_GPS_CONNECTED";
				break;
			case DO_GARBAGECOLLECT:
				result = "DO_GARBAGECOLLECT";
				break;
			case DO_GPSSTATUS:
				result = "DO_GPSSTATUS";
				break;
			case DO_ANDROIDGO:
                result = "DO_ANDROIDGO";
			    break;
			case DO_LOCCHANGED_GPS:
				result = "DO_LOCCHANGED_GPS";
				break;
			case DO_LOCCHANGED_NETWORK:
				result = "DO_LOCCHANGED_NETWORK";
				break;
			case DO_ORIENTATIONCHANGED:
				result = "DO_ORIENTATIONCHANGED";
				break;
			case DO_SLEEP:
				result = "DO_SLEEP";
				break;
			case DO_SATSCHANGED_GPS:
				result = "DO_SATSCHANGED_GPS";
				break;
			case DO_ENGINESTATUS_TIMEOUT:
				result = "DO_ENGINESTATUS_TIMEOUT";
				break;
			case DO_TIMECHANGE:
				result = "DO_TIMECHANGE";
				break;
			case DO_SETLOCATIONLISTENER:
				result = "DO_SETLOCATIONLISTENER";
				break;
			case DO_SUSPENDENGINE:
				result = "DO_SUSPENDENGINE";
				break;
			case DO_CALLNNG:
				result = "DO_CALLNNG";
				break;
			case DO_RESUMEENGINE:
				result = "DO_RESUMEENGINE";
				break;
			case DO_STARTENGINE:
				result = "DO_STARTENGINE";
				break;
			case DO_STOPENGINE:
				result = "DO_STOPENGINE";
				break;
			case DO_ENGINESTATUS_AS_WANTED:
				result = "DO_ENGINESTATUS_AS_WANTED";
				break;
			case DO_RUNCYCLE:
				result = "DO_RUNCYCLE";
				break;
			case DO_POLL_GPS_ENABLED:
				result = "DO_POLL_GPS_ENABLED";
				break;
			default:
				result = (msg + "<update this table>");
				break;
			}
			return result;
		}
		
		/**
		 * Runs outside the lock. It aborts and exits the application if the engine is not loaded
		 * or no device id can be found. Otherwise it passes the id and start parameters, allocates
		 * the pixel buffer, and calls NNG.StartEngine, whose status callbacks update mCurrent
		 * meanwhile.
		 */
		private void do_startengine(Current current)
		{
			if (!Application.NNG_FullyLoaded) {
				Application.D2(logname, "Not starting engine as NNG not fully loaded");
				ServerRunner.stopServer();
				Application.exit(true);
				return;
			}
			IgoActivity igoActivity = Application.getIgoActivity();
			if (igoActivity != null) {
				setStartEngineIntParams( igoActivity );
			}
			String iddest = Config.getString("android", "locked_to", Config.def_locked_to); 
			String imei = null;
            // When Build.MODEL matches one of the configured model names, the id is read from a
            // file instead of from the configured source.
            String[] gravis71g_build_model_names = Config.gravis71g_build_model_names;
            boolean gravis71g_R17 = false;
            for (String b : gravis71g_build_model_names ) {
                    if (b.equals(Build.MODEL)) {
                            gravis71g_R17 = true;
                            break;
                    }
            }
			if (gravis71g_R17) {
				final String path = "/data/misc/wifi/gps_uuid";
				try {
					File uuid_file = new File(path);
					// Only the first line of the file is used, and colons are removed from it.
					imei = new BufferedReader(new FileReader(uuid_file)).readLine();
					imei = imei.replaceAll(":", "");
				} catch (IOException e1) {
					e1.printStackTrace();
					imei = null;
				}
			}
			else
			{
				// locked_to chooses the source: "imei" falls back to the Android ID, "sdid" uses
				// SD card CIDs with derived ids, "cid" uses the CIDs only, and any other value
				// tries IMEI, then SD ids, then the Android ID.
				if ("imei".equalsIgnoreCase(iddest)) {
					imei = getImei(igoActivity);
					if (null == imei) {
						imei = getAndroidId(igoActivity);
					}
				} else if ("sdid".equalsIgnoreCase(iddest)) {
					imei = getSDID(true);
				} else if ("cid".equalsIgnoreCase(iddest)) {
					imei = getSDID(false);
				} else {
					imei = getImei(igoActivity);
					if (null == imei) {
						imei = getSDID(true);
					}
					if (null == imei) {
						imei = getAndroidId(igoActivity);
					}
				}
			}
			// The debug id is used only when every real source returned null.
			String debug_imei = Config.getString("debug", "imei", Config.def_imei);
			if (null != debug_imei && null == imei) {
				Application.D3(logname, "debug imei: " + debug_imei);
				imei = debug_imei;
			}
			if (imei == null) {
				Application.anApplication.alert(R.string.imei_error);
				Application.D2(logname, "Not starting engine: neither IMEI nor AndroidId nor SD card id is available");
				ServerRunner.stopServer();
				Application.exit(true);
				return;
			}
			Application.D5(logname, "Device ID: " + imei);
			NNG.SetDeviceId(imei);
			Application.saveCurrentLocale();
			// The pixel buffer must exist before the engine starts; do_stopengine and
			// do_suspendengine release it.
			setBuffer888(true);
			DataInstaller.checkFactoryReset(igoActivity);
			Application.D5(logname, "current.status = " + EngineStatusName(current.status));
			{
				final long before = SystemClock.elapsedRealtime();
				final boolean started = NNG.StartEngine();
				final long after = SystemClock.elapsedRealtime();
				Application.D4(logname, "NNG.StartEngine " + 
						(started ? "OK" : "problem") + ". Elapsed time: " + (after - before));
			}
			/**
			 *  after a successful start the engine is either changing state or running
			 */
			synchronized(this) {
				Application.D5(logname, "mCurrent.status = " + EngineStatusName(mCurrent.status));
				// mCurrent reflects the callbacks received during StartEngine. If it is, for
				// example, still CREATED, the start failed.
				if (!mCurrent.isChanging() && !mCurrent.isRunning()) {
					Application.D2(logname, "Engine start failed.");
					ServerRunner.stopServer();
					Application.exit(true);
					return;
				}
			}
		}

		/**
		 * Clearing the intro flag keeps prechecked_androidgo false until the next engine reports
		 * its intro as ended.
		 */
		private void do_stopengine()
		{
			setBuffer888(false);
			NNG.StopEngine();
			NNG.SetIntroEnded(false);
			Application.D4(logname, "NNG.StopEngine done");
		}
		
		/**
		 * The buffer released by do_suspendengine is allocated again before resuming. resumed_at
		 * delays GPS_LOST reports for 30 s.
		 */
		private void do_resumeengine(long now)
		{
			setBuffer888(true);
			Application.D5(logname, "NNG.Resume prepare");
			NNG.Resume();
			Application.D5(logname, "NNG.Resume done");
			resumed_at = now;
		}

		/**
		 * Releases the pixel buffer while suspended and logs the free memory that results.
		 */
		private void do_suspendengine()
		{
			setBuffer888(false);
			NNG.Suspend();
			int free = Application.freeMemory();
			Application.D4(logname, "NNG.Suspend done: freeMemory = " + (free >> 10) + " KB");
		}

		/**
		 * updateStatus has already set mCurrent.gpsStatus to this wanted value. GPS_ENABLED is
		 * turned into CONNECTED on both sides under the lock, because this method runs outside it.
		 */
		private void do_gpsstatus(Wanted wanted)
		{
			switch( wanted.gpsStatus ) {
			case GPS_CONNECTED:
				Application.D5(logname, "NNG.GpsConnect(true)");
				NNG.GpsConnect(true);
				break;
			case GPS_DISCONNECTED:
				Application.D5(logname, "NNG.GpsConnect(false)");
				NNG.GpsConnect(false);
				break;
			case GPS_LOST:
				Application.D5(logname, "NNG.GpsLost");
				NNG.GpsLost();
				break;
			case GPS_DENIED:
				Application.D5(logname, "NNG.GpsDenied");
				NNG.GpsDenied();
				break;
			case GPS_ENABLED:
				synchronized(this)
				{
					mWanted.gpsStatus = GPS_CONNECTED;
					mCurrent.gpsStatus = GPS_CONNECTED;
				}
				Application.D5(logname, "NNG.GpsEnabled");
				NNG.GpsEnabled();
				break;
			}
		}
		
		/**
		 * Both listeners follow the same combined flag. The timestamp feeds the 1000 ms throttle
		 * in checkStatus.
		 */
		private void do_setlocationlistener(IgoActivity activity, Wanted wanted_clone)
		{
			LocationListenerImpl.setLocationListener(activity, wanted_clone.combined_gpslistener);
			NmeaListenerImpl.setNmeaListener(activity, wanted_clone.combined_gpslistener);
			setLocationListener_processed_at = SystemClock.elapsedRealtime();
		}
		
		/**
		 * Does not mark the position as processed, so it is still delivered after the engine has
		 * been told GPS is connected.
		 */
		private void do_assume_gps_connected(Wanted wanted) {
			Application.D5(logname, "GPS now assumed connected");
			/***
			 * a position arrived while the engine is not yet aware
			 * that GPS is present.
			 */
			no_locchanged_yet = false;
			
			/***
			 * a GPS position counts as valid for the expiration timer
			 */
			if (!wanted.network_provider) {
				locChanged_valid_processed_at = wanted.loc_requested_at;
			}
		}
		
		/**
		 * A network position is marked processed in every case but reaches the engine only when
		 * the engine reports the device is not on the road and no GPS fix is fresher than
		 * network_timeout. For example, with a 10000 ms timeout and a GPS fix 4000 ms old, it is
		 * dropped. Accepted positions have their speed set to 0 and do not refresh
		 * locChanged_valid_processed_at.
		 */
		private void do_locchanged_network(Wanted wanted, long now) {
			if (isOnTheRoad(now)) {
				Application.D5(logname, "Network position not used for navigation");
			} else {
				if (first_position_processed 
						&& locChanged_valid_processed_at + Config.network_timeout > now )
				{
					Application.D5(logname,
							"Dropping network position as we have fresh GPS signal");
				}
				else 
				{
					wanted.loc.setSpeed(0);
					NNG.onLocationChanged(wanted.loc);
					Application.D3(logname, "network position processed. It will not affect our expiration timer.");
					Application.D3(logname, String.format(
							"proc time: %d, now: %d., delta: %d. First pos processed: %b",
							locChanged_valid_processed_at + Config.network_timeout, now, 
							locChanged_valid_processed_at + Config.network_timeout - now, 
							first_position_processed));
					first_position_processed = true;
				}
			}
			locChanged_processed_at = wanted.loc_requested_at;
		}
		
		/**
		 * Handles whichever of location and NMEA is pending, possibly both in one call. Each one
		 * refreshes the GPS validity time used by the lost timeout and by the network filter.
		 */
		private void do_locchanged_gps(Wanted wanted) {
			if (wanted.loc_requested_at != locChanged_processed_at) {
				locChanged_processed_at = wanted.loc_requested_at;
				locChanged_valid_processed_at = wanted.loc_requested_at;
				NNG.onLocationChanged(wanted.loc);
			}
			if (wanted.nmea_requested_at != nmeaReceived_processed_at) {
				nmeaReceived_processed_at = wanted.nmea_requested_at;
				locChanged_valid_processed_at = wanted.nmea_requested_at;
				NNG.onNmeaReceived(wanted.nmea);
			}
			first_position_processed = true;
		}

		/**
		 * The check repeats the one in checkStatus against the snapshot value, so a duplicate call
		 * does nothing.
		 */
		private void do_satschanged_gps(Wanted wanted) {
			if (wanted.sats_requested_at != satsChanged_processed_at) {
				satsChanged_processed_at = wanted.sats_requested_at;
				// satellites changed
				NNG.onSatellitesChanged();
			}
		}

		/**
		 * Last orientation handled for the current engine; -1 means none. EngineStatus resets it
		 * when the engine is created, restarted, stopped or destroyed.
		 */
		private int orientation_current = -1;
		
		private void do_orientationchanged(Wanted wanted, IMapView mapView)
		{	
			Application.D5(logname,
					"do_orientationchanged" +
					": " + orientation_current + " -> " + wanted.orientation);
			// The orientation is recorded even when the intro has not ended and the engine call is
			// skipped, so checkStatus stops selecting this action either way.
			if (orientation_current != wanted.orientation
					&& NNG.IsIntroEnded()) {
				NNG.OrientationChanged(wanted.orientation);
				Application.D5( logname, "NNG.OrientationChanged completed");
			}
			orientation_current = wanted.orientation;
		}

		private void do_timechange()
		{
			NNG.SendTimeChangedEvent();
		}
		
		/**
		 * Reports the free memory to the engine and restarts the watcher period. Adding 0.00 makes
		 * the gain a double, so for example 2048 bytes freed shows as 2.0 KB.
		 */
		private void do_garbagecollect(long now)
		{
			int before = Application.freeMemory();
			Application.D5(logname, "Free memory = " + (before >> 10) + " KB");
			NNG.SetJavaFreeMemory(before);
            
			int after = Application.freeMemory();
			Application.D5(logname, "After freeing = " + (after >> 10)
					+ " KB  (Gain: " + (0.00 +after-before)/1024 + " KB)");
			
			memorywatcher_last = now;
		}
		
		/**
		 * Always called with this monitor held. It first signals sleepEvent for waitForWait, then
		 * skips the wait if a notification arrived while the thread was busy. Otherwise it waits
		 * max_timeout_foreground, or in sleep_well mode memorywatcher_timeout_background, or
		 * indefinitely if that is not positive. An interrupt sets interrupted, and
		 * checkAbnormalStatus then asks for the engine to stop.
		 */
		private void do_sleep() {
			synchronized (sleepEvent) {
				sleepEvent[0] = true;
				sleepEvent.notifyAll();
			}
			if (notified) {
				notified = false;
				return;
			}
			boolean waitInfinitely = false;
			try {
				if (!sleep_well) {
					wait(max_timeout_foreground);
				} 
				else {
					if (Application.NNG_FullyLoaded) {
						waitInfinitely = true;
						// The engine is told about an open-ended wait only when it is fully
						// loaded; the finally block always clears this again.
						NNG.setWaitInfinitely(true);
					}
					/**
					 * long, maybe infinite wait
					 */
					if (Config.memorywatcher_timeout_background > 0) {
						wait( Config.memorywatcher_timeout_background ); 
					}
					else
					{
						wait();
					}
				}
			} catch (InterruptedException e) {
				interrupted = true;
			} finally {
				if (waitInfinitely) {
					NNG.setWaitInfinitely(false);
				}
				notified = false;
				// Counts waits that actually took place, so checkSleep polls the GPS enabled state
				// once per wait.
				sleepIndex++;
			}
		}

		/**
		 * Index of the sleep during which the GPS enabled state was last polled.
		 */
		int sleepTestIndex_poll_gps_enabled = 0;
		int sleepIndex = 0;

		/**
		 * Fills fixed NNG.intParams slots from config and activity sizes. The startengine_timeout
		 * default of 120000 matches the hang timeout in checkStatus. It is skipped when no
		 * activity exists.
		 */
		private void setStartEngineIntParams(IgoActivity activity) {
			NNG.intParams[2] = Config.getInt("debug", "startengine_timeout", 120000);
			NNG.intParams[1] = Config.getInt("debug", "cache_size", 20000000);
			NNG.intParams[4] = activity.mSize_x;
			NNG.intParams[5] = activity.mSize_y;
			NNG.intParams[6] = activity.mSize_x2;
			NNG.intParams[7] = activity.mSize_y2;
		}
		
		/**
		 * Does nothing when the buffer is already in the requested state. Otherwise it allocates
		 * getMaxPixelCount() ints, or drops the reference, and hands the result (array or null) to
		 * the engine.
		 */
		private void setBuffer888(boolean to) {
			if (to) {
				if (Application.bufferB_ARGB8888 == null) {
					Application.D5(logname, "setting buffer888");
					Application.bufferB_ARGB8888 = new int[Application.getMaxPixelCount()];
					NNG.setBuffer888(Application.bufferB_ARGB8888);
				}
			}
			else {
				if (Application.bufferB_ARGB8888 != null) {
					Application.D5(logname, "setting buffer888 to null");
					Application.bufferB_ARGB8888 = null;
					NNG.setBuffer888(Application.bufferB_ARGB8888);
				}
			}
		}

		/**
		 * The caller must hold this monitor, since notify() requires it. Every caller in this file
		 * is synchronized or wraps the call in a synchronized block. The flag covers a thread that
		 * is not waiting yet.
		 */
		private void notifyStatusThread() {
			notified = true;
			notify();
		}

		/**
		 * True answers take precedence over cached false ones. For example, true cached at 1000 ms
		 * and now 4000 ms returns true without asking the engine; at 6500 ms the engine is queried
		 * again.
		 */
		private boolean isOnTheRoad(long now) {
			final String msg = "ontheroad";
			boolean answer;
			if (ontheroad_was_true_at + 5000 > now) {
				answer = true;
				Application.D5(logname, msg+" cached true");
			} else {
				if (ontheroad_was_false_at + 5000 > now) {
					answer = false;
					Application.D5(logname, msg+" cached false");
				} 
				else {
					answer = NNG.isOnTheRoad();
					if (answer) {
						ontheroad_was_true_at = now;
					} else {
						ontheroad_was_false_at = now;
					}
				}
			}
			return answer;
		}
		
		// set when the status thread goes to sleep; waitForWait() waits for it
		private final boolean[] sleepEvent = { false };

		/**
		 * Clears the flag, wakes the status thread so that it passes do_sleep() once more even if it
		 * is already asleep, and waits until it next enters do_sleep(). The thread's lock is taken
		 * outside sleepEvent's, as do_sleep() takes the two in the other order. A positive timeout
		 * bounds the wait to one wait of that length. An interrupt returns at once.
		 */
		public void waitForWait(long timeout) {
			synchronized (sleepEvent) {
				sleepEvent[0] = false;
			}
			synchronized (this) {
				// notifyStatusThread is called here, with the thread's monitor held, so a thread
				// already waiting wakes up, and one that is not yet waiting skips its next wait.
				notifyStatusThread();
			}
			synchronized (sleepEvent) {
				// The loop guards against spurious wake-ups only when the wait is untimed.
				while ( !sleepEvent[0] ) {
					Application.D5(logname, "waitForWait begin" );
					try {
						if (timeout > 0) {
							sleepEvent.wait(timeout);
							break;
						}
						else {
							sleepEvent.wait();
						}
					} catch (InterruptedException e) {
						return;
					}
				}
			}
			Application.D5(logname, "waitForWait end" );
		}
		
		/**
		 * The runnable is queued only if its index matches the current engine. The thread is woken
		 * even when the runnable is dropped.
		 */
		public synchronized void callNNG(Runnable callnng_runnable, int index) {
			if (index == engineIndex) {
				wantCallNNG.add(callnng_runnable);
			} else {
				Application.D3(logname, "callNNG: dropped rotten callback " + index + " vs. " + engineIndex);
			}
			notifyStatusThread();
		}
		
		public synchronized void want(int engine_status_wanted) {
			final String msg = "wantedStatus";
			// A suspend request never replaces a wanted STOPPED or DESTROYED. Without this,
			// checkStatus would map a wanted LOST_FOCUS on a stopped engine to DO_STARTENGINE.
			if (engine_status_wanted == NNG_ENGINE_LOST_FOCUS) {
				switch (mWanted.status) {
				case NNG_ENGINE_STOPPED:
				case NNG_ENGINE_DESTROYED:
					Application.D5(logname, "wantedStatus: ignoring request for " + 
							EngineStatusName(engine_status_wanted));
					engine_status_wanted = mWanted.status;
					break;
				default: 
					break;
				}
			}
			Application.D5(logname, msg + ": " + 
					EngineStatusName(mWanted.status) + " -> "+
					EngineStatusName(engine_status_wanted));
			mWanted.status = engine_status_wanted;
			notifyStatusThread();
		}

		/**
		 * Only the latest location is kept; an unprocessed earlier one is overwritten, and the new
		 * timestamp marks it as pending.
		 */
		public synchronized void onLocationChanged(Location loc) {
			mWanted.loc_requested_at = SystemClock.elapsedRealtime();
			mWanted.loc = loc;
			notifyStatusThread();
		}

		public synchronized void onSatellitesChanged() {
			mWanted.sats_requested_at = SystemClock.elapsedRealtime();
			notifyStatusThread();
		}
		
		public synchronized void onNmeaReceived(String nmea) {
			mWanted.nmea_requested_at = SystemClock.elapsedRealtime();
			mWanted.nmea = nmea;
			notifyStatusThread();
		}

		public synchronized void wantGpsStatus(int gpsStatus) {
			mWanted.gpsStatus = gpsStatus;
			notifyStatusThread();
		}
		
		/**
		 * Enabling while GPS is denied does not change ui_gpsListener. Instead, current is forced
		 * to CONNECTED and wanted to DENIED, so the next cycle's DO_GPSSTATUS calls NNG.GpsDenied.
		 */
		synchronized void uiWantGpsListener(boolean answer) {
			final String msg="uiWantGpsListener(" + answer + ")";
			Application.D5(logname, msg);
			if (answer && LocationListenerImpl.isGpsDenied()) {
				mCurrent.gpsStatus = GPS_CONNECTED;
				mWanted.gpsStatus = GPS_DENIED;
			}
			else 
			{
				mWanted.ui_gpsListener = answer;
			}
			notifyStatusThread();
		}
	
		public synchronized void onLowMemory() {
			mWanted.lowMemory = true;
			notifyStatusThread();
		}
		
		public synchronized void wantOrientation(int orientation) {
			mWanted.orientation = orientation;
			notifyStatusThread();
		}
		
		/**
		 * Engine callback that records the real status under the lock, then updates the listener
		 * wish, the change timer, hooks, orientation locking, services and the engine index, and
		 * finally wakes the thread.
		 */
		public synchronized void EngineStatus(int engineStatus) {
			final int mCurrentEngineStatus = mCurrent.status; 
			final boolean changing_was = mCurrent.isChanging();
			// focus changes are ignored while the engine is starting or stopping
			switch (engineStatus) {
			case NNG_ENGINE_LOST_FOCUS:
			case NNG_ENGINE_SETTING_FOCUS:
			case NNG_ENGINE_SET_FOCUS:
			case NNG_ENGINE_LOSING_FOCUS:
				switch( mCurrentEngineStatus ) {
				case NNG_ENGINE_JUSTENTERINGMAINLOOP:
				case NNG_ENGINE_STARTING:
				case NNG_ENGINE_RESTARTING:
				case NNG_ENGINE_STOPPING:
				case NNG_ENGINE_JUSTLEAVINGMAINLOOP:
					Application.D4(logname, "EngineStatus" +
							": " + EngineStatusName(mCurrentEngineStatus) +
							" -> " + EngineStatusName(engineStatus) +
							" suppressed");
					notifyStatusThread();
					return;
				}
				break;
			}
			Application.D4(logname, "EngineStatus" 
					+ ": " + EngineStatusName(mCurrentEngineStatus) 
					+ " -> " + EngineStatusName(engineStatus));
			
			mCurrent.status = engineStatus;
			// the gps listener is wanted only while the engine is running or changing state
			mWanted.gpsListener = mCurrent.isRunning() || mCurrent.isChanging();   
			// Set only on entering a changing state, so the timeout in checkStatus covers the
			// whole transition. For example, moving from STARTING to JUSTENTERINGMAINLOOP keeps
			// the original start time.
			if (mCurrent.isChanging() && !changing_was) 
				status_changing_started_at = SystemClock.elapsedRealtime();
			// null while no activity is shown, e.g. after a start in the background
			IgoActivity igoActivity = Application.getIgoActivity();
			switch( engineStatus ) {
			case NNG_ENGINE_STARTED:
				// The denied state is refreshed before postStartEngineHooks run and before the
				// activity's orientation, locked on RESTARTING, is released.
				update_denied();
								
				Application.D3(logname, "Starting postStartEngineHooks...");
				for(Runnable r : postStartEngineHooks)
					r.run();
				if (igoActivity != null)
					igoActivity.releaseFixedOrientation();

				break;

			case NNG_ENGINE_CREATED:
			case NNG_ENGINE_RESTARTING:
			case NNG_ENGINE_STOPPED:
			case NNG_ENGINE_DESTROYED:
				resetGpsStatusVariables();
				// the next engine started in this process is told the orientation again
				orientation_current = -1;

				break;
			}
			switch( engineStatus ) {
			case NNG_ENGINE_RESTARTING:
				// The activity's orientation stays locked until STARTED releases it, and
				// orientation_current is reset so the new engine is told the orientation.
				if (igoActivity != null)
					igoActivity.lockCurrentOrientation();
				orientation_current = -1;
				break;
			}
			switch( engineStatus ) {
			case NNG_ENGINE_CREATED:
			case NNG_ENGINE_JUSTLEAVINGMAINLOOP:
			case NNG_ENGINE_STOPPING:
			case NNG_ENGINE_STOPPED:
			case NNG_ENGINE_DESTROYED:
				Application.dropServices(true);
				break;
			}
			switch( engineStatus ) {
			case NNG_ENGINE_RESTARTING:
				// callbacks queued for the previous engine instance are dropped
				engineIndex++;
				Application.D5(logname, "#wantCallNNG = " + wantCallNNG.size());
				wantCallNNG.clear();
				break;
			}
			notifyStatusThread();
		}

		public synchronized void requestTimeChange() {
			mWanted.timeChange = true;
			notifyStatusThread();
		}

		public synchronized void setGpsListener(boolean want) {
			mWanted.gpsListener = want;
			notifyStatusThread();
		}

		/**
		 * Used for logging; a code missing from the table yields a placeholder text.
		 */
		public static String EngineStatusName(int engine_status) {
			String name;
			switch (engine_status) {
			case NNG_ENGINE_CREATED:
				name = "NNG_ENGINE_CREATED";
				break;
			case NNG_ENGINE_STARTING:
				name = "NNG_ENGINE_STARTING";
				break;
			case NNG_ENGINE_RESTARTING:
				name = "NNG_ENGINE_RESTARTING";
				break;
			case NNG_ENGINE_LOST_FOCUS:
				name = "NNG_ENGINE_LOST_FOCUS";
				break;
			case NNG_ENGINE_SETTING_FOCUS:
				name = "NNG_ENGINE_SETTING_FOCUS";
				break;
			case NNG_ENGINE_SET_FOCUS:
				name = "NNG_ENGINE_SET_FOCUS";
				break;
			case NNG_ENGINE_LOSING_FOCUS:
				name = "NNG_ENGINE_LOSING_FOCUS";
				break;
			case NNG_ENGINE_JUSTENTERINGMAINLOOP:
				name = "NNG_ENGINE_JUSTENTERINGMAINLOOP";
				break;
			case NNG_ENGINE_ALMOST_STARTED:
				name = "NNG_ENGINE_ALMOST_STARTED";
				break;
			case NNG_ENGINE_STARTED:
				name = "NNG_ENGINE_STARTED";
				break;
			case NNG_ENGINE_JUSTLEAVINGMAINLOOP:
				name = "NNG_ENGINE_JUSTLEAVINGMAINLOOP";
				break;
			case NNG_ENGINE_STOPPING:
				name = "NNG_ENGINE_STOPPING";
				break;
			case NNG_ENGINE_STOPPED:
				name = "NNG_ENGINE_STOPPED";
				break;
			case NNG_ENGINE_DESTROYED:
				name = "NNG_ENGINE_DESTROYED";
				break;
			default:
				name = "<update this table>";
			}
			return name;
		}
		
	}

	public static String EngineStatusName(int engine_status) {
		return StatusThread.EngineStatusName(engine_status);
	}
	
	/**
	 * A configured debug id is returned directly. Otherwise TelephonyManager is asked up to
	 * getdeviceid_trycount times (default 5) with 1 s pauses, through getDeviceIdGemini(0) when
	 * that option is set and the method exists. An interrupt ends the retries. An id that starts
	 * with seven zeros is treated as missing.
	 */
	private static String getImei(IgoActivity activity) {
		String result = null;
		result = Config.getString("debug", "imei", Config.def_imei);
		if (result == null) {
			TelephonyManager tm = (TelephonyManager) Application.anApplication.getSystemService(Context.TELEPHONY_SERVICE);
                   String deviceId = null;
                   int trycount = Config.getInt("android", "getdeviceid_trycount", 5);
                   Method getDeviceIdGemini = null;
                   if (Config.getdeviceid_gemini) {
                           try {
                                   Class telcls = tm.getClass();
                                   getDeviceIdGemini = telcls.getMethod("getDeviceIdGemini", new Class[] {int.class});
                           }
                           catch (NoSuchMethodException x) {
                                   Application.D1(logname, "no getDeviceIdGemini method", x);
                           }
                   }
                   // Ensures the querying toast is shown at most once per call, and only when an
                   // activity exists.
                   int toast_shown = 0;
                   for(int i = 0;  i < trycount; i++) {
                           if (null != getDeviceIdGemini) {
                                   try {
                                           deviceId = (String) getDeviceIdGemini.invoke(tm, new Object[] { 0 });
                                           Application.D5(logname, "getDeviceIdGemini(0) = " + ((null == deviceId) ? "null" : deviceId));
                                   }
                                   catch (Exception x) {
                                           Application.D1(logname, "getDeviceIdGemini() invoke exception", x);
                                   }
                           }
                           else {
                                   deviceId = tm.getDeviceId();
                                   Application.D5(logname, "getDeviceId() = " + ((null == deviceId) ? "null" : deviceId));
                           }
                           if (deviceId == null) {
                                   Application.D2(logname, "do_startengine: Retrying getDeviceId");
                                   // tell the user once that the device id is being queried
                                   if (toast_shown == 0 && activity != null) {
                                           toast_shown = 1;
                                           activity.runOnUiThread( new Runnable() {
                                                   public void run() {
                                                           Toast.makeText(activity, R.string.querying_device_id, Toast.LENGTH_LONG).show();
                                                   }
                                           });
                                   }
                                   try {
                                           Thread.sleep(1000);
                                   } catch (InterruptedException e) {
                                           break;
                                   }
                           } else {
                                   result = deviceId;
                                   break;
                           }
                   }
                   String debug_imei = Config.getString("debug", "imei", Config.def_imei);
                   if (null == result && null != debug_imei) {
                           Application.D3(logname, "debug imei: " + debug_imei);
                           result = debug_imei;
                   } else {
                           if (null != result && result.startsWith("0000000"))
                                   result = null;
                   }
			
		}
		Application.D5(logname, "imei:" + (null == result ? "null" : result));
		return result;
	}

	/**
	 * Joins the SD card CIDs with commas. With with_cid, each CID is followed by its derived id
	 * when one exists, so two CIDs give "cid1,id1,cid2,id2". No CIDs gives null instead of an
	 * empty string.
	 */
	private static String getSDID(boolean with_cid) {
		final String msg = "SD ID list:";
		Set<String> cids = Mount.getCIDs(true);
		StringBuilder builder = new StringBuilder();
		boolean first = true;
		for(String cid : cids ) {
			if (first) {
				first = false;
			} else {
				builder.append(",");
			}
			builder.append(cid);
			if (with_cid) {
				String sdid = CID2SDId(cid);
				if (null != sdid) {
					builder.append(",");
					builder.append(sdid);
				}
			}
		}
		String sdid = builder.toString();
		Application.D5(logname, msg+(sdid.length() == 0 ? "null" : sdid));
		return (sdid.length() == 0 ? null : sdid);
	}
	
	/**
	 * Takes the first 2 characters and characters 18 to 25, giving 10 characters. Input shorter
	 * than 26 characters, or null, gives null.
	 */
	private static String CID2SDId(String cid)
	{
		String sdid;
		if (cid != null && cid.length() >= 26)
		{
			sdid = cid.substring(0, 2) + cid.substring(18, 26);
		}
		else 
			sdid = null;
		return sdid;
	}

	/**
	 * Reads the Android ID from the activity's content resolver; it is null when unset or equal to
	 * NOT_UNIQUE_22_AID.
	 */
	private static String getAndroidId(IgoActivity activity) {
		final String msg = "androidId";
		String androidId = Settings.Secure.getString(activity.getContentResolver(),
                				            Settings.Secure.ANDROID_ID);
		// this value is shared by many devices, so it is not a usable id
		if (androidId != null)
		{
			if (NOT_UNIQUE_22_AID.equals(androidId.toUpperCase()))
			{
				androidId = null;
			}
		}
		Application.D5(logname, msg+":" + (null == androidId ? "null" : androidId));
		return androidId;
	}
	
	public static void callNNG(Runnable callnng_runnable, int engine_index) {
		getStatusThread().callNNG(callnng_runnable, engine_index);
	}

	public static int getEngineIndex() {
		return engineIndex;
	}
	
	/**
	 * Start and resume both ask for STARTED. checkStatus picks DO_STARTENGINE or DO_RESUMEENGINE
	 * from the current state.
	 */
	public static void startServer() {
		getStatusThread().want(NNG_ENGINE_STARTED);
	}
	
	public static void stopServer() {
		getStatusThread().want(NNG_ENGINE_STOPPED);
	}
	
	/**
	 * Ignored by want() when a stop or destroy is already wanted.
	 */
	public static void suspendServer() {
		getStatusThread().want(NNG_ENGINE_LOST_FOCUS);
	}
	
	public static void resumeServer() {
		getStatusThread().want(NNG_ENGINE_STARTED);
	}
	
	public static void onLocationChanged(Location location) {
		getStatusThread().onLocationChanged(location);
	}

	public static void onSatellitesChanged() {
		getStatusThread().onSatellitesChanged();
	}

	public static void onNmeaReceived(String nmeaMessage) {
		getStatusThread().onNmeaReceived(nmeaMessage);
	}

	public static void wantGpsStatus(int gpsStatus) {
		Application.D5(logname,
				"wantGpsStatus(" + gpsStatusText(gpsStatus) + ") called");
		getStatusThread().wantGpsStatus(gpsStatus);
	}

	private static String gpsStatusText(int gpsStatus) {
		String text;
		switch (gpsStatus) {
		case GPS_CONNECTED:
			text = "GPS_CONNECTED";
			break;
		case GPS_DISCONNECTED:
			text = "GPS_DISCONNECTED";
			break;
		case GPS_LOST:
			text = "GPS_LOST";
			break;
		case GPS_DENIED:
			text = "GPS_DENIED";
			break;
		case GPS_ENABLED:
			text = "GPS_ENABLED";
			break;
		default:
			text = "" + gpsStatus;
		}
		return text;
	}

	public static void uiWantGpsListener(boolean answer) {
		Application.D5(logname, "uiWantGpsListener: "+answer);
		getStatusThread().uiWantGpsListener(answer);
	}
	
	public static void onLowMemory() {
		getStatusThread().onLowMemory();
	}
	
	public static void OrientationChanged(int orientation) {
		getStatusThread().wantOrientation(orientation);
	}
	
	/**
	 * Reads the volatile field without the monitor. It creates the status thread if none exists.
	 */
	public static int GetOrientation() {
		return getStatusThread().mWanted.orientation;
	}
	
	/**
	 * Takes the thread's monitor because notify() requires it.
	 */
	public static void notifyStatusThread() {
		StatusThread statusThread = getStatusThread();
		synchronized (statusThread) {
			statusThread.notifyStatusThread();
		}
	}
	
	/**
	 * Key events go straight to the engine on the caller's thread, not through the status thread.
	 * The thread is then woken so its next cycle does not wait out its timeout.
	 */
	public static void Key(int keyCode, boolean down) {
		if (Application.NNG_FullyLoaded) {
			if (down) {
				NNG.KeyDown(keyCode);
			} else {
				NNG.KeyUp(keyCode);
			}
			notifyStatusThread();
		}
	}
	
	/**
	 * Each constant carries the action code passed unchanged to NNG.SendTouch.
	 */
	public enum TouchAction {
			ACTION_DOWN(4),
			ACTION_MOVE(3),
			ACTION_UP(5),
			ACTION_CANCEL(9);
			
			public final int actionCode;
			TouchAction(int actionCode_) {
				actionCode = actionCode_;
			}
	}
	
	public static void SendTouch(int pointerId, TouchAction action, int x, int y, long clicked_at) {
		if (Application.NNG_FullyLoaded) {
			NNG.SendTouch(pointerId, action.actionCode, x, y, clicked_at);
		}
	}

	public static void waitForWait(long timeout) {
		StatusThread statusThread = getStatusThread();
		statusThread.waitForWait(timeout);
	}
	
	public static void EngineStatus(int engineStatus) {
		getStatusThread().EngineStatus(engineStatus);
	}

	/**
	 * Run in list order inside EngineStatus, with the status thread's monitor held, every time the
	 * engine reports STARTED.
	 */
	public static final List<Runnable> postStartEngineHooks = new ArrayList<Runnable>();
	
	public static void requestTimeChange() {
		getStatusThread().requestTimeChange();
	}
	
	public static volatile boolean background_navigation = false;
	
	/**
	 * Runs on its own thread. It reloads config before and after waiting for media scanning, and
	 * starts the engine only if an SD card is found. It then waits up to 30000 ms for the status
	 * thread's next sleep, and suspends again when a resume happens with no activity shown.
	 */
	public static void startServerAfterMediaScan(final boolean resume) {
		Thread thread = new Thread("ServerRunner.startServerAfterMediaScan") {
			@Override
			public void run() {
				Config.reload(6);
				Application.waitMediaScanning();
				Config.reload(7);
				if (Application.checkForSDCard(false)) {
					startServer();
					waitForWait(30000);
					if (resume && Application.getIgoActivity() == null) {
						// no ui -> we are still running in background
						Application.D4(logname, "We are still in background: calling suspendServer" );
						suspendServer();
					}
				}
			}
		};
		thread.start();	
	}

	public static void setGpsListener(boolean want) {
		getStatusThread().setGpsListener(want);
	}
	
	/**
	 * Comma-joins the IMEI, Android ID and SD ids, skipping any that are null. Unlike the helpers,
	 * it returns an empty string rather than null when none is found.
	 */
	public static String getDeviceIDs() {
		StringBuilder builder
			= new StringBuilder();
		String sep = "";
		IgoActivity activity = Application.getIgoActivity();
		String imei = getImei(activity);
		if (imei != null) {
			builder.append(imei);
			sep = ",";
		}
		String anid = getAndroidId(activity);
		if (anid != null) {
			builder.append(sep+anid);
			sep = ",";
		}
		String sdid = getSDID(true);
		if (sdid != null) {
			builder.append(sep+sdid);
		}
		String text = builder.toString();
		Application.D2(logname, "Device ids: " + (text.length() == 0 ? "null" : text));
		return text;
	}
}
