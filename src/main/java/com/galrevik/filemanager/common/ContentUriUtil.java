/*
 * Resolves the media provider's files-table URI once, when the class loads, and exposes it as a
 * constant. A failed lookup is caught and logged, so the constant is left null instead of class
 * initialization failing.
 */
package com.galrevik.filemanager.common;

import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

/**
 * Content URIs of the media provider that MediaFile works with.
 */
public class ContentUriUtil {

    private static final String TAG = "ContentUriUtil";

    /**
     * The "files" table of the external volume (content://media/external/file), which holds a
     * row for every file the media scanner knows, whatever its type. Null when the platform has no
     * such table (before Android 3.0), which turns MediaFile off.
     */
    public static final Uri FILES_URI = getFilesUri();

    private static Uri getFilesUri() {
        try {
            // Catching Throwable also covers NoClassDefFoundError and NoSuchMethodError, which are
            // Errors rather than Exceptions.
            return MediaStore.Files.getContentUri("external");
        } catch (Throwable e) {
            // MediaStore.Files is missing on very old platforms.
            Log.w(TAG, "MediaStore.Files not available", e);
            return null;
        }
    }
}
