/*
 * STAND-IN for the native navigation engine and its JNI face, which cannot be had here. It keeps
 * the engine's calls and status reports so that the Java client runs: each call writes one log
 * line (tag "NNG") naming what reached the engine and its values; a start, stop, suspend or resume
 * reports the engine's status codes through ServerRunner.EngineStatus; touch, key, resume and
 * orientation calls paint one solid-colour frame into the shared buffer of a MapView. It navigates
 * nothing and renders no map.
 */
package com.cyvotor.igo.javaclient;

import android.location.Location;

import com.cyvotor.igo.javaclient.view.IMapView;
import com.cyvotor.igo.javaclient.view.MapView;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

public final class NNG {
	private static final String logname = "NNG";

	/**
	 * Start parameters: [1] cache size, [2] start timeout, [4..7] portrait and landscape sizes.
	 */
	public static final int[] intParams = new int[16];
	public static volatile boolean javaPainting = false;

	private static volatile boolean introEnded = false;
	private static volatile int[] buffer = null;
	private static volatile int orientation = 0;
	private static int frames = 0;

	private static void log(String msg) {
		Application.D4(logname, msg);
	}

	public static void reInit() {
		log("reInit");
		Application.NNG_FullyLoaded = true;
	}

	public static boolean StartEngine() {
		log("StartEngine " + Arrays.toString(intParams));
		ServerRunner.EngineStatus(200);
		ServerRunner.EngineStatus(400);
		introEnded = true;
		ServerRunner.EngineStatus(500);
		return true;
	}

	public static void StopEngine() {
		log("StopEngine");
		ServerRunner.EngineStatus(700);
		ServerRunner.EngineStatus(800);
	}

	public static void Suspend() {
		log("Suspend");
		ServerRunner.EngineStatus(2300);
		ServerRunner.EngineStatus(2400);
	}

	public static void Resume() {
		log("Resume");
		ServerRunner.EngineStatus(2100);
		ServerRunner.EngineStatus(2200);
		paintFrame();
	}

	public static void KeyDown(int keyCode) {
		log("KeyDown " + keyCode);
		paintFrame();
	}

	public static void KeyUp(int keyCode) {
		log("KeyUp " + keyCode);
		paintFrame();
	}

	public static void SendTouch(int pointerId, int action, int x, int y, long time) {
		log("SendTouch " + pointerId + " " + action + " " + x + " " + y + " " + time);
		paintFrame();
	}

	public static void GpsConnect(boolean connected) {
		log("GpsConnect " + connected);
	}

	public static void GpsLost() {
		log("GpsLost");
	}

	public static void GpsDenied() {
		log("GpsDenied");
	}

	public static void GpsEnabled() {
		log("GpsEnabled");
	}

	public static void onLocationChanged(Location location) {
		log("onLocationChanged " + location);
	}

	public static void onNmeaReceived(String nmea) {
		log("onNmeaReceived " + nmea);
	}

	public static void onSatellitesChanged() {
		log("onSatellitesChanged");
	}

	public static void OrientationChanged(int orientation_) {
		log("OrientationChanged " + orientation_);
		orientation = orientation_;
		paintFrame();
	}

	public static void SendTimeChangedEvent() {
		log("SendTimeChangedEvent");
	}

	public static void SetDeviceId(String id) {
		log("SetDeviceId " + id);
	}

	public static void setBuffer888(int[] buffer_) {
		log("setBuffer888 " + (buffer_ == null ? "null" : buffer_.length));
		buffer = buffer_;
	}

	public static void SetJavaFreeMemory(int free) {
		log("SetJavaFreeMemory " + free);
	}

	public static void garbageCollect(int wanted, boolean full) {
		log("garbageCollect " + wanted + " " + full);
	}

	public static void setWaitInfinitely(boolean wait) {
		log("setWaitInfinitely " + wait);
	}

	public static boolean isOnTheRoad() {
		log("isOnTheRoad false");
		return false;
	}

	public static boolean IsIntroEnded() {
		return introEnded;
	}

	public static void SetIntroEnded(boolean ended) {
		log("SetIntroEnded " + ended);
		introEnded = ended;
	}

	public static void CallIgo(byte[] call) {
		log("CallIgo " + describe(call));
	}

	public static void CallUI(byte[] call) {
		log("CallUI " + describe(call));
	}

	/**
	 * A call in FunctorMapper's stream format as name(arg, ...).
	 */
	private static String describe(byte[] call) {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(call));
		StringBuilder text = new StringBuilder();
		try {
			text.append(in.readUTF()).append('(');
			int count = in.readByte();
			for (int i = 0; i < count; i++) {
				int type = in.readByte();
				if (i > 0)
					text.append(", ");
				text.append(type == 0 ? "" + in.readInt() : type == 1 ? "" + in.readLong() : in.readUTF());
			}
			text.append(')');
		} catch (IOException e) {
			text.append(" <bad stream>");
		}
		return text.toString();
	}

	/**
	 * Fills the frame of the current orientation with one colour and tells the map view.
	 */
	private static void paintFrame() {
		int[] frame = buffer;
		IMapView view = Application.getMapView();
		if (frame == null || !(view instanceof MapView))
			return;
		int w = orientation == 1 ? intParams[6] : intParams[4];
		int h = orientation == 1 ? intParams[7] : intParams[5];
		if (w <= 0 || h <= 0 || w * h > frame.length)
			return;
		int colour;
		synchronized (NNG.class) {
			colour = 0xff000000 | ((++frames * 0x3f5a7) & 0xffffff);
		}
		Arrays.fill(frame, 0, w * h, colour);
		view.onPaintCallback(w, h, 0, 0, w, h);
	}
}
