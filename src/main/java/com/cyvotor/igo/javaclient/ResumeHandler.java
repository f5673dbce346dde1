package com.cyvotor.igo.javaclient;

import android.os.Handler;
import android.os.Looper;

/**
 * Follows the activity's resume and pause: a pause suspends the engine only if the activity is
 * still paused a short while later (unless navigating in the background), and a resume resumes
 * the suspended engine at once. Nothing reaches the engine before it is loaded.
 */
public enum ResumeHandler {
	INSTANCE;

	private static final String logname = "ResumeHandler";
	/**
	 * How long a pause must last before the engine is suspended, in ms.
	 */
	static final int PAUSE_DELAY = 1000;

	public enum State {
		RESUMED, PAUSED, FULLY_PAUSED
	}

	private volatile State mState = State.FULLY_PAUSED;
	private IgoActivity mActivity = null;
	private boolean mNativeLoaded = false;
	private Handler mHandler = null;

	private final Runnable mTest = new Runnable() {
		public void run() {
			test();
		}
	};

	public synchronized void start(IgoActivity activity) {
		Application.D5(logname, "start");
		mActivity = activity;
		mState = State.PAUSED;
		mNativeLoaded = false;
		mHandler = new Handler(Looper.getMainLooper());
	}

	public synchronized void stop() {
		Application.D5(logname, "stop");
		if (mHandler != null)
			mHandler.removeCallbacks(mTest);
		mActivity = null;
	}

	public synchronized void nativeLoaded() {
		Application.D5(logname, "nativeLoaded");
		mNativeLoaded = true;
	}

	public synchronized void resumeCalled() {
		Application.D5(logname, "resumeCalled");
		final boolean suspended = mState == State.FULLY_PAUSED;
		mState = State.RESUMED;
		if (mHandler != null)
			mHandler.removeCallbacks(mTest);
		if (mNativeLoaded) {
			// the engine is started by the loader once the storage is ready; only a suspended one
			// is resumed here
			if (suspended)
				ServerRunner.resumeServer();
			if (mActivity != null)
				mActivity.resumeMapView();
		}
	}

	public synchronized void pauseCalled() {
		Application.D5(logname, "pauseCalled");
		if (mState == State.RESUMED)
			mState = State.PAUSED;
		retest(PAUSE_DELAY);
	}

	/**
	 * Checks again after the given time whether the activity is still paused.
	 */
	public synchronized void retest(int ms) {
		if (mHandler != null) {
			mHandler.removeCallbacks(mTest);
			mHandler.postDelayed(mTest, ms);
		}
	}

	private synchronized void test() {
		Application.D5(logname, "test: " + mState);
		if (!mNativeLoaded || mActivity == null)
			return;
		switch (mState) {
		case PAUSED:
			if (ServerRunner.background_navigation) {
				Application.D4(logname, "background navigation: the engine keeps running");
			} else {
				ServerRunner.suspendServer();
				mState = State.FULLY_PAUSED;
			}
			break;
		default:
			break;
		}
	}

	public State getState() {
		return mState;
	}
}
