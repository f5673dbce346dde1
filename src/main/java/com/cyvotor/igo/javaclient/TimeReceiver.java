package com.cyvotor.igo.javaclient;

import android.content.Context;
import android.content.Intent;

import com.cyvotor.igo.javaclient.receiver.ReceiverBase;

/**
 * Asks the server to tell the engine when the system time or the time zone changes.
 */
public class TimeReceiver extends ReceiverBase {
	/**
	 * A single instance of this class (use it as Singleton).
	 */
	public static final TimeReceiver instance = new TimeReceiver();
	private static final String logname = "TimeReceiver";

	private TimeReceiver() {
		super(Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED);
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
