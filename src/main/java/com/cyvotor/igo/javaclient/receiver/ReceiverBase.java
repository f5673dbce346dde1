/*
 * Registers this receiver on the application for the constructor's actions, and unregisters it. A
 * flag, read and changed only in synchronized methods, lets repeated calls of either method reach
 * the platform once per switch.
 */
package com.cyvotor.igo.javaclient.receiver;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import com.cyvotor.igo.javaclient.Application;

/**
 * A broadcast receiver for the given actions, registered on the application.
 */
public abstract class ReceiverBase extends BroadcastReceiver implements IReceiver {
	private final IntentFilter intentfilter = new IntentFilter();
	/**
	 * Without this flag, a second unregister would make unregisterReceiver throw for a receiver
	 * that is no longer registered.
	 */
	private boolean registered = false;

	protected ReceiverBase(String... actions) {
		for (String action : actions)
			intentfilter.addAction(action);
	}

	public synchronized void register() {
		if (!registered) {
			Application.D5(getClass().getSimpleName(), "register");
			Application.anApplication.registerReceiver(this, intentfilter);
			registered = true;
		}
	}

	public synchronized void unregister() {
		if (registered) {
			Application.D5(getClass().getSimpleName(), "unregister");
			Application.anApplication.unregisterReceiver(this);
			registered = false;
		}
	}
}
