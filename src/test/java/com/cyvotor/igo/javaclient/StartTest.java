/*
 * Checks the start sequence of PrimoActivity. While external storage is still being checked, a
 * progress dialog is shown and the engine is not started. Once storage is mounted, the map view is
 * created, the engine is started and told the device id and orientation, post-start hooks run, the
 * dialog closes and one service is bound.
 */
package com.cyvotor.igo.javaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.Environment;

import com.cyvotor.igo.javaclient.view.MapView;
import com.cyvotor.igo.primo.PrimoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startWaitsForTheMediaCheckThenShowsTheMapWithTheEngineRunning() throws Exception {
		// A one-element array, so that the lambda can record that the hook ran.
		boolean[] hook = { false };
		// The hook list is static; it is cleared once the start has finished so the hook does not
		// run in other tests.
		ServerRunner.postStartEngineHooks.add(() -> hook[0] = true);
		App.phone("");
		ActivityController<PrimoActivity> controller;
		// the media-check thread reads the settings first: held here until the storage is checking
		synchronized (Config.class) {
			// setup() runs the activity's creation while the lock is held, so storage is already
			// CHECKING by the time the media-check thread can read the settings.
			controller = Robolectric.buildActivity(PrimoActivity.class).setup();
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_CHECKING);
		}
		PrimoActivity activity = controller.get();
		// A non-empty message shows that the waiting dialog is up.
		assertTrue(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().length() > 0);
		// Gives the media-check thread time to act; while storage is CHECKING it must not start
		// the engine.
		Thread.sleep(300);
		assertFalse(App.engineGot("StartEngine"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// OrientationChanged is awaited as well as the map view, so the engine calls checked below
		// have already arrived.
		App.waitFor(() -> Application.getMapView() != null && App.engineGot("OrientationChanged"));
		ServerRunner.postStartEngineHooks.clear();

		assertTrue(App.logged("ServerRunner", "JUSTENTERINGMAINLOOP -> NNG_ENGINE_STARTED"));
		assertTrue(App.engineGot("SetDeviceId " + App.IMEI));
		assertTrue(hook[0]);
		assertTrue(Application.getMapView() instanceof MapView);
		// The view with id 1234 must be exactly a MapView, not a subclass.
		assertEquals(MapView.class, activity.findViewById(1234).getClass());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
		assertEquals(1, shadowOf(Application.anApplication).getBoundServiceConnections().size());
		App.finish(controller);
	}
}
