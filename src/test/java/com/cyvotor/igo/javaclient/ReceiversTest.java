/*
 * Tests of the broadcast receivers the app registers: phone call state, connectivity, time and
 * time zone changes, battery level, screen on and off, and headset plug, each checked by the
 * engine call logged under NNG or by the state it sets. send broadcasts an intent and runs the
 * main looper; sendAndWait also waits for the named engine call. The last test checks six
 * receivers are registered while running and none after finish.
 */
package com.cyvotor.igo.javaclient;

import static android.telephony.TelephonyManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;

import com.cyvotor.igo.primo.PrimoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
	static void send(Intent intent) {
		Application.anApplication.sendBroadcast(intent);
		App.idle();
	}

	static void sendAndWait(Intent intent, String call) {
		send(intent);
		App.waitEngineGot(call);
	}

	static long count(String call) {
		// Counts the NNG log lines that begin with the given call.
		return ShadowLog.getLogsForTag("NNG").stream().filter(i -> i.msg.startsWith(call)).count();
	}

	@Test
	public void networkPhoneTimeAndBatteryChangesReachTheEngine() throws Exception {
		Application app = Application.anApplication;
		// The call state is set before start so the state present at start is reported.
		shadowOf((android.telephony.TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(CALL_STATE_OFFHOOK);
		ActivityController<PrimoActivity> controller = App.start("");
		App.waitEngineGot("CallIgo onPhoneStateChanged(offhook)");
		Intent phone = new Intent(ACTION_PHONE_STATE_CHANGED);
		// The same intent is reused; putExtra replaces the earlier state.
		sendAndWait(phone.putExtra(EXTRA_STATE, EXTRA_STATE_RINGING), "CallIgo onPhoneStateChanged(ringing)");
		sendAndWait(phone.putExtra(EXTRA_STATE, EXTRA_STATE_IDLE), "CallIgo onPhoneStateChanged(idle)");
		Intent net = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		// The shadow reports an active network by default, giving 1; without one the status is 0.
		sendAndWait(net, "CallIgo onNetworkStatusChanged(1)");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		sendAndWait(net, "CallIgo onNetworkStatusChanged(0)");
		sendAndWait(new Intent(Intent.ACTION_TIME_CHANGED), "SendTimeChangedEvent");
		send(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
		// The time zone change also sends SendTimeChangedEvent, so two are logged in all.
		App.waitFor(() -> count("SendTimeChangedEvent") == 2);
		// Level is scaled to a percentage: 100 of 200 gives 50, 30 of 200 gives 15; a nonzero
		// plugged value is sent as 1, zero as 0.
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_SCALE, 200);
		sendAndWait(battery.putExtra(BatteryManager.EXTRA_LEVEL, 100).putExtra(BatteryManager.EXTRA_PLUGGED, 2),
				"CallIgo onBatteryStatusChanged(50, 1)");
		sendAndWait(battery.putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_PLUGGED, 0),
				"CallIgo onBatteryStatusChanged(15, 0)");
		App.finish(controller);
	}

	@Test
	public void screenAndHeadsetReceiversWorkUntilOnDestroyUnregistersAll() throws Exception {
		ActivityController<PrimoActivity> controller = App.start("");
		send(new Intent(Intent.ACTION_SCREEN_OFF));
		assertFalse(ScreenReceiver.instance.isScreenOn());
		send(new Intent(Intent.ACTION_SCREEN_ON));
		assertTrue(ScreenReceiver.instance.isScreenOn());
		App.config("[sound]\nnavigation_audio_stream=0");
		send(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
		// With this sound setting, plugging a headset makes the activity's volume keys control the
		// voice call stream.
		assertEquals(AudioManager.STREAM_VOICE_CALL, controller.get().getVolumeControlStream());
		assertEquals(6, shadowOf(Application.anApplication).getRegisteredReceivers().size());
		App.finish(controller);
		assertEquals(0, shadowOf(Application.anApplication).getRegisteredReceivers().size());
	}
}
