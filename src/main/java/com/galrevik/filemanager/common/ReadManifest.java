/*
 * A lazily built singleton that loads the application's manifest meta-data once through
 * PackageManager and answers integer lookups from it. getInstance and getMetaData are
 * synchronized, so the first load is not done twice by racing threads. If the load fails, or the
 * manifest has no meta-data, the bundle stays null and the next lookup tries again.
 */
package com.galrevik.filemanager.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Reads the &lt;meta-data&gt; entries of the manifest's &lt;application&gt;, such as
 * rootServerCode, the version of the root server that the app ships.
 */
public class ReadManifest {
	private static final String TAG = "ReadManifest";

	private static ReadManifest sInstance;

	/**
	 * The application's meta-data, read once.
	 */
	private Bundle mMetaData;

	private ReadManifest() {
	}

	public static synchronized ReadManifest getInstance() {
		if (sInstance == null) {
			sInstance = new ReadManifest();
		}
		return sInstance;
	}

	/**
	 * The integer value of the application's meta-data entry name, or 0 when there is no such
	 * entry or it holds no number. A value written as text ("12") is read as a number too.
	 */
	public int getMetaApplication(Context context, String name) {
		Bundle metaData = getMetaData(context);
		// A missing bundle and a missing key both give 0, the same as a key whose value is not a
		// number.
		if (metaData == null || !metaData.containsKey(name)) {
			Log.w(TAG, "no meta-data " + name);
			return 0;
		}
		Object value = metaData.get(name);
		if (value instanceof Number) {
			// Any number type is cut to int: a float 1.5 gives 1.
			return ((Number) value).intValue();
		}
		if (value != null) {
			try {
				// Text is trimmed first: " 12 " gives 12, "abc" is logged and gives 0.
				return Integer.parseInt(value.toString().trim());
			} catch (NumberFormatException e) {
				Log.w(TAG, "meta-data " + name + " is no number: " + value);
			}
		}
		return 0;
	}

	private synchronized Bundle getMetaData(Context context) {
		// With a null context nothing is loaded and the cached bundle, possibly null, is returned.
		if (mMetaData == null && context != null) {
			try {
				ApplicationInfo info = context.getPackageManager().getApplicationInfo(
						context.getPackageName(), PackageManager.GET_META_DATA);
				mMetaData = info.metaData;
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, "cannot read the manifest of " + context.getPackageName(), e);
			}
		}
		return mMetaData;
	}
}
