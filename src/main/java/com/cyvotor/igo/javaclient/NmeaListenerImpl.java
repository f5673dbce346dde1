package com.cyvotor.igo.javaclient;

import android.location.GnssStatus;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Handler;
import android.os.Looper;

/**
 * NMEA sentences and GNSS satellite status, handed to the server on the main looper. The body
 * flag lets the callbacks through or drops them without touching the registration.
 */
public final class NmeaListenerImpl {
	private static final String logname = "NmeaListenerImpl";

	/**
	 * The listeners registered with the LocationManager, null when none are.
	 */
	private static OnNmeaMessageListener nmeaListener = null;
	private static GnssStatus.Callback gnssCallback = null;
	private static boolean registered = false;
	/**
	 * Read on the main looper by the callbacks.
	 */
	private static volatile boolean body = false;

	private static final class NmeaListener implements OnNmeaMessageListener {
		@Override
		public void onNmeaMessage(String message, long timestamp) {
			if (!body) {
				return;
			}
			Application.D5(logname, "onNmeaMessage " + timestamp + " " + message);
			ServerRunner.onNmeaReceived(message);
		}
	}

	private static final class GnssCallback extends GnssStatus.Callback {
		@Override
		public void onSatelliteStatusChanged(GnssStatus status) {
			if (!body) {
				return;
			}
			Application.D5(logname, "onSatelliteStatusChanged " + status.getSatelliteCount());
			ServerRunner.onSatellitesChanged();
		}
	}

	private static void removeListeners(LocationManager lm) {
		if (nmeaListener != null) {
			Application.D5(logname, "removeNmeaListener");
			lm.removeNmeaListener(nmeaListener);
			nmeaListener = null;
		}
		if (gnssCallback != null) {
			Application.D5(logname, "unregisterGnssStatusCallback");
			lm.unregisterGnssStatusCallback(gnssCallback);
			gnssCallback = null;
		}
		registered = false;
	}

	/**
	 * Adds (on) or removes (off) the NMEA and GNSS-status listeners. Adding first removes any
	 * listeners added before, and turns the body on.
	 */
	public static synchronized void setNmeaListener(IgoActivity activity, boolean on) {
		Application.D5(logname, "setNmeaListener " + on);
		LocationManager lm = LocationListenerImpl.getLocationManager(activity);
		if (lm == null) {
			Application.D2(logname, "setNmeaListener: no LocationManager");
			registered = false;
			return;
		}
		removeListeners(lm);
		if (!on) {
			return;
		}

		Handler handler = new Handler(Looper.getMainLooper());
		OnNmeaMessageListener nmea = new NmeaListener();
		GnssStatus.Callback gnss = new GnssCallback();
		try {
			if (!lm.addNmeaListener(nmea, handler)) {
				Application.D2(logname, "addNmeaListener refused");
				return;
			}
			nmeaListener = nmea;
			Application.D5(logname, "addNmeaListener");
			if (!lm.registerGnssStatusCallback(gnss, handler)) {
				Application.D2(logname, "registerGnssStatusCallback refused");
				removeListeners(lm);
				return;
			}
			gnssCallback = gnss;
			Application.D5(logname, "registerGnssStatusCallback");
		} catch (SecurityException e) {
			Application.D2(logname, "setNmeaListener failed", e);
			removeListeners(lm);
			return;
		}
		body = true;
		registered = true;
	}

	public static synchronized boolean isListening() {
		return registered && body;
	}

	/**
	 * Lets the callbacks through (true) or drops them (false); the registration stays as it is.
	 */
	public static void setNmeaListenerBody(boolean on) {
		Application.D5(logname, "setNmeaListenerBody " + on);
		body = on;
	}
}
