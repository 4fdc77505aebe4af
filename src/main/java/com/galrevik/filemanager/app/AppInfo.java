/*
 * Holds the fields of one app row as plain mutable properties: each getter returns what its setter
 * last stored, with no checks and no derived values. Whatever builds the list fills it, and the
 * row and sort code read it.
 */
package com.galrevik.filemanager.app;

import android.graphics.drawable.Drawable;

/**
 * One launcher app of the older app manager: what its list row shows and sorts by.
 */
public class AppInfo {
    private String mAppName;
    private String mPackageName;
    /**
     * Nothing is set by default: name, package and icon start null, the flag false and both sizes
     * 0 until a setter runs.
     */
    private Drawable mAppIcon;
    private boolean mPreInstalled;
    private long mTotalSize;
    private long mDataSize;

    public String getAppName() {
        return mAppName;
    }

    public void setAppName(String appName) {
        mAppName = appName;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    public Drawable getAppIcon() {
        return mAppIcon;
    }

    public void setAppIcon(Drawable appIcon) {
        mAppIcon = appIcon;
    }

    public boolean isPreInstalled() {
        return mPreInstalled;
    }

    public void setPreInstalled(boolean preInstalled) {
        mPreInstalled = preInstalled;
    }

    /** Code, data and cache together, in bytes. */
    public long getTotalSize() {
        return mTotalSize;
    }

    public void setTotalSize(long totalSize) {
        mTotalSize = totalSize;
    }

    public long getDataSize() {
        return mDataSize;
    }

    public void setDataSize(long dataSize) {
        mDataSize = dataSize;
    }
}
