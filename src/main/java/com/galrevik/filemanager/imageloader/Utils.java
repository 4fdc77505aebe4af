/*
 * A single check, read from Build.VERSION.SDK_INT at each call, so it reflects the device the app
 * runs on.
 */
package com.galrevik.filemanager.imageloader;

import android.os.Build;

/**
 * Platform version checks used by the picture screens and the file operations.
 */
public final class Utils {

	private Utils() {
	}

	/**
	 * True on Android 4.4 (KitKat) and later.
	 */
	public static boolean hasKitKat() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}
}
