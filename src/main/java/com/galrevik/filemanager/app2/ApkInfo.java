/*
 * Plain holder that SearchApkFromPath.readApk fills once per APK found and hands to apkFound; it
 * has no logic.
 */
package com.galrevik.filemanager.app2;

import android.graphics.drawable.Drawable;

/**
 * An APK file found on the storage, with what its manifest names.
 */
public class ApkInfo {
	/** full path of the file */
	public String mFilePath;
	/** file length in bytes */
	public long mFileSize;
	public String mPackageName;
	/** the application label, or the file name when the APK has none */
	public String mAppName;
	/**
	 * Null when loading the icon ran out of memory.
	 */
	public Drawable mIcon;
}
