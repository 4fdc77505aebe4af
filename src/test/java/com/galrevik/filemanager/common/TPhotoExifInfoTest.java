/*
 * Writes small JPEGs with ImageIO, sets EXIF tags on them through ExifInterface and checks the
 * fields TPhotoExifInfo derives. The checked fields are rotation in degrees, pixel size, exposure
 * as a fraction, decimal GPS and a formatted time. A JPEG without tags must give nulls and zero,
 * and a missing file must throw IOException.
 */
package com.galrevik.filemanager.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.ExifInterface;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * The EXIF rows of the detail dialog of a jpeg (TPicDetailDialogFragment).
 */
@RunWith(RobolectricTestRunner.class)
public class TPhotoExifInfoTest {
    private Context mContext;
    private File mDir;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mDir = new File(Environment.getExternalStorageDirectory(), "DCIM");
        assertTrue(mDir.mkdirs());
    }

    private File jpeg(String name, int width, int height) throws IOException {
        File file = new File(mDir, name);
        // ImageIO.write returns false when no writer handles the format, so the assert catches an
        // image that was never written.
        assertTrue(ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file));
        return file;
    }

    @Test
    public void readsCameraFields() throws IOException {
        File photo = jpeg("photo.jpg", 64, 48);
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_MAKE, "Galrevik");
        exif.setAttribute(ExifInterface.TAG_MODEL, "Cam 1");
        // The rotate-90 orientation code must come back as 90 degrees.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2014:03:15 10:20:30");
        // 0.008 s is shown as a fraction: 1 / 0.008 = 125, so the expected text is "1/125 s".
        exif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, "0.008");
        exif.setAttribute(ExifInterface.TAG_FLASH, "1");
        exif.setAttribute(ExifInterface.TAG_WHITE_BALANCE, "1");
        exif.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, "200");
        // Degrees, minutes and seconds as rationals: 39 + 54/60 + 27/3600 = 39.9075, and the
        // longitude comes to about 116.39694. The expected strings carry six decimals.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "39/1,54/1,27/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "116/1,23/1,49/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        // Saving writes the tags into the file, so the new reader below sees them.
        exif.saveAttributes();

        TPhotoExifInfo info = new TPhotoExifInfo(mContext, photo.getPath());
        assertEquals("Galrevik", info.make);
        assertEquals("Cam 1", info.model);
        assertEquals(90, info.orientation);
        assertEquals(64, info.imageWidth);
        assertEquals(48, info.imageLength);
        assertEquals("1/125 s", info.exposureTime);
        assertEquals(1, info.flash);
        assertEquals(1, info.whiteBalance);
        assertEquals("200", info.ISOSpeedRatings);
        assertEquals("39.907501", info.latitude);
        assertEquals("116.396942", info.longitude);
        // The time is rendered month/day/year; startsWith allows text after the clock time, and
        // the message shows the actual value.
        assertTrue(info.formatTime, info.formatTime.startsWith("03/15/2014 10:20:30"));
    }

    @Test
    public void plainJpeg() throws IOException {
        File photo = jpeg("plain.jpg", 30, 20);
        TPhotoExifInfo info = new TPhotoExifInfo(mContext, photo.getPath());
        assertNull(info.make);
        assertNull(info.latitude);
        assertNull(info.formatTime);
        // With no orientation tag the rotation is 0.
        assertEquals(0, info.orientation);
        assertEquals(30, info.imageWidth);
        assertEquals(20, info.imageLength);
    }

    @Test(expected = IOException.class)
    public void missingFile() throws IOException {
        new TPhotoExifInfo(mContext, new File(mDir, "none.jpg").getPath());
    }
}
