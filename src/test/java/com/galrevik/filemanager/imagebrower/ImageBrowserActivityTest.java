/*
 * Drives the app's open-file path for a picture and then the ImageBrowserActivity it lands on,
 * under Robolectric. IntentBuilder.openFile must start a VIEW Intent carrying the file's Uri, and
 * that Intent must resolve to ImageBrowserActivity. Built from that Intent, the activity shows
 * only the three pictures of the file's folder, opens on the tapped one with its date, and
 * finishes on back. A VIEW Intent on the folder itself opens the same three pictures at the first
 * one.
 */
package com.galrevik.filemanager.imagebrower;

import static com.galrevik.filemanager.ui.directory.BrowserDriver.waitUntil;
import static com.galrevik.filemanager.ui.pic.GalleryDriver.pic;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.common.IntentBuilder;
import com.galrevik.filemanager.core.TFileFactory;
import com.galrevik.filemanager.entities.BaseFile;
import com.galrevik.filemanager.stubs.MediaStoreStandInInstaller;
import com.galrevik.filemanager.utils.TimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** A VIEW Intent on an image file opens the viewer on the pictures of its folder. */
@RunWith(RobolectricTestRunner.class)
public class ImageBrowserActivityTest {

    @Test
    public void viewIntentShowsTheFolder() throws Exception {
        MediaStoreStandInInstaller.install();
        Context context = RuntimeEnvironment.getApplication();
        pic("Pictures/Trip/a.png", 4, 1, 9);
        File b = pic("Pictures/Trip/b.png", 4, 2, 9);
        pic("Pictures/Trip/c.png", 4, 3, 9);
        // A picture in another folder; the counter's total of 3 shows it is left out.
        pic("Pictures/Other/d.png", 4, 4, 9);

        // The app's own "open file" (the browser's tap) is routed to the viewer by the manifest.
        IntentBuilder.openFile(context, new BaseFile(TFileFactory.newFile(context, b.getPath())));
        // Robolectric records started activities instead of launching them, so the Intent sent by
        // openFile is read back here.
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(b), view.getData());
        assertEquals(ImageBrowserActivity.class.getName(), view.getComponent().getClassName());

        final ImageBrowserActivity a = Robolectric.buildActivity(ImageBrowserActivity.class, view).setup().get();
        final TextView counter = (TextView) a.findViewById(R.id.imagebrowser_ptv_page);
        // The counter is polled until its total reads 3, the pictures of Trip.
        waitUntil("pictures of Trip", () -> counter.getText().toString().endsWith("/3"));
        // The date view shows b's last-modified time as formatted by TimeUtils.
        assertEquals(TimeUtils.getInstance(a).convertMillisToDate(b.lastModified()),
                ((TextView) a.findViewById(R.id.date)).getText().toString());
        ViewPager pager = (ViewPager) a.findViewById(R.id.imagebrowser_svp_pager);
        assertEquals(b.getPath(), ((ImageBrowserAdapter) pager.getAdapter()).getCurrentPic().getPath());
        // The counter shows a 1-based position: the pager's current index plus one, over the
        // total.
        assertEquals((pager.getCurrentItem() + 1) + "/3", counter.getText().toString());

        a.onBackPressed();
        assertTrue(a.isFinishing());

        // a VIEW Intent on the folder itself opens its pictures at the first one
        final ImageBrowserActivity f = Robolectric.buildActivity(ImageBrowserActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(b.getParentFile()))).setup().get();
        final TextView fCounter = (TextView) f.findViewById(R.id.imagebrowser_ptv_page);
        // The folder Intent starts at index 0, so the counter reads 1/3.
        waitUntil("pictures of the folder", () -> "1/3".equals(fCounter.getText().toString()));
    }
}
