/*
 * Hosts one MeasurerView in a window with no title bar, and goes full screen only when the
 * launching intent sets the boolean extra "fullScreen" to true.
 */
package com.cyvotor.igo.javaclient;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.cyvotor.igo.javaclient.view.MeasurerView;

/**
 * Shows a MeasurerView, which measures the screen in both orientations and relaunches the app.
 */
public class ScreenMeasurerActivity extends Activity {
	private static final String logname = "ScreenMeasurerActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Application.D4(logname, "onCreate");
		// Window features must be requested before setContentView, or Android throws an
		// AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (getIntent().getBooleanExtra("fullScreen", false)) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(new MeasurerView(this));
	}
}
