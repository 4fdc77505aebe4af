/*
 * Passed to the package manager as its size callback; only a successful result with stats writes
 * to the AppInfo, which then holds the new total and data sizes.
 */
package android.content.pm;

import com.galrevik.filemanager.app.AppInfo;

/**
 * Receives a package's sizes from the package manager's getPackageSizeInfo and stores them in the
 * app's AppInfo. It lives in android.content.pm beside IPackageStatsObserver, whose Stub it
 * extends.
 */
public class PkgSizeObserver extends IPackageStatsObserver.Stub {

    private final AppInfo mAppInfo;

    public PkgSizeObserver(AppInfo appInfo) {
        mAppInfo = appInfo;
    }

    @Override
    public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
        if (!succeeded || pStats == null) {
            return;
        }
        // The total is code plus data plus cache, e.g. 10 + 4 + 1 MB gives 15 MB.
        mAppInfo.setTotalSize(pStats.codeSize + pStats.dataSize + pStats.cacheSize);
        mAppInfo.setDataSize(pStats.dataSize);
    }
}
