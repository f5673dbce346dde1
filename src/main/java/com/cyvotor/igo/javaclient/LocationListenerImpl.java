package com.cyvotor.igo.javaclient;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Location updates from the GPS (and, where there is one, the network) provider, handed to the
 * server on the main looper. The body flag lets the callbacks through or drops them without
 * touching the registration.
 */
public final class LocationListenerImpl {
	private static final String logname = "LocationListenerImpl";
	private static final long MIN_TIME_MS = 1000;
	private static final float MIN_DISTANCE_M = 0;

	/**
	 * The listener registered with the LocationManager, null when none is.
	 */
	private static LocationListener listener = null;
	private static boolean registered = false;
	/**
	 * Read on the main looper by the callbacks.
	 */
	private static volatile boolean body = false;

	private static final class Listener implements LocationListener {
		@Override
		public void onLocationChanged(Location location) {
			if (!body) {
				Application.D5(logname, "onLocationChanged dropped (body off)");
				return;
			}
			Application.D5(logname, "onLocationChanged " + location);
			ServerRunner.onLocationChanged(location);
		}

		@Override
		public void onProviderDisabled(String provider) {
			if (!body) {
				Application.D5(logname, "onProviderDisabled " + provider + " dropped (body off)");
				return;
			}
			Application.D5(logname, "onProviderDisabled " + provider);
			if (LocationManager.GPS_PROVIDER.equals(provider)) {
				ServerRunner.wantGpsStatus(ServerRunner.GPS_DENIED);
			}
		}

		@Override
		public void onProviderEnabled(String provider) {
			if (!body) {
				Application.D5(logname, "onProviderEnabled " + provider + " dropped (body off)");
				return;
			}
			Application.D5(logname, "onProviderEnabled " + provider);
			if (LocationManager.GPS_PROVIDER.equals(provider)) {
				ServerRunner.wantGpsStatus(ServerRunner.GPS_ENABLED);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			if (!body) {
				return;
			}
			Application.D5(logname, "onStatusChanged " + provider + " status=" + status);
		}
	}

	static LocationManager getLocationManager(Context context) {
		if (context == null) {
			context = Application.anApplication;
		}
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Adds (on) or removes (off) the location updates. Adding first removes any listener added
	 * before, and turns the body on.
	 */
	public static synchronized void setLocationListener(IgoActivity activity, boolean on) {
		Application.D5(logname, "setLocationListener " + on);
		LocationManager lm = getLocationManager(activity);
		if (lm == null) {
			Application.D2(logname, "setLocationListener: no LocationManager");
			registered = false;
			return;
		}
		if (listener != null) {
			Application.D5(logname, "removeUpdates");
			lm.removeUpdates(listener);
			listener = null;
		}
		registered = false;
		if (!on) {
			return;
		}

		LocationListener l = new Listener();
		try {
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M, l, Looper.getMainLooper());
			Application.D5(logname, "requestLocationUpdates " + LocationManager.GPS_PROVIDER);
		} catch (SecurityException | IllegalArgumentException e) {
			Application.D2(logname, "requestLocationUpdates " + LocationManager.GPS_PROVIDER + " failed", e);
			lm.removeUpdates(l);
			return;
		}
		if (lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
			try {
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M, l, Looper.getMainLooper());
				Application.D5(logname, "requestLocationUpdates " + LocationManager.NETWORK_PROVIDER);
			} catch (SecurityException | IllegalArgumentException e) {
				// GPS alone is enough to listen
				Application.D2(logname, "requestLocationUpdates " + LocationManager.NETWORK_PROVIDER + " failed", e);
			}
		}
		listener = l;
		body = true;
		registered = true;
	}

	public static synchronized boolean isListening() {
		return registered && body;
	}

	/**
	 * Lets the callbacks through (true) or drops them (false); the registration stays as it is.
	 */
	public static void setLocationListenerBody(boolean on) {
		Application.D5(logname, "setLocationListenerBody " + on);
		body = on;
	}

	public static boolean isGpsDenied() {
		LocationManager lm = getLocationManager(null);
		return lm == null || !lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public static void stopGpsLogPlayer() {
		// This version has no GPS log player, so there is nothing to stop.
		Application.D5(logname, "stopGpsLogPlayer: no log player");
	}
}
