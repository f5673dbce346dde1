package com.cyvotor.igo.javaclient;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Prepares the data folder before the engine starts.
 */
public final class DataInstaller {
	private static final String logname = "DataInstaller";
	/**
	 * Present in the data folder when the user data is to be reset.
	 */
	static final String FACTORY_RESET = "factory_reset";
	/**
	 * The engine's saved user data in the data folder.
	 */
	static final String SAVE_FOLDER = "save";

	public static void checkFactoryReset(IgoActivity activity) {
		File dir = Application.getDataFolder();
		if (dir == null) {
			Application.D2(logname, "no data folder");
			return;
		}
		File marker = new File(dir, FACTORY_RESET);
		if (marker.exists()) {
			Application.D3(logname, "factory reset: deleting saved data");
			delete(new File(dir, SAVE_FOLDER));
			marker.delete();
		}
		// the data is set up for this version: the next start says loading
		try {
			FileWriter writer = new FileWriter(new File(dir, Application.SENTINEL));
			try {
				writer.write(Application.anApplication.getString(R.string.app_version));
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			Application.D1(logname, "cannot write the sentinel", e);
		}
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children)
				delete(child);
		}
		file.delete();
	}
}
