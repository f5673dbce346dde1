/*
 * A minimal service: onStartCommand only logs and returns START_NOT_STICKY, so the system does not
 * restart it on its own after killing it. Binding returns a plain Binder, and
 * Application.dropServices stops it.
 */
package com.cyvotor.igo.javaclient;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Keeps the process alive while the engine runs.
 */
public class MainService extends Service {
	private static final String logname = "MainService";
	private final IBinder binder = new Binder();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Application.D4(logname, "onStartCommand");
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		Application.D4(logname, "onBind");
		return binder;
	}

	@Override
	public void onDestroy() {
		Application.D4(logname, "onDestroy");
		super.onDestroy();
	}
}
