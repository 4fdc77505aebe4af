/*
 * Builds the storage list in two passes. First comes the primary storage. Then the
 * SECONDARY_STORAGE entries are merged with the /proc/mounts lines that isStorageMount accepts,
 * deduplicated by canonical path against the primary storage, and filtered down to readable
 * folders that have a size. newStorageData measures each kept path. No state is kept between
 * calls.
 */
package com.galrevik.filemanager.utils;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Finds the device's storages: the primary external storage that android.os.Environment reports,
 * followed by any further mounted volumes (removable SD cards, USB drives) found in the
 * SECONDARY_STORAGE variable and in /proc/mounts. The list is built on each call, so a card
 * inserted or removed meanwhile is seen.
 */
public class TStorageOptions {
	private static final String TAG = "TStorageOptions";

	private static final String PROC_MOUNTS = "/proc/mounts";

	/**
	 * File systems that removable volumes are mounted with, directly or through Android's
	 * emulation layers.
	 */
	private static final Set<String> STORAGE_FS_TYPES = new HashSet<String>(Arrays.asList("vfat", "exfat",
			"texfat", "sdfat", "ntfs", "fuse", "fuseblk", "sdcardfs", "esdfs"));

	/**
	 * Mount points under these parts belong to the system or are views of the primary storage, and
	 * are not listed.
	 */
	private static final String[] EXCLUDED_PATH_PARTS = { "/emulated", "/self", "/asec", "/obb", "/secure",
			"/runtime", "/media_rw", "/expand", "/appfuse", "/user", "/pass_through" };

	/**
	 * One storage: its mount point, a name to show, and its space in bytes.
	 */
	public static class TStorageData {
		/** mount point, such as /storage/emulated/0 or /storage/1234-ABCD */
		public String path;
		/** name to show: "sdcard" for the primary storage, the mount point's folder name otherwise */
		public String label;
		/** bytes in use */
		public long usedSpace;
		/** size of the volume in bytes */
		public long totalSpace;
	}

	/**
	 * The mounted storages, primary first. Never null; empty when none is readable.
	 */
	public static List<TStorageData> getExternalDirs() {
		List<TStorageData> ret = new ArrayList<TStorageData>();
		// The primary storage is listed under the path Environment reports, not its canonical
		// form; the canonical form is used only for the duplicate check.
		String primary = getPrimaryStoragePath();
		if (primary != null) {
			ret.add(newStorageData(primary, "sdcard"));
		}
		for (String path : getSecondaryStoragePaths()) {
			// The label is the mount point's last folder name, so /storage/1234-ABCD is shown as
			// "1234-ABCD".
			ret.add(newStorageData(path, new File(path).getName()));
		}
		return ret;
	}

	/**
	 * The primary external storage's path as Environment gives it, or null when it is neither
	 * mounted nor a readable folder.
	 */
	static String getPrimaryStoragePath() {
		File dir = Environment.getExternalStorageDirectory();
		if (dir == null) {
			return null;
		}
		String state = Environment.getExternalStorageState();
		boolean mounted = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
		// Some systems report another state for a storage that is in fact there; a readable
		// folder counts as present.
		if (mounted || (dir.isDirectory() && dir.canRead())) {
			return dir.getPath();
		}
		return null;
	}

	/**
	 * Mount points of the readable storages other than the primary one, in canonical form and
	 * without duplicates.
	 */
	static List<String> getSecondaryStoragePaths() {
		// The LinkedHashSet drops exact repeats and keeps insertion order, so environment entries
		// are listed ahead of /proc/mounts ones.
		Set<String> candidates = new LinkedHashSet<String>();

		// Older systems name their extra volumes here, separated by ':'.
		String secondary = System.getenv("SECONDARY_STORAGE");
		if (secondary != null) {
			// File.pathSeparator is ":", so "/storage/sdcard1:/storage/usb" gives two candidates.
			// The empty piece in "a::b" is skipped.
			for (String path : secondary.split(File.pathSeparator)) {
				if (path.trim().length() > 0) {
					candidates.add(path.trim());
				}
			}
		}
		candidates.addAll(readMountPoints());

		Set<String> seen = new HashSet<String>();
		String primary = getPrimaryStoragePath();
		if (primary != null) {
			// Seeding the set with the primary storage's canonical path drops any candidate that
			// is the primary storage under another spelling.
			seen.add(TEnvironment.getCanonicalFile(primary));
		}

		List<String> ret = new ArrayList<String>();
		for (String path : candidates) {
			String canonical = TEnvironment.getCanonicalFile(path);
			if (seen.contains(canonical)) {
				continue;
			}
			// The path is marked as seen before the readability check, so another spelling of an
			// unreadable folder is not tested again.
			seen.add(canonical);
			File dir = new File(canonical);
			// A volume that is listed but not mounted has no size.
			if (dir.isDirectory() && dir.canRead() && dir.getTotalSpace() > 0) {
				ret.add(canonical);
			}
		}
		return ret;
	}

