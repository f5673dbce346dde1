/*
 * Robolectric tests of how the app starts and reads its settings. They cover config.ini values
 * read at start and after Config.reload, the insert-SD notification and the read-only storage
 * case, the startup-timeout toast, exit after a locale change, the loading text and factory reset,
 * log levels, and INI parsing. Most tests set up the phone with App.phone, build PrimoActivity,
 * wait on the main looper until the map view and engine are up, and end with App.finish so the
 * engine has stopped before the next test.
 */
package com.cyvotor.igo.javaclient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import com.cyvotor.igo.javaclient.ebp.IntentMutingDevice;
import com.cyvotor.igo.javaclient.view.GLMapView;
import com.cyvotor.igo.primo.PrimoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
	Application app = Application.anApplication;
	/**
	 * Tests compare the count of posted notifications to tell whether the background or the SD
	 * notification is up.
	 */
	ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

	/** Writes config.ini without reloading it. */
	static void write(String ini) throws Exception {
		// Unlike App.config, this does not call Config.reload, so the new values only take effect
		// when the app itself reads the file, for example at activity start.
		Files.write(Config.getFile().toPath(), ini.getBytes());
	}

	/**
	 * Runs create, start and resume without waiting for the engine; callers wait with loaded()
	 * when they need it.
	 */
	static ActivityController<PrimoActivity> build() {
		return Robolectric.buildActivity(PrimoActivity.class).setup();
	}

	static void loaded() {
		// Unlike App.start, this matches an OrientationChanged line anywhere in the NNG log, not
		// only one logged after a mark.
		App.waitFor(() -> Application.getMapView() != null && App.engineGot("OrientationChanged"));
	}

	static String message() {
		// The text of the most recent ProgressDialog, the loading dialog shown while the engine
		// starts.
		return shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	@Test
	public void settingsAreReadAtStartAndOnReload() throws Exception {
		App.phone("");
		// App.phone has just written and reloaded an empty file, so these values reach the app
		// only through its own read at start; the GL view and intent muting device asserted below
		// show that it happened.
		write("[rawdisplay]\ndriver=gles\n[android]\nshow_background_notification=0\n[sound]\nandroid_muting_device_name=intent\n");
		ActivityController<PrimoActivity> c = build();
		loaded();
		assertTrue(Application.getMapView() instanceof GLMapView);
		assertTrue(c.get().getMutingDevice() instanceof IntentMutingDevice);
		// show_background_notification=0 is in effect here, so stopping posts nothing.
		c.pause().stop();
		assertEquals(0, nm.size());
		write("");
		// The empty file restores the defaults, so the next stop posts the background
		// notification.
		Config.reload(1);
		c.restart().stop();
		assertEquals(1, nm.size());
		// The activity is resumed again so that App.finish exits from a shown activity.
		c.restart().resume();
		App.finish(c);
	}

	@Test
	public void withoutStorageTheInsertSdNotificationShowsAndTheActivityFinishes() throws Exception {
		App.phone("");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ActivityController<PrimoActivity> c = build();
		assertTrue(c.get().isFinishing());
		assertEquals(1, nm.size());
		// no background notification while the SD one is up
		c.pause().stop();
		assertEquals(1, nm.size());
		c.destroy();
		// storage back: read-only only when the caller accepts it; the notification goes
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		// Read-only storage is refused when the argument is false, and the SD notification stays
		// up.
		assertFalse(Application.checkForSDCard(false));
		assertEquals(1, nm.size());
		assertTrue(Application.checkForSDCard(true));
		assertEquals(0, nm.size());
	}

	@Test
	public void theStartupTimeoutPopupShowsOnlyWhileLoading() throws Exception {
		String ini = "[debug]\nstartup_timeout=500\n";
		App.phone(ini);
		ActivityController<PrimoActivity> c;
		// the loader thread takes this lock before it cancels the timeout
		synchronized ("IntentLock") {
			c = build();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			assertTrue(ShadowToast.showedToast(app.getString(R.string.startup_timeout)));
		}
		loaded();
		App.finish(c);
		// Clears the first run's toasts so that the count asserted below only covers the second
		// run.
		ShadowToast.reset();
		ShadowLog.reset();
		c = App.start(ini);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(0, ShadowToast.shownToastCount());
		App.finish(c);
	}

	@Test
	public void aLocaleChangedSinceTheEngineStartedTakesTheFullExitPath() throws Exception {
		ActivityController<PrimoActivity> c = App.start("");
		Locale locale = Locale.getDefault();
		// Switching to a locale other than the current one makes it differ from the locale the
		// engine started with. If the current locale is already France, Germany is used instead.
		Locale.setDefault(Locale.FRANCE.equals(locale) ? Locale.GERMANY : Locale.FRANCE);
		// if onDestroy's wait for the status thread's sleep hangs, the watchdog wakes that thread
		AtomicBoolean hung = new AtomicBoolean();
		Thread watchdog = new Thread(() -> {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				return;
			}
			hung.set(true);
			ServerRunner.notifyStatusThread();
		});
		watchdog.start();
		try {
			// If destroy returns within 5 s, the interrupt ends the watchdog's sleep before it can
			// set hung. The locale is restored in the finally block so that later tests are not
			// affected.
			c.pause().stop().destroy();
		} finally {
			watchdog.interrupt();
			Locale.setDefault(locale);
		}
		assertFalse("onDestroy did not return", hung.get());
		// The activity was destroyed without finish(), yet the engine still stops and the service
		// is unbound.
		assertFalse(c.get().isFinishing());
		App.waitFor(() -> App.logged("ServerRunner", "STOPPING -> NNG_ENGINE_STOPPED"));
		assertTrue(App.engineGot("StopEngine"));
		assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
	}

	@Test
	public void theLoadingTextFollowsTheSentinelAndAFactoryResetDeletesTheSavedData() throws Exception {
		File dir = app.getExternalFilesDir(null), save = new File(dir, "save"), reset = new File(dir, "factory_reset");
		save.mkdirs();
		new File(save, "route").createNewFile();
		reset.createNewFile();
		ActivityController<PrimoActivity> c = App.start("");
		// With the factory_reset sentinel present, the installing text shows, and both the
		// sentinel and the save directory are deleted.
		assertEquals(app.getString(R.string.installing_motonav), message());
		assertFalse(save.exists() || reset.exists());
		App.finish(c);
		ShadowLog.reset();
		c = App.start("");
		assertEquals(app.getString(R.string.loading_motonav), message());
		App.finish(c);
	}

	@Test
	public void logLevelsGoDownFromErrorToVerbose() {
		Application.D1("L", "1", null);
		Application.D2("L", "2");
		Application.D3("L", "3");
		Application.D4("L", "4");
		Application.D5("L", "5");
		int level = Log.ERROR;
		// D1..D5 must log at ERROR (6), WARN, INFO, DEBUG, VERBOSE (2) in that order. After five
		// lines, level is 1, which is VERBOSE - 1.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("L"))
			assertEquals(level--, item.type);
		assertEquals(Log.VERBOSE - 1, level);
	}

	@Test
	public void settingsParsing() throws Exception {
		// Covers keys before any section (section ""), trimmed and case-insensitive section and
		// key names, trimmed values, and lines starting with ; or #. Also covers yes/no in any
		// case, "maybe" falling back to the default, 0x10 read as 16, and "12a" falling back to
		// the default.
		App.config("top=1\n [Sec] \n Key = a b \n;c=1\n#d=1\nyes=yes\nno=NO\nbad=maybe\nhex=0x10\nnum=12a\nnoequals\n"
				+ "[android]\ndragprocesstime=7\n[other]\nkey=x\n");
		assertEquals("1", Config.getString("", "top", null));
		assertEquals("a b", Config.getString("sec", "KEY", null));
		assertNull(Config.getString("sec", ";c", null));
		assertNull(Config.getString("sec", "#d", null));
		assertTrue(Config.getBool("sec", "yes", false));
		assertFalse(Config.getBool("sec", "no", true));
		assertTrue(Config.getBool("sec", "bad", true));
		assertFalse(Config.getBool("sec", "bad", false));
		assertTrue(Config.getBool("sec", "missing", true));
		assertEquals(16, Config.getInt("sec", "hex", 0));
		assertEquals(3, Config.getInt("sec", "num", 3));
		assertEquals(4, Config.getInt("sec", "missing", 4));
		// dragprocesstime is filled in from [android] on reload. Once the file is deleted it
		// returns to 50.
		assertEquals(7, Config.dragprocesstime);
		// no file: the defaults
		Config.getFile().delete();
		Config.reload(0);
		assertEquals("d", Config.getString("sec", "key", "d"));
		assertEquals(50, Config.dragprocesstime);
	}
}
