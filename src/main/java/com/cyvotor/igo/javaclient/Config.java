/*
 * Parses config.ini into a flat map keyed by section and key, then copies the settings the app
 * needs into public static fields. reload is the only method here that writes the map or the
 * fields. It builds a new map, swaps it in, then refreshes each field through getBool, getInt or
 * getString, so the fields reflect the file as of the last reload. The getters lower-case the
 * lookup and return the caller's default when a key is absent or unparsable.
 */
package com.cyvotor.igo.javaclient;

import android.media.AudioManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Settings read from config.ini in the app's external files folder: "[section]" lines open a
 * section, "key=value" lines set a key in it, lines starting with ';' or '#' are comments. A
 * missing file or key gives the default.
 */
public final class Config {
	private static final String logname = "Config";
	public static final String FILE_NAME = "config.ini";

	/**
	 * Keys have the form "section/key" in lower case. reload swaps in a freshly built map, so keys
	 * removed from the file vanish on the next reload.
	 */
	private static Map<String, String> values = new HashMap<String, String>();

	/**
	 * Each default here matches the one reload passes, so the fields read the same before and
	 * after a reload with no file.
	 */
	public static boolean fullscreen = false;
	public static int log_fps = 0;
	public static int dragprocesstime = 50;
	public static int paint_data_unavailable_timeout = 20;
	public static int orientationchange_timeout = 1000;
	public static int update_denied_timeout_foreground = 1000;
	public static int memorywatcher_timeout_foreground = 60000;
	public static int memorywatcher_timeout_background = 0;
	public static int gps_lost_timeout = 10000;
	public static int network_timeout = 10000;
	public static int canvas_matrix_hack = 0;
	public static int mouse_matrix_hack = 0;
	public static boolean upside_down_bug = false;
	public static boolean fourway_orientable_device = false;
	public static int navigation_audio_stream = AudioManager.STREAM_MUSIC;
	public static String IMD_start_action = "";
	public static String IMD_stop_action = "";
	public static String IMD_exit_action = "";
	public static String IMD_category = "";
	public static String IMD_component = "";
	public static boolean IMD_app_mute = false;
	public static String def_imei = null;
	public static String def_locked_to = "any";
	public static String[] gravis71g_build_model_names = {};
	public static boolean getdeviceid_gemini = false;
	public static String android_muting_device_name = "android";