	/**
	 * Mount points in /proc/mounts that look like user storage volumes: under /storage or /mnt,
	 * with a file system from STORAGE_FS_TYPES.
	 */
	private static List<String> readMountPoints() {
		List<String> ret = new ArrayList<String>();
		File mounts = new File(PROC_MOUNTS);
		if (!mounts.canRead()) {
			return ret;
		}
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(mounts));
			String line;
			while ((line = reader.readLine()) != null) {
				// device mount_point fs_type options dump pass
				String[] fields = line.split("\\s+");
				// A line with fewer than three fields has no file-system type and is skipped
				// rather than failing.
				if (fields.length < 3) {
					continue;
				}
				// /proc/mounts writes spaces in paths as escapes, so a path stays one field when
				// split; it is unescaped only after splitting.
				String mountPoint = unescape(fields[1]);
				// Lower-cased so that a type such as "VFAT" still matches the set.
				String fsType = fields[2].toLowerCase(Locale.US);
				if (isStorageMount(mountPoint, fsType)) {
					ret.add(mountPoint);
				}
			}
		} catch (IOException e) {
			// A read error keeps the mount points collected before it.
			Log.w(TAG, "read " + PROC_MOUNTS + " failed", e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// nothing left to do
				}
			}
		}
		return ret;
	}

	private static boolean isStorageMount(String mountPoint, String fsType) {
		if (!STORAGE_FS_TYPES.contains(fsType)) {
			return false;
		}
		// The trailing slash in each prefix rejects "/storage" itself and names such as "/mntx".
		if (!mountPoint.startsWith("/storage/") && !mountPoint.startsWith("/mnt/")) {
			return false;
		}
		for (String part : EXCLUDED_PATH_PARTS) {
			// The parts match anywhere in the path, so "/mnt/media_rw/1234-ABCD" is dropped.
			if (mountPoint.contains(part)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * /proc/mounts writes space, tab, newline and backslash in paths as octal escapes such as
	 * "\040".
	 */
	private static String unescape(String field) {
		if (field.indexOf('\\') < 0) {
			return field;
		}
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < field.length()) {
			char c = field.charAt(i);
			// A backslash that is not followed by three octal digits is copied as it is.
			if (c == '\\' && isOctal(field, i + 1)) {
				// "\040" gives Integer.parseInt("040", 8) = 32, a space. The backslash and its
				// three digits become one character.
				sb.append((char) Integer.parseInt(field.substring(i + 1, i + 4), 8));
				i += 4;
			} else {
				sb.append(c);
				i++;
			}
		}
		return sb.toString();
	}

	private static boolean isOctal(String str, int start) {
		// Three characters must remain after the backslash, or the substring would run past the
		// end of the string.
		if (start + 3 > str.length()) {
			return false;
		}
		for (int i = start; i < start + 3; i++) {
			char c = str.charAt(i);
			if (c < '0' || c > '7') {
				return false;
			}
		}
		return true;
	}

	private static TStorageData newStorageData(String path, String label) {
		TStorageData data = new TStorageData();
		File dir = new File(path);
		data.path = path;
		data.label = label;
		data.totalSpace = dir.getTotalSpace();
		// Used space is the total minus the free space; Math.max keeps it at 0 or above if the two
		// reads disagree.
		data.usedSpace = Math.max(0, data.totalSpace - dir.getFreeSpace());
		return data;
	}
}
