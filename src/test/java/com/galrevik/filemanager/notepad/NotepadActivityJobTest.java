/*
 * Exercises NotepadActivity, opened on a file through the AppsKit helpers, as it pages a long
 * file, edits and saves it, re-reads a file in a chosen encoding, and closes on a missing file.
 * shown() draws the window before reading the TextView, so every check sees the text that was
 * drawn rather than text still pending. Waits go through waitUntil, because loading and saving
 * finish after the calls that start them.
 */
package com.galrevik.filemanager.notepad;

import static com.galrevik.filemanager.app2.AppsKit.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galrevik.filemanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The notepad, reached as the browser opens a text file. */
@RunWith(RobolectricTestRunner.class)
public class NotepadActivityJobTest {

    /** The text the notepad shows, after the screen drew it (Robolectric draws no frames itself). */
    private static String shown(NotepadActivity activity) {
        View decor = activity.getWindow().getDecorView();
        // The bitmap only receives the drawing; its pixels are never read.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        return ((TextView) activity.findViewById(R.id.textView)).getText().toString();
    }

    @Test
    public void pagesInEditsAndSaves() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 4000; i++) {
            text.append(String.format("line %04d\n", i));
        }
        File file = write(new File(sdcard(), "notes/long.txt"), text.toString().getBytes("UTF-8"));

        final NotepadActivity activity = open(NotepadActivity.class, file);
        waitUntil("three pages", () -> shown(activity).contains("line 2400\n"));
        assertTrue(shown(activity).startsWith("line 0000\n"));
        assertFalse(shown(activity).contains("line 2500"));

        // scroll to the end and let go: the next page comes in, the first goes
        settle(200);
        ScrollView scroll = (ScrollView) activity.findViewById(R.id.scrollView);
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        long now = SystemClock.uptimeMillis();
        // The ACTION_UP at the bottom of the scroll is the let-go that loads the next page.
        scroll.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        waitUntil("next page", () -> shown(activity).contains("line 2500\n"));
        assertFalse(shown(activity).contains("line 0000"));

        overflow(activity, "Edit");
        EditText edit = (EditText) activity.findViewById(R.id.textEdit);
        // Edit mode starts from exactly the text on screen.
        assertEquals(shown(activity), edit.getText().toString());
        edit.setText(edit.getText().toString().replace("line 1000\n", "edited\n"));
        activity.onBackPressed();
        // Back with unsaved edits asks whether to save, and the positive button saves.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("saved", () -> activity.getString(R.string.file_save_success).equals(ShadowToast.getTextOfLatestToast()));
        // The whole file is compared, so the save must keep every line and not only the ones on
        // screen.
        assertEquals(text.toString().replace("line 1000\n", "edited\n"), new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textView).getVisibility());
        assertTrue(shown(activity).contains("line 0999\nedited\nline 1001\n"));
    }

    @Test
    public void encodingRereadsTheFile() throws Exception {
        File file = write(new File(sdcard(), "notes/utf16.txt"), "hello \u4e2d\u6587".getBytes("UTF-16BE"));
        final NotepadActivity activity = open(NotepadActivity.class, file);
        waitUntil("loaded", () -> shown(activity).length() > 0);
        // UTF-16BE bytes without a byte order mark are first decoded in another encoding, so the
        // text does not match.
        assertFalse(shown(activity).equals("hello \u4e2d\u6587"));

        overflow(activity, "Encoding");
        findText(dialog().getWindow().getDecorView(), "UTF-16BE").performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("re-read", () -> shown(activity).equals("hello \u4e2d\u6587"));
    }

    @Test
    public void unreadableFileToastsAndCloses() {
        // Nothing is ever written at this path.
        NotepadActivity activity = open(NotepadActivity.class, new File(sdcard(), "gone.txt"));
        waitUntil("closed", activity::isFinishing);
        assertEquals(activity.getString(R.string.file_open_failed), ShadowToast.getTextOfLatestToast());
    }
}
