/*
 * Result holder that NativeUtils.fileSystemStat fills with both fields together.
 */
package com.galrevik.filemanager.nativeinterface;

/**
 * One mounted file system: where it is mounted and its statvfs(3) flags (see FileSystemMode).
 */
public class FileSystemStatData {
    public String mMountDir;
    public long mFlags;
}
