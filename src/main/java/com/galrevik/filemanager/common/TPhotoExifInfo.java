/*
 * Reads, once in its constructor, every photo detail the dialog shows into public fields from one
 * ExifInterface. Where EXIF keeps a value in more than one place, the fields fall back in steps.
 * The time takes the original capture time, then the file time, parsed and reformatted. The size
 * takes the image size tags, then the pixel dimension tags, then the bitmap header. Nothing is
 * read again later, so the object is a snapshot of the file at construction.
 */
package com.galrevik.filemanager.common;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import com.galrevik.filemanager.utils.TimeUtils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The EXIF fields of a photo (JPEG and the other formats ExifInterface reads) that the detail
 * dialog shows. Text fields are null and number fields 0 when the photo does not carry them.
 */
public class TPhotoExifInfo {

    private static final String TIME_FORMAT = "MM/dd/yyyy HH:mm:ss a";
    /**
     * The layout EXIF stores times in: colons between date parts, 24-hour clock.
     */
    private static final String EXIF_TIME_FORMAT = "yyyy:MM:dd HH:mm:ss";

    /** Time the photo was taken, as "MM/dd/yyyy HH:mm:ss a" */
    public String formatTime;
    /** GPS position in degrees, e.g. "116.397128" (east positive) */
    public String longitude;
    /** GPS position in degrees, e.g. "39.907500" (north positive) */
    public String latitude;
    /**
     * Pixels, as are imageLength's; 0 when no source gave a size.
     */
    public int imageWidth;
    public int imageLength;
    /** Clockwise rotation in degrees that shows the photo upright: 0, 90, 180 or 270 */
    public int orientation;
    /**
     * make, model and ISOSpeedRatings are trimmed, and null when missing or blank.
     */
    public String make;
    public String model;
    /** 0 auto, 1 manual */
    public int whiteBalance;
    /** EXIF flash value: bit 0 set when the flash fired */
    public int flash;
    /** e.g. "1/125 s" */
    public String exposureTime;
    public String ISOSpeedRatings;

    /**
     * Reads the photo at path (a local file).
     *
     * @throws IOException when the file cannot be read
     */
    @SuppressWarnings("deprecation")
    public TPhotoExifInfo(Context context, String path) throws IOException {
        // An unreadable file throws IOException from here, out of the constructor, so no
        // half-filled object exists.
        ExifInterface exif = new ExifInterface(path);

        // The capture time is preferred; the plain DateTime tag is used only when it is missing or
        // blank.
        String strTime = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
        if (isEmpty(strTime)) {
            strTime = exif.getAttribute(ExifInterface.TAG_DATETIME);
        }
        if (!isEmpty(strTime)) {
            try {
                // EXIF keeps the camera's wall-clock time; read and written in one zone it stays.
                Date date = new SimpleDateFormat(EXIF_TIME_FORMAT, Locale.US).parse(strTime.trim());
                // Parsed with Locale.US so the digits parse under any default locale.
                if (date != null) {
                    formatTime = TimeUtils.convertMillisToDate(context, date.getTime(), TIME_FORMAT);
                }
            } catch (ParseException e) {
                // An unparseable time leaves formatTime null, the same as a missing one.
                formatTime = null;
            }
        }

        float[] latLong = new float[2];
        // getLatLong returns false without GPS tags, leaving both fields null; south and west come
        // out negative.
        if (exif.getLatLong(latLong)) {
            // Locale.US keeps a dot as the decimal separator whatever the device locale is.
            latitude = String.format(Locale.US, "%.6f", latLong[0]);
            longitude = String.format(Locale.US, "%.6f", latLong[1]);
        }

        imageWidth = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
        imageLength = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
        // If either value is 0 or missing, both are taken from the next source, so width and
        // length always come from the same tags.
        if (imageWidth <= 0 || imageLength <= 0) {
            imageWidth = exif.getAttributeInt(ExifInterface.TAG_PIXEL_X_DIMENSION, 0);
            imageLength = exif.getAttributeInt(ExifInterface.TAG_PIXEL_Y_DIMENSION, 0);
        }
        if (imageWidth <= 0 || imageLength <= 0) {
            // No size in the tags: the image header has it.
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inJustDecodeBounds reads only the header, so no pixels are decoded. A file that
            // cannot be decoded leaves out values below 0, which Math.max turns into 0.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            imageWidth = Math.max(0, options.outWidth);
            imageLength = Math.max(0, options.outHeight);
        }

        orientation = toDegrees(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL));
        make = trimToNull(exif.getAttribute(ExifInterface.TAG_MAKE));
        model = trimToNull(exif.getAttribute(ExifInterface.TAG_MODEL));
        // A missing tag reads as 0, which is auto.
        whiteBalance = exif.getAttributeInt(ExifInterface.TAG_WHITE_BALANCE, 0);
        flash = exif.getAttributeInt(ExifInterface.TAG_FLASH, 0);
        // A missing exposure tag reads as 0, which formatExposure turns into null.
        exposureTime = formatExposure(exif.getAttributeDouble(ExifInterface.TAG_EXPOSURE_TIME, 0));
        ISOSpeedRatings = trimToNull(exif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS));
    }

    /**
     * EXIF orientation codes 1-8 to the rotation they ask for; mirrored codes take the rotation
     * of their unmirrored pair.
     */
    private static int toDegrees(int exifOrientation) {
        // FLIP_HORIZONTAL needs no turn and falls to 0 together with NORMAL and unknown codes.
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
            case ExifInterface.ORIENTATION_TRANSPOSE:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
            case ExifInterface.ORIENTATION_TRANSVERSE:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Seconds as a camera shows them: 0.008 gives "1/125 s", 2.5 gives "2.5 s".
     */
    private static String formatExposure(double seconds) {
        if (seconds <= 0) {
            return null;
        }
        if (seconds < 1) {
            // 1/seconds is rounded: 0.008 gives 125, so "1/125 s"; 0.3 gives 3.33, so "1/3 s".
            return "1/" + Math.round(1 / seconds) + " s";
        }
        String strValue = String.format(Locale.US, "%.1f", seconds);
        // A whole number drops its ".0": 2.0 becomes "2 s", while 2.5 stays "2.5 s".
        if (strValue.endsWith(".0")) {
            strValue = strValue.substring(0, strValue.length() - 2);
        }
        return strValue + " s";
    }

    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.length() == 0 ? null : trimmed;
    }

    private static boolean isEmpty(String value) {
        // Blank text counts as empty, so a time tag of spaces falls back to DateTime.
        return value == null || value.trim().length() == 0;
    }
}
