/*
 * Builds once a list of folders, the fixed su locations followed by the folders of $PATH. Each
 * query then checks whether any of them holds an executable regular file named su.
 */
package com.galrevik.filemanager.core;

import android.util.Log;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Tells whether the device offers root, that is whether an executable su binary is installed.
 * It only looks for the binary and never runs it, so it is quick enough for the main thread and
 * never brings up a superuser prompt; whether su then grants root is up to su itself.
 */
public class TRootChecker {

	private static final String TAG = "TRootChecker";

	private static final String SU = "su";

	/**
	 * Where su is installed on rooted devices, besides the directories of $PATH.
	 */
	private static final String[] SU_DIRS = {
			"/system/bin", "/system/xbin", "/system/sbin", "/sbin", "/su/bin", "/su/xbin",
			"/vendor/bin", "/data/local/xbin", "/data/local/bin", "/data/local"
	};

	private static TRootChecker sSingleton;

	private final String[] mSearchDirs;

	private TRootChecker() {
		// LinkedHashSet keeps the fixed folders first and drops $PATH entries already listed;
		// empty $PATH entries are skipped.
		Set<String> dirs = new LinkedHashSet<String>();
		for (String dir : SU_DIRS) {
			dirs.add(dir);
		}
		String strPath = System.getenv("PATH");
		if (strPath != null) {
			for (String dir : strPath.split(File.pathSeparator)) {
				if (dir.length() > 0) {
					dirs.add(dir);
				}
			}
		}
		// $PATH is read only here, so a later change to it is not seen.
		mSearchDirs = dirs.toArray(new String[dirs.size()]);
	}

	public static synchronized TRootChecker getSingleton() {
		// Lazy creation under the class lock, so concurrent first calls build one instance.
		if (sSingleton == null) {
			sSingleton = new TRootChecker();
		}
		return sSingleton;
	}

	/**
	 * Looked up on every call, so installing or removing su is seen at once.
	 */
	public boolean isRootEnvironment() {
		for (String dir : mSearchDirs) {
			File su = new File(dir, SU);
			// A folder named su, or a file without the execute bit, does not count.
			if (su.isFile() && su.canExecute()) {
				Log.d(TAG, "su found: " + su.getPath());
				return true;
			}
		}
		return false;
	}
}
