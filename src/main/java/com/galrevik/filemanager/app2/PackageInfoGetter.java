/*
 * Returns the storage sizes of one installed package. getpkginfo asks queryPackageStats, which
 * invokes the package manager's size call by reflection and blocks on a latch until the observer
 * answers or the timeout passes. When that gives nothing, an empty PackageStats is filled with
 * only the APK file's length. Each call has its own latch and result holder, so calls share no
 * state.
 */
package com.galrevik.filemanager.app2;

import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Reads an installed package's code, data and cache sizes. The package manager answers through a
 * callback on the main thread, so this must be called from a worker thread, which waits for it.
 */
public class PackageInfoGetter {

	private static final String TAG = "PackageInfoGetter";

	/** How long to wait for the package manager's answer. */
	private static final long STATS_TIMEOUT_MS = 3000;

	/**
	 * Never null. When the package manager gives no sizes (the call is refused or times out), the
	 * APK file's length is reported as the code size and data and cache are 0.
	 */
	public PackageStats getpkginfo(String packageName, PackageManager pm) {
		PackageStats stats = queryPackageStats(packageName, pm);
		if (stats == null) {
			stats = new PackageStats(packageName);
			try {
				ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
				// Without a source path the code size stays 0, like the other sizes.
				if (info.sourceDir != null) {
					stats.codeSize = new File(info.sourceDir).length();
				}
			} catch (PackageManager.NameNotFoundException e) {
				Log.w(TAG, "package gone: " + packageName);
			}
		}
		return stats;
	}

	private PackageStats queryPackageStats(String packageName, PackageManager pm) {
		// A one-slot holder the callback can write to; countDown happens before await returns, so
		// this thread sees the stored value.
		final PackageStats[] result = new PackageStats[1];
		final CountDownLatch latch = new CountDownLatch(1);
		IPackageStatsObserver.Stub observer = new IPackageStatsObserver.Stub() {
			@Override
			public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
				// A failed answer still counts down, so the wait ends at once and the fallback is
				// used.
				if (succeeded) {
					result[0] = pStats;
				}
				latch.countDown();
			}
		};
		try {
			// getPackageSizeInfo is not part of the public API, so it is looked up by name.
			Method getPackageSizeInfo = pm.getClass().getMethod("getPackageSizeInfo", String.class,
					IPackageStatsObserver.class);
			getPackageSizeInfo.invoke(pm, packageName, observer);
			// On timeout null is returned and the fallback is used; an answer that arrives later
			// is not seen by this call.
			if (!latch.await(STATS_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
				Log.w(TAG, "no size answer for " + packageName);
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag that await cleared.
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			Log.w(TAG, "getPackageSizeInfo failed for " + packageName + ": " + e);
		}
		return result[0];
	}
}
