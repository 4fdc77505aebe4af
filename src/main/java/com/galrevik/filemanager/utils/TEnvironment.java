/*
 * Wraps File.getCanonicalPath so that callers get a string in every case. An IOException is logged
 * and replaced by the absolute path, in which "." and ".." stay unresolved.
 */
package com.galrevik.filemanager.utils;

import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Path helpers for the device's file system, next to android.os.Environment.
 */
public class TEnvironment {
	private static final String TAG = "TEnvironment";

	/**
	 * The canonical form of path: absolute, with ".", ".." and symbolic links resolved, so that
	 * "/sdcard/Download/" and "/storage/emulated/0/Download" compare equal. When the file system
	 * cannot resolve it, the absolute path is returned instead. null stays null.
	 */
	public static String getCanonicalFile(String path) {
		if (path == null) {
			return null;
		}
		File file = new File(path);
		try {
			return file.getCanonicalPath();
		} catch (IOException e) {
			Log.w(TAG, "getCanonicalPath failed: " + path, e);
			return file.getAbsolutePath();
		}
	}
}
