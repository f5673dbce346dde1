package com.cyvotor.igo.javaclient;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.cyvotor.igo.javaclient.utils.FunctorMapper;
import com.cyvotor.igo.primo.PrimoActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helper: the phone's part of a start, waiting on the app's threads, and the engine's side of
 * a functor call.
 */
public final class App {
	public static final String IMEI = "356938035643809";

	/**
	 * Grants the permissions, gives a device id and mounted storage, and writes config.ini.
	 */
	public static void phone(String configIni) throws Exception {
		Application app = Application.anApplication;
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_CONTACTS);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		config(configIni);
	}

	public static void config(String configIni) throws Exception {
		File file = Config.getFile();
		file.getParentFile().mkdirs();
		FileWriter writer = new FileWriter(file);
		writer.write(configIni);
		writer.close();
		Config.reload(0);
	}

	/**
	 * Starts PrimoActivity and waits until the map view is shown and this start's engine runs.
	 */
	public static ActivityController<PrimoActivity> start(String configIni) throws Exception {
		phone(configIni);
		int from = ShadowLog.getLogsForTag("NNG").size();
		ActivityController<PrimoActivity> controller = Robolectric.buildActivity(PrimoActivity.class).setup();
		waitFor(() -> Application.getMapView() != null && loggedAfter("NNG", from, "OrientationChanged"));
		return controller;
	}

	/**
	 * Exits the app as android.exit does and waits for the engine to stop, on a line logged after
	 * the exit.
	 */
	public static void finish(ActivityController<? extends IgoActivity> controller) {
		int from = ShadowLog.getLogsForTag("ServerRunner").size();
		exit(controller);
		waitFor(() -> loggedAfter("ServerRunner", from, "STOPPING -> NNG_ENGINE_STOPPED"));
	}

	/**
	 * Exits the app as android.exit does, without waiting for the engine.
	 */
	public static void exit(ActivityController<? extends IgoActivity> controller) {
		Application.exit(true);
		idle();
		controller.pause().stop().destroy();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper until the condition holds (at most 10 s).
	 */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public static boolean logged(String tag, String text) {
		return loggedAfter(tag, 0, text);
	}

	/** Whether a line of the tag after its first lines contains the text. */
	static boolean loggedAfter(String tag, int from, String text) {
		List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(tag);
		for (int i = from; i < items.size(); i++) {
			if (items.get(i).msg.contains(text))
				return true;
		}
		return false;
	}

	/**
	 * Whether a call starting with the text reached the engine.
	 */
	public static boolean engineGot(String call) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NNG")) {
			if (item.msg.startsWith(call))
				return true;
		}
		return false;
	}

	public static void waitEngineGot(String call) {
		waitFor(() -> engineGot(call));
	}

	/**
	 * Calls a functor as the engine does: name, count and typed values in FunctorMapper's stream.
	 */
	public static Object call(String functor, Object... args) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF(functor);
		out.writeByte(args.length);
		for (Object arg : args) {
			if (arg instanceof Integer) {
				out.writeByte(FunctorMapper.TYP_INTEGER);
				out.writeInt((Integer) arg);
			} else if (arg instanceof Long) {
				out.writeByte(FunctorMapper.TYP_LONG);
				out.writeLong((Long) arg);
			} else {
				out.writeByte(FunctorMapper.TYP_STRING);
				out.writeUTF((String) arg);
			}
		}
		return FunctorMapper.callFunctor(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
	}
}
