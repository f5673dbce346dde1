package com.cyvotor.igo.javaclient.sdcard;

import com.cyvotor.igo.javaclient.Application;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The memory cards the kernel lists as /sys/block/mmcblkN/device.
 */
public final class Mount {

	private static final String logname = "Mount";

	/**
	 * Root of the block devices; a test may point it at another folder.
	 */
	static File sysBlock = new File("/sys/block");

	/**
	 * @param onlySD	true: only cards whose "type" reads "SD" (not eMMC or SDIO).
	 * @return the CIDs, in the order of the mmcblk directory names, without duplicates.
	 */
	public static Set<String> getCIDs(boolean onlySD) {
		Set<String> cids = new LinkedHashSet<String>();
		File[] blocks = sysBlock.listFiles(new FileFilter() {
			public boolean accept(File file) {
				return file.getName().startsWith("mmcblk");
			}
		});
		if (blocks == null) {
			Application.D5(logname, "getCIDs: cannot list " + sysBlock);
			return cids;
		}
		Arrays.sort(blocks, new Comparator<File>() {
			public int compare(File a, File b) {
				return a.getName().compareTo(b.getName());
			}
		});
		for (File block : blocks) {
			File device = new File(block, "device");
			if (!device.isDirectory())
				continue;
			String cid = readFirstLine(new File(device, "cid"));
			if (cid == null || cid.length() == 0)
				continue;
			if (onlySD) {
				String type = readFirstLine(new File(device, "type"));
				if (!"SD".equals(type)) {
					Application.D5(logname, "getCIDs: " + block.getName() + " is not an SD card (" + type + ")");
					continue;
				}
			}
			Application.D5(logname, "getCIDs: " + block.getName() + " cid " + cid);
			cids.add(cid);
		}
		return cids;
	}

	/**
	 * @return the first line of file, trimmed, or null when it cannot be read.
	 */
	private static String readFirstLine(File file) {
		if (!file.isFile())
			return null;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String line = reader.readLine();
			return line == null ? null : line.trim();
		} catch (IOException e) {
			Application.D5(logname, "readFirstLine: cannot read " + file + ": " + e);
			return null;
		}
		finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
