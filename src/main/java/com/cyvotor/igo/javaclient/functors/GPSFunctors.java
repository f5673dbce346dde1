/*
 * Registers one functor, android.gps.settings, whose method opens the system location settings
 * screen from the activity given at construction.
 */
package com.cyvotor.igo.javaclient.functors;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.Settings;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.IgoActivity;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

/**
 * GPS-related functors.
 */
public class GPSFunctors implements IFunctorCollection {

	private static final String logname = "GPSFunctors";

	private final IgoActivity mActivity;

	public GPSFunctors(IgoActivity activity) {
		mActivity = activity;
	}

	public void registerFunctors() {
		// The method is found by name when the engine calls the functor, so renaming
		// openGpsSettings breaks the call.
		AndroidGo.getInstance().registerFunctor("android.gps.settings", this, "openGpsSettings");
	}

	/**
	 * Java part of the "android.gps.settings" functor: opens the location settings screen.
	 */
	public void openGpsSettings() {
		Application.D3(logname, "openGpsSettings");
		// A device with no location settings screen throws ActivityNotFoundException; it is logged
		// so that the functor returns normally to the engine.
		try {
			mActivity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		} catch (ActivityNotFoundException e) {
			Application.D2(logname, "openGpsSettings: no location settings screen", e);
		}
	}
}
