package com.cyvotor.igo.javaclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cyvotor.igo.javaclient.receiver.IReceiver;

/**
 * Asks the server to tell the engine when the system time or the time zone changes.
 */
public class TimeReceiver extends BroadcastReceiver implements IReceiver {
	/**
	 * A single instance of this class (use it as Singleton).
	 */
	public static final TimeReceiver instance = new TimeReceiver();
	private static final String logname = "TimeReceiver";
	private static final IntentFilter intentfilter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
	static {
		intentfilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
	}
	/**
	 * Prevents registering twice and unregistering a receiver that is not registered, which
	 * Android rejects with IllegalArgumentException.
	 */
	private boolean registered = false;

	@Override
	public synchronized void register() {
		if (!registered) {
			Application.D5(logname, "register");
			Application.anApplication.registerReceiver(this, intentfilter);
			registered = true;
		}
	}

	@Override
	public synchronized void unregister() {
		if (registered) {
			Application.D5(logname, "unregister");
			Application.anApplication.unregisterReceiver(this);
			registered = false;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Application.D5(logname, intent.toString());
		String action = intent.getAction();
		if (Intent.ACTION_TIME_CHANGED.equals(action) || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
			ServerRunner.requestTimeChange();
		}
	}
}
