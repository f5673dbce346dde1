package com.cyvotor.igo.javaclient;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Starts and binds, or unbinds and stops, the main service for an activity.
 */
public class ServiceRunner {
	private static final String logname = "ServiceRunner";
	private final IgoActivity mActivity;
	private boolean mBound = false;

	private final ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			Application.D4(logname, "onServiceConnected");
		}

		public void onServiceDisconnected(ComponentName name) {
			Application.D4(logname, "onServiceDisconnected");
		}
	};

	public ServiceRunner(IgoActivity activity) {
		mActivity = activity;
	}

	/**
	 * @param start also start the service, so it runs on when unbound
	 */
	public synchronized void bindMainService(boolean start) {
		Context context = mActivity.getApplicationContext();
		Intent intent = new Intent(context, MainService.class);
		if (start)
			context.startService(intent);
		if (!mBound)
			mBound = context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		Application.D4(logname, "bindMainService: bound = " + mBound);
	}

	/**
	 * @param stop also stop the service
	 */
	public synchronized void unbindMainService(boolean stop) {
		Context context = mActivity.getApplicationContext();
		if (mBound) {
			context.unbindService(mConnection);
			mBound = false;
		}
		if (stop)
			context.stopService(new Intent(context, MainService.class));
		Application.D4(logname, "unbindMainService");
	}
}
