package com.cyvotor.igo.javaclient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;

import com.cyvotor.igo.javaclient.sdcard.Mount;
import com.cyvotor.igo.primo.PrimoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
	static void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static String log(String tag) {
		StringBuilder text = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			text.append(item.msg).append('|');
		return text.toString();
	}

	@Test
	public void pauseSuspendsAfterTheDelayAndResumeResumes() throws Exception {
		ActivityController<PrimoActivity> c = App.start("");
		View map = c.get().findViewById(1234);
		ShadowLog.reset();
		c.pause();
		idle(900);
		assertEquals(ResumeHandler.State.PAUSED, ResumeHandler.INSTANCE.getState());
		idle(200);
		App.waitEngineGot("Suspend");
		assertNull(Application.bufferB_ARGB8888);
		assertEquals(View.GONE, map.getVisibility());
		// fully paused: the status thread drops the GPS listener (at most once a second), then sleeps well
		App.waitFor(() -> {
			ShadowSystemClock.advanceBy(Duration.ofMillis(300));
			return App.engineGot("setWaitInfinitely true");
		});
		c.resume();
		App.waitEngineGot("Resume");
		assertNotNull(Application.bufferB_ARGB8888);
		assertEquals(View.VISIBLE, map.getVisibility());
		ServerRunner.background_navigation = true;
		try {
			c.pause();
			idle(1000);
			assertEquals(ResumeHandler.State.PAUSED, ResumeHandler.INSTANCE.getState());
		} finally {
			ServerRunner.background_navigation = false;
		}
		c.resume();
		App.finish(c);
	}

	@Test
	public void lowMemoryAndALandscapeConfigurationReachTheEngine() throws Exception {
		ActivityController<PrimoActivity> c = App.start("");
		c.get().onLowMemory();
		App.waitEngineGot("garbageCollect");
		Configuration config = new Configuration(c.get().getResources().getConfiguration());
		config.orientation = Configuration.ORIENTATION_LANDSCAPE;
		c.configurationChange(config);
		App.waitEngineGot("OrientationChanged 1");
		App.finish(c);
	}

	@Test
	public void finishStopsTheEngineAndTheService() throws Exception {
		App.finish(App.start(""));
		assertTrue(App.engineGot("StopEngine"));
		ShadowApplication app = shadowOf(Application.anApplication);
		assertEquals(0, app.getBoundServiceConnections().size());
		assertEquals(MainService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
		// a late suspend request does not take back the wanted stop
		ServerRunner.suspendServer();
		assertTrue(App.logged("ServerRunner", "wantedStatus: NNG_ENGINE_STOPPED -> NNG_ENGINE_STOPPED"));
	}

	@Test
	public void aHangingStatusResetsAndARestartDropsTheOldEnginesCalls() throws Exception {
		ActivityController<PrimoActivity> c = App.start("[debug]\nstartengine_timeout=5000\n");
		int old = ServerRunner.getEngineIndex();
		ServerRunner.EngineStatus(200);
		ServerRunner.callNNG(() -> Application.D4("T", "old"), old);
		ServerRunner.EngineStatus(300);
		ServerRunner.callNNG(() -> Application.D4("T", "old"), old);
		ServerRunner.callNNG(() -> Application.D4("T", "new"), ServerRunner.getEngineIndex());
		ServerRunner.EngineStatus(200);
		// dropped while starting: the status stays STARTING
		ServerRunner.EngineStatus(2400);
		ShadowSystemClock.advanceBy(Duration.ofMillis(5001));
		ServerRunner.notifyStatusThread();
		App.waitFor(() -> App.logged("T", "new"));
		App.idle();
		assertTrue(App.logged("ServerRunner", "NNG_ENGINE_STARTING -> NNG_ENGINE_CREATED"));
		assertTrue(ShadowToast.showedToast(Application.anApplication.getString(R.string.startup_timeout)));
		assertFalse(App.logged("T", "old"));
		// with no activity shown, as after a start in the background, a restart still completes
		Application.setIgoActivity(null);
		ServerRunner.EngineStatus(300);
		ServerRunner.EngineStatus(500);
		assertTrue(App.logged("ServerRunner", "RESTARTING -> NNG_ENGINE_STARTED"));
		Application.setIgoActivity(c.get());
		App.finish(c);
	}

	static final String CID = "0353445355303847801234567800a1b2", SD = CID + ",0312345678";

	/** Restarts the engine with these settings; the id it was given, null when it did not start. */
	static String id(String ini) throws Exception {
		ShadowLog.reset();
		ServerRunner.stopServer();
		App.waitFor(() -> App.logged("ServerRunner", "STOPPING -> NNG_ENGINE_STOPPED"));
		App.config(ini);
		ServerRunner.startServer();
		App.waitFor(() -> App.engineGot("StartEngine") || Application.getIgoActivity().isFinishing());
		return sent();
	}

	static String sent() {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NNG"))
			if (item.msg.startsWith("SetDeviceId "))
				return item.msg.substring(12);
		return null;
	}

	@Test
	public void theDeviceIdComesFromTheLockedSource() throws Exception {
		Field sysBlock = Mount.class.getDeclaredField("sysBlock");
		sysBlock.setAccessible(true);
		Object sys = sysBlock.get(null);
		File dir = Files.createTempDirectory("block").toFile();
		for (String card : new String[] { "0/SD/" + CID, "1/MMC/ffff" }) {
			String[] f = card.split("/");
			File device = new File(dir, "mmcblk" + f[0] + "/device");
			device.mkdirs();
			Files.write(new File(device, "type").toPath(), f[1].getBytes());
			Files.write(new File(device, "cid").toPath(), f[2].getBytes());
		}
		Application app = Application.anApplication;
		ShadowTelephonyManager tm = shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class));
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1d");
		sysBlock.set(null, dir);
		try {
			ActivityController<PrimoActivity> c = App.start("[android]\nlocked_to=sdid\n[debug]\nimei=D\n");
			// a source gives an id: the [debug] one is not used; the eMMC card is no SD card
			assertEquals(SD, sent());
			assertEquals(CID, id("[android]\nlocked_to=cid\n"));
			assertEquals(App.IMEI + ",a1d," + SD, ServerRunner.getDeviceIDs());
			// a refused IMEI: the Android id instead
			tm.setDeviceId("0000000123");
			assertEquals("a1d", id("[android]\nlocked_to=imei\n"));
			// any other value: IMEI, then the SD cards
			tm.setDeviceId(null);
			assertEquals(SD, id("[android]\nlocked_to=other\ngetdeviceid_trycount=1\n"));
			// no source: the [debug] id
			sysBlock.set(null, new File(dir, "none"));
			assertEquals("D", id("[android]\nlocked_to=sdid\n[debug]\nimei=D\n"));
			// only the shared Android id: refused, no id, the app exits without a start
			Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
			assertNull(id("[android]\ngetdeviceid_trycount=1\n"));
			assertTrue(ShadowToast.showedToast(app.getString(R.string.imei_error)));
			// id() has already stopped the engine: no stop to wait for
			App.exit(c);
			// the status thread has passed the refused start
			App.waitFor(() -> log("ServerRunner").matches(".*DO_STARTENGINE.*todo: .*"));
			assertFalse(App.engineGot("StartEngine"));
		} finally {
			sysBlock.set(null, sys);
		}
	}
}
