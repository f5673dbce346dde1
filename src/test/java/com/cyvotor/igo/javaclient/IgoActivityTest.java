/*
 * Tests of IgoActivity's blocking MessageBox and of startInForeground. MessageBox runs on a worker
 * thread inside a FutureTask; the helpers wait until that thread blocks, run the main looper so
 * the dialog is shown, then click or cancel it and read the returned code. The second test checks
 * that startInForeground starts PrimoActivity with the INTENT_STARTLOCKS extra and briefly holds a
 * wake lock, and that delivering that intent disables the keyguard once per request, not again for
 * a repeated intent.
 */
package com.cyvotor.igo.javaclient;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_NEUTRAL;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.cyvotor.igo.primo.PrimoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class IgoActivityTest {
	private static FutureTask<Integer> show(IgoActivity activity, int options) {
		FutureTask<Integer> box = new FutureTask<>(() -> activity.MessageBox("msg", null, options));
		Thread thread = new Thread(box);
		thread.start();
		// WAITING means the worker is blocked inside MessageBox for an answer; App.idle then lets
		// the main thread show the dialog.
		App.waitFor(() -> thread.getState() == Thread.State.WAITING);
		App.idle();
		return box;
	}

	// button 0: the dialog is cancelled
	private static int answer(IgoActivity activity, int options, int button) throws Exception {
		FutureTask<Integer> box = show(activity, options);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (button == 0)
			dialog.cancel();
		else
			dialog.getButton(button).performClick();
		App.idle();
		// The answer is read with a timeout so a box that never returns fails the test instead of
		// hanging it.
		return box.get(10, TimeUnit.SECONDS);
	}

	@Test
	public void messageBoxesWaitForTheAnswer() throws Exception {
		ActivityController<PrimoActivity> controller = App.start("");
		PrimoActivity activity = controller.get();
		// Options 0 give 1 for the positive button and 2 on cancel; options 1 give 1 and 2 for
		// positive and negative; options 2 give 3, 4 and 5 for negative, neutral and positive;
		// options 3 give 5 on cancel.
		assertEquals(1, answer(activity, 0, BUTTON_POSITIVE));
		ShadowAlertDialog shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("msg " + activity.getString(R.string.app_name), shown.getMessage() + " " + shown.getTitle());
		assertEquals(2, answer(activity, 0, 0));
		assertEquals(1, answer(activity, 1, BUTTON_POSITIVE));
		assertEquals(2, answer(activity, 1, BUTTON_NEGATIVE));
		assertEquals(3, answer(activity, 2, BUTTON_NEGATIVE));
		assertEquals(4, answer(activity, 2, BUTTON_NEUTRAL));
		assertEquals(5, answer(activity, 2, BUTTON_POSITIVE));
		assertEquals(5, answer(activity, 3, 0));
		// options without a known bit show nothing
		assertEquals(3, activity.MessageBox("msg", "title", 4));
		// A box still open when the activity finishes returns 0 to its waiting caller.
		FutureTask<Integer> waiting = show(activity, 1);
		App.finish(controller);
		assertEquals(0, (int) waiting.get(10, TimeUnit.SECONDS));
	}

	private static long executed() {
		// Counts how often the activity logged that it executed the start-locks intent.
		return ShadowLog.getLogsForTag("IgoActivity").stream().filter(item -> item.msg.equals("executing INTENT_STARTLOCKS")).count();
	}

	@Test
	public void startInForegroundBringsTheAppUpAndDisablesTheKeyguardOnce() throws Exception {
		ActivityController<PrimoActivity> controller = App.start("");
		Application app = Application.anApplication;
		KeyguardManager.KeyguardLock keyguard = ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("test");
		IgoActivity.startInForeground(0);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(PrimoActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra(IgoActivity.INTENT_STARTLOCKS, false));
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		// The wake lock was taken exactly once and has already been released.
		assertTrue(shadowOf(wakeLock).getTimesHeld() == 1 && !wakeLock.isHeld());
		controller.newIntent(intent);
		App.waitFor(() -> !shadowOf(keyguard).isEnabled());
		keyguard.reenableKeyguard();
		// the same intent again does nothing; a delayed new request (later) does not disable it twice
		controller.newIntent(intent);
		// A request delayed by 1500 ms; the started activity is polled for because it appears
		// later.
		IgoActivity.startInForeground(1500);
		Intent[] next = new Intent[1];
		App.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		// The repeated old intent did not run again, so the count is still 1.
		assertEquals(1, executed());
		controller.newIntent(next[0]);
		// The new intent runs, yet the keyguard re-enabled above stays enabled.
		App.waitFor(() -> executed() == 2);
		assertTrue(shadowOf(keyguard).isEnabled());
		App.finish(controller);
	}
}
