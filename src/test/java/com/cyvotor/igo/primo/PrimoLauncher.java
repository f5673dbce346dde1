package com.cyvotor.igo.primo;

import android.util.Log;
import android.view.View;

import com.cyvotor.igo.javaclient.App;
import com.cyvotor.igo.javaclient.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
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
		ActivityController<PrimoActivity> controller = App.start("");
		PrimoActivity activity = controller.get();
		View content = activity.findViewById(1234);
		System.out.println("START: " + activity.getClass().getName() + " app=" + Application.anApplication.getClass().getName());
		System.out.println("CONTENT VIEW: " + content.getClass().getName() + " " + content.getWidth() + "x" + content.getHeight());
		String status = "none";
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.type >= Log.DEBUG && (item.tag.equals("NNG") || item.tag.equals("ServerRunner") && item.msg.startsWith("EngineStatus"))) {
				System.out.println("  " + item.tag + ": " + item.msg);
				if (item.msg.startsWith("EngineStatus"))
					status = item.msg.substring(item.msg.lastIndexOf(' ') + 1);
			}
		}
		System.out.println("ENGINE STATUS: " + status);
		App.finish(controller);
		System.out.println("FINISHED: " + activity.isFinishing());
	}
}
