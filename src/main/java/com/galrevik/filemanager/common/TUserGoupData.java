/*
 * Builds the list of numeric user and group ids offered for chown and chgrp, each paired with a
 * name and ordered by id. getAll reads /etc/passwd and then /etc/group into one id-to-name map,
 * where the first name given to an id wins. Only when neither file yields any entry does it fall
 * back to the built-in table of fixed system ids, plus one generated name for each installed app's
 * uid. Every source writes into the same TreeMap, so ids are unique and the list comes out in
 * ascending order.
 */
package com.galrevik.filemanager.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The user and group ids a file can be given with chown/chgrp, with their names, as the
 * permission rows of the detail dialog offer them. On Android the ids share one space: the fixed
 * system ids (root, system, shell, sdcard_rw ...) and one id per installed app, named "u0_a52"
 * and so on. Where the system keeps a user database (/etc/passwd and /etc/group), its entries are
 * used instead, since those are the names stat reports for files.
 */
public class TUserGoupData {
	private static final String TAG = "TUserGoupData";

	private static final String PASSWD = "/etc/passwd";
	private static final String GROUP = "/etc/group";

	/** First id given to apps, and the span of ids of one device user. */
	private static final int FIRST_APPLICATION_UID = 10000;
	/**
	 * Android gives each device user a block of 100000 uids; the remainder within a block decides
	 * whether an id belongs to an app (10000 and up) or is a fixed system id.
	 */
	private static final int PER_USER_RANGE = 100000;

	/** The fixed ids of the Android system, with the names its user database gives them. */
	private static final Object[][] ANDROID_IDS = {
		{0L, "root"}, {1000L, "system"}, {1001L, "radio"}, {1002L, "bluetooth"},
		{1003L, "graphics"}, {1004L, "input"}, {1005L, "audio"}, {1006L, "camera"},
		{1007L, "log"}, {1008L, "compass"}, {1009L, "mount"}, {1010L, "wifi"},
		{1011L, "adb"}, {1012L, "install"}, {1013L, "media"}, {1014L, "dhcp"},
		{1015L, "sdcard_rw"}, {1016L, "vpn"}, {1017L, "keystore"}, {1018L, "usb"},
		{1019L, "drm"}, {1020L, "mdnsr"}, {1021L, "gps"}, {1023L, "media_rw"},
		{1024L, "mtp"}, {1026L, "drmrpc"}, {1027L, "nfc"}, {1028L, "sdcard_r"},
		{1029L, "clat"}, {1030L, "loop_radio"}, {1031L, "mediadrm"}, {1032L, "package_info"},
		{1033L, "sdcard_pics"}, {1034L, "sdcard_av"}, {1035L, "sdcard_all"}, {1036L, "logd"},
		{1037L, "shared_relro"}, {2000L, "shell"}, {2001L, "cache"}, {2002L, "diag"},
		{3001L, "net_bt_admin"}, {3002L, "net_bt"}, {3003L, "inet"}, {3004L, "net_raw"},
		{3005L, "net_admin"}, {3006L, "net_bw_stats"}, {3007L, "net_bw_acct"},
		{9997L, "everybody"}, {9998L, "misc"}, {9999L, "nobody"}
	};

	/**
	 * One user or group.
	 */
	public static class Data {
		public long id;
		public String name;

		public Data(long id, String name) {
			this.id = id;
			this.name = name;
		}

		@Override
		public String toString() {
			// Shows both parts, as "shell(2000)", so two ids that share a name can be told apart.
			return name + "(" + id + ")";
		}
	}

	/**
	 * All users and groups, ordered by id, each id once. Reads files and asks the package
	 * manager, so call it off the main thread.
	 */
	public static List<Data> getAll(Context context) {
		// A TreeMap keeps the ids sorted, so the returned list is ascending without a separate
		// sort, and each key holds only one name.
		Map<Long, String> names = new TreeMap<Long, String>();

		// The system's own database comes first; group names only fill ids no user has.
		readIdFile(PASSWD, names);
		readIdFile(GROUP, names);

		// The fallback runs only when both files gave nothing: if either one names even a single
		// id, the fixed table and the app ids are not added at all.
		if (names.isEmpty()) {
			for (Object[] aid : ANDROID_IDS) {
				names.put((Long) aid[0], (String) aid[1]);
			}
			addAppIds(context, names);
		}

		List<Data> result = new ArrayList<Data>(names.size());
		for (Map.Entry<Long, String> entry : names.entrySet()) {
			result.add(new Data(entry.getKey(), entry.getValue()));
		}
		return result;
	}

	/**
	 * Android's name of an app id: u<user>_a<n>, for example 10052 gives "u0_a52".
	 */
	static String appIdName(long uid) {
		// Worked example: uid 1010123 gives user 10 (1010123 / 100000) and remainder 10123, so the
		// name is "u10_a123".
		long userId = uid / PER_USER_RANGE;
		long appId = uid % PER_USER_RANGE;
		return "u" + userId + "_a" + (appId - FIRST_APPLICATION_UID);
	}

	private static void addAppIds(Context context, Map<Long, String> names) {
		if (context == null) {
			return;
		}
		PackageManager pm = context.getPackageManager();
		List<ApplicationInfo> apps;
		// A runtime failure of the package manager leaves the map with only the fixed ids, rather
		// than making getAll fail.
		try {
			apps = pm.getInstalledApplications(0);
		} catch (RuntimeException e) {
			Log.w(TAG, "no app list: " + e);
			return;
		}
		if (apps == null) {
			return;
		}
		for (ApplicationInfo app : apps) {
			long uid = app.uid;
			// System apps may run as a fixed id (system, radio ...), which is already named.
			if (uid % PER_USER_RANGE >= FIRST_APPLICATION_UID && !names.containsKey(uid)) {
				names.put(uid, appIdName(uid));
			}
		}
	}

	/**
	 * Reads a passwd(5) or group(5) file: "name:password:id:...". Ids already named are kept.
	 */
	private static void readIdFile(String path, Map<Long, String> names) {
		File file = new File(path);
		// A missing or unreadable file adds nothing, which is how getAll finds out that no
		// database exists.
		if (!file.canRead()) {
			return;
		}
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				// For "shell:x:2000:2000::/:/bin/sh" the fields give name "shell" and id 2000;
				// split drops trailing empty fields, so a line such as "name:x:" has fewer than
				// three and is skipped.
				String[] fields = line.split(":");
				if (fields.length < 3 || fields[0].length() == 0) {
					continue;
				}
				try {
					long id = Long.parseLong(fields[2].trim());
					// An id named earlier, from this file or from passwd, keeps its first name.
					if (!names.containsKey(id)) {
						names.put(id, fields[0]);
					}
				} catch (NumberFormatException e) {
					// a malformed line names nothing
				}
			}
		} catch (IOException e) {
			Log.w(TAG, "cannot read " + path + ": " + e);
		} finally {
			// The reader is closed here whether the loop ended normally or with an IOException.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// nothing to do
				}
			}
		}
	}
}
