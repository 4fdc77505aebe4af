/*
 * Walks folders recursively for APK files. search lists each folder and recurses into sub folders
 * while nDepth < nMaxDepth. For each file ending in ".apk" it calls scanning, reads the file with
 * readApk and hands a non-null result to apkFound. isStop is polled before each folder and each
 * entry, so a stop takes effect between files. The Context is kept only to reach the package
 * manager.
 */
package com.galrevik.filemanager.app2;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.Locale;

/**
 * Walks a folder tree for ".apk" files and reports each one it can read, with its manifest's
 * package, label and icon. Subclasses receive the results; the walk runs on the caller's thread.
 */
public abstract class SearchApkFromPath {

	private static final String APK_SUFFIX = ".apk";

	private Context mContext = null;

	public SearchApkFromPath(Context context) {
		mContext = context;
	}

	/**
	 * Searches strPath, which lies nDepth levels below the start, and its sub folders down to
	 * nMaxDepth levels below the start: search(root, 2, 0) looks at root, root/a and root/a/b.
	 * Stops as soon as isStop() answers true.
	 */
	public void search(String strPath, int nMaxDepth, int nDepth) {
		if (strPath == null || isStop()) {
			return;
		}
		// listFiles gives null when the path is no folder or cannot be read; that folder is then
		// skipped instead of failing the walk.
		File[] files = new File(strPath).listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (isStop()) {
				return;
			}
			if (file.isDirectory()) {
				// With nMaxDepth 0, only the start folder's own files are read.
				if (nDepth < nMaxDepth) {
					search(file.getPath(), nMaxDepth, nDepth + 1);
				}
			} else if (file.getName().toLowerCase(Locale.US).endsWith(APK_SUFFIX)) {
				scanning(file.getName());
				ApkInfo apkInfo = readApk(file);
				if (apkInfo != null) {
					apkFound(apkInfo);
				}
			}
		}
	}

	/**
	 * Null when the file is no readable package.
	 */
	private ApkInfo readApk(File file) {
		PackageManager pm = mContext.getPackageManager();
		String strPath = file.getPath();
		// A broken file, or one that is no package, gives null here and is not reported.
		PackageInfo packageInfo = pm.getPackageArchiveInfo(strPath, 0);
		if (packageInfo == null || packageInfo.applicationInfo == null) {
			return null;
		}
		// Label and icon are resources of the APK itself; the paths tell the package manager where
		// to load them from.
		ApplicationInfo appInfo = packageInfo.applicationInfo;
		appInfo.sourceDir = strPath;
		appInfo.publicSourceDir = strPath;

		ApkInfo apkInfo = new ApkInfo();
		apkInfo.mFilePath = strPath;
		apkInfo.mFileSize = file.length();
		apkInfo.mPackageName = packageInfo.packageName;
		CharSequence label = appInfo.loadLabel(pm);
		apkInfo.mAppName = (label == null || label.length() == 0) ? file.getName() : label.toString();
		// A very large icon can exhaust memory; the APK is then still reported, with no icon.
		try {
			apkInfo.mIcon = appInfo.loadIcon(pm);
		} catch (OutOfMemoryError e) {
			apkInfo.mIcon = null;
		}
		return apkInfo;
	}

	/**
	 * Called for each APK found.
	 */
	public abstract void apkFound(ApkInfo apkinfo);

	/**
	 * Called with the name of each APK file before it is read.
	 */
	public abstract void scanning(String strFileName);

	/**
	 * Polled during the walk; true ends it.
	 */
	public abstract boolean isStop();
}
