/*
 * Reads the EXIF orientation tag of a picture file and turns it into the clockwise rotation that
 * shows it upright, treating every failure as no rotation.
 */
package com.galrevik.filemanager.common;

import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;

/**
 * Helpers for picture files.
 */
public class PictureUtil {
    private static final String TAG = "PictureUtil";

    /**
     * Only static helpers; no instances.
     */
    private PictureUtil() {
    }

    /**
     * How far the picture at path must be turned clockwise to stand upright, in degrees (0, 90,
     * 180 or 270), as its EXIF orientation tells. 0 for a picture without that tag and for files
     * ExifInterface cannot read.
     */
    public static int readPictureAngle(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Mirrored codes (flip, transpose, transverse) fall to default and give 0 here, unlike
            // TPhotoExifInfo.toDegrees.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            Log.w(TAG, "cannot read the orientation of " + path, e);
            return 0;
        } catch (RuntimeException e) {
            Log.w(TAG, "cannot read the orientation of " + path, e);
            return 0;
        }
    }
}