	/**
	 * Re-reads the file and refreshes the fields above.
	 *
	 * @param from the caller's place, for the log only
	 */
	public static synchronized void reload(int from) {
		Map<String, String> read = new HashMap<String, String>();
		File file = getFile();
		// With no folder or no file the map stays empty, and every field below takes its default.
		if (file != null && file.isFile()) {
			try {
				BufferedReader reader = new BufferedReader(new FileReader(file));
				try {
					String section = "";
					for (String line; (line = reader.readLine()) != null;) {
						line = line.trim();
						// Comment markers count only at the start of the trimmed line; a ';' after
						// a value stays part of the value.
						if (line.length() == 0 || line.startsWith(";") || line.startsWith("#"))
							continue;
						if (line.startsWith("[") && line.endsWith("]")) {
							// "[ Sound ]" becomes "sound"; key lines before any header go under
							// the empty section.
							section = line.substring(1, line.length() - 1).trim().toLowerCase();
							continue;
						}
						int eq = line.indexOf('=');
						// eq > 0 rejects lines with no '=' and lines with an empty key. Only the
						// first '=' splits, so "a=b=c" stores "b=c" under a. A repeated key keeps
						// its last value.
						if (eq > 0)
							read.put(section + "/" + line.substring(0, eq).trim().toLowerCase(), line.substring(eq + 1).trim());
						else
							Application.D2(logname, "bad line: " + line);
					}
				} finally {
					reader.close();
				}
			} catch (IOException e) {
				Application.D1(logname, "cannot read " + file, e);
			}
		}
		Application.D4(logname, "reload(" + from + "): " + read.size() + " values from " + file);
		values = read;

		fullscreen = getBool("rawdisplay", "fullscreen", false);
		log_fps = getInt("debug", "log_fps", 0);
		dragprocesstime = getInt("android", "dragprocesstime", 50);
		paint_data_unavailable_timeout = getInt("rawdisplay", "paint_data_unavailable_timeout", 20);
		orientationchange_timeout = getInt("rawdisplay", "orientationchange_timeout", 1000);
		update_denied_timeout_foreground = getInt("android", "update_denied_timeout_foreground", 1000);
		memorywatcher_timeout_foreground = getInt("android", "memorywatcher_timeout_foreground", 60000);
		memorywatcher_timeout_background = getInt("android", "memorywatcher_timeout_background", 0);
		gps_lost_timeout = getInt("gps", "gps_lost_timeout", 10000);
		network_timeout = getInt("gps", "network_timeout", 10000);
		canvas_matrix_hack = getInt("rawdisplay", "canvas_matrix_hack", 0);
		mouse_matrix_hack = getInt("rawdisplay", "mouse_matrix_hack", 0);
		upside_down_bug = getBool("rawdisplay", "upside_down_bug", false);
		fourway_orientable_device = getBool("rawdisplay", "fourway_orientable_device", false);
		navigation_audio_stream = getInt("sound", "navigation_audio_stream", AudioManager.STREAM_MUSIC);
		IMD_start_action = getString("intent_muting_device", "start_action", "");
		IMD_stop_action = getString("intent_muting_device", "stop_action", "");
		IMD_exit_action = getString("intent_muting_device", "exit_action", "");
		IMD_category = getString("intent_muting_device", "category", "");
		IMD_component = getString("intent_muting_device", "component", "");
		IMD_app_mute = getBool("intent_muting_device", "app_mute", false);
		def_imei = getString("debug", "imei", null);
		def_locked_to = getString("android", "locked_to", "any");
		String models = getString("android", "gravis71g_build_model_names", "");
		// Split on commas without trimming, so "a, b" gives "a" and " b"; an empty value gives an
		// empty array, not one empty name.
		gravis71g_build_model_names = models.length() == 0 ? new String[0] : models.split(",");
		getdeviceid_gemini = getBool("android", "getdeviceid_gemini", false);
		android_muting_device_name = getString("sound", "android_muting_device_name", "android");
	}

	/**
	 * config.ini in the external files folder, or null when there is none.
	 */
	public static File getFile() {
		File dir = Application.anApplication == null ? null : Application.anApplication.getExternalFilesDir(null);
		return dir == null ? null : new File(dir, FILE_NAME);
	}

	public static String getString(String section, String key, String def) {
		// Both parts are lower-cased to match how reload stored them, so lookups ignore case.
		String value = values.get(section.toLowerCase() + "/" + key.toLowerCase());
		return value == null ? def : value;
	}

	public static int getInt(String section, String key, int def) {
		String value = getString(section, key, null);
		if (value == null)
			return def;
		try {
			// Integer.decode takes decimal, "0x" or "#" hex, and leading-zero octal, so "010"
			// reads as 8 and "0x10" as 16.
			return Integer.decode(value);
		} catch (NumberFormatException e) {
			Application.D2(logname, "[" + section + "] " + key + " is not a number: " + value);
			return def;
		}
	}

	/**
	 * 1, true, yes and on are true; 0, false, no and off are false; anything else gives the default.
	 */
	public static boolean getBool(String section, String key, boolean def) {
		String value = getString(section, key, null);
		if (value == null)
			return def;
		value = value.toLowerCase();
		if (value.equals("1") || value.equals("true") || value.equals("yes") || value.equals("on"))
			return true;
		if (value.equals("0") || value.equals("false") || value.equals("no") || value.equals("off"))
			return false;
		return def;
	}

	/**
	 * Whether the engine starts from its default location before the first fix.
	 */
	public static boolean useDefaultLocation() {
		return getBool("gps", "use_default_location", false);
	}
}
