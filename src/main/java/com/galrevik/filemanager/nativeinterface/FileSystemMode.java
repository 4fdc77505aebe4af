/*
 * Tests only the read-only bit of a file system's statvfs flags. The two checks are exact
 * opposites, and no other bit changes their result.
 */
package com.galrevik.filemanager.nativeinterface;

/**
 * Reads the statvfs(3) f_flag bits of FileSystemStatData.mFlags.
 */
public class FileSystemMode {

    /** ST_RDONLY: mounted read-only. */
    public static final long ST_RDONLY = 1L;

    public static boolean isReadOnly(long flags) {
        return (flags & ST_RDONLY) != 0;
    }

    public static boolean isReadWrite(long flags) {
        return (flags & ST_RDONLY) == 0;
    }
}
