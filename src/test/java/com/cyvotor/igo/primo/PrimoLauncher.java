package com.cyvotor.igo.primo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

import com.cyvotor.igo.javaclient.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: not matched by surefire's default includes, run by README's start command. It does
 * the phone's part (permissions, a device id, mounted storage), starts PrimoActivity, runs the
 * loopers until loading has finished, prints what the screen shows, then exits the app.
 */
@RunWith(RobolectricTestRunner.class)
public class PrimoLauncher {
	@Test
	public void launch() throws Exception {
		Application app = Application.anApplication;
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_CONTACTS);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		ActivityController<PrimoActivity> controller = Robolectric.buildActivity(PrimoActivity.class).setup();
		PrimoActivity activity = controller.get();
		View content = null;
		for (int i = 0; i < 200 && content == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			content = activity.findViewById(1234);
			Thread.sleep(50);
		}
		System.out.println("START: " + activity.getClass().getName() + " app=" + app.getClass().getName());
		System.out.println("CONTENT VIEW: " + (content == null ? "none" : content.getClass().getName()
				+ " " + content.getWidth() + "x" + content.getHeight()));
		String status = "none";
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.type >= Log.DEBUG && (item.tag.equals("NNG") || item.tag.equals("ServerRunner") && item.msg.startsWith("EngineStatus"))) {
				System.out.println("  " + item.tag + ": " + item.msg);
				if (item.msg.startsWith("EngineStatus"))
					status = item.msg.substring(item.msg.lastIndexOf(' ') + 1);
			}
		}
		System.out.println("ENGINE STATUS: " + status);
		Application.exit(true);
		shadowOf(Looper.getMainLooper()).idle();
		controller.pause().stop().destroy();
		System.out.println("FINISHED: " + activity.isFinishing());
	}
}
