/*
 * Unit-tests the path bar's buttons and URL splitting, and the directory history stack, without
 * starting an activity. buttons reads the UrlButton children from the bar's first child, so tests
 * see them in path order.
 */
package com.galrevik.filemanager.ui.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.ui.customview.UrlButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PathBarTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    private static List<UrlButton> buttons(PathBar bar) {
        List<UrlButton> ret = new ArrayList<UrlButton>();
        ViewGroup row = (ViewGroup) bar.getChildAt(0);
        // Any child of the row that is not a UrlButton is skipped.
        for (int i = 0; i < row.getChildCount(); i++) {
            if (row.getChildAt(i) instanceof UrlButton) {
                ret.add((UrlButton) row.getChildAt(i));
            }
        }
        return ret;
    }

    /** Tapping an ancestor's button hands its full path to the listener. */
    @Test
    public void localPathJumpsToAncestor() {
        PathBar bar = new PathBar(mContext);
        final List<String> clicked = new ArrayList<String>();
        bar.setOnClickListener(new PathBar.OnClickListener() {
            @Override
            public void onClick(String path) {
                clicked.add(path);
            }
        });
        bar.setTextStyle(R.style.myTextApprearence_small);
        bar.setPath("/storage/emulated/0/Download");

        List<UrlButton> buttons = buttons(bar);
        // The path gives one button for the root plus one per part: "/", storage, emulated, 0 and
        // Download.
        assertEquals(5, buttons.size());
        assertEquals("/", buttons.get(0).getText());
        assertEquals("Download", buttons.get(4).getText());

        // The clicks go to each button's base_layout. Button 2 is emulated, so its path is
        // "/storage/emulated".
        buttons.get(0).findViewById(R.id.base_layout).performClick();
        buttons.get(2).findViewById(R.id.base_layout).performClick();
        assertEquals("/", clicked.get(0));
        assertEquals("/storage/emulated", clicked.get(1));

        bar.setPath("/");
        // The root alone gives a single button.
        assertEquals(1, buttons(bar).size());
    }

    /** A URL's root keeps the user part in its path but not in its label. */
    @Test
    public void splitsUrls() {
        // Each entry is a label and a path. The first entry's label drops the user part and the
        // trailing slash, while its path keeps both.
        List<String[]> smb = PathBar.split("smb://user:pw@10.0.0.2/share/dir");
        assertEquals(3, smb.size());
        assertEquals("smb://10.0.0.2", smb.get(0)[0]);
        assertEquals("smb://user:pw@10.0.0.2/", smb.get(0)[1]);
        assertEquals("smb://user:pw@10.0.0.2/share", smb.get(1)[1]);
        assertEquals("smb://user:pw@10.0.0.2/share/dir", smb.get(2)[1]);

        List<String[]> dropbox = PathBar.split("dropbox:///Photos");
        assertEquals(2, dropbox.size());
        assertEquals("dropbox:///", dropbox.get(0)[1]);
        assertEquals("dropbox:///Photos", dropbox.get(1)[1]);
    }

    /** Back pops the folders in reverse order; a deleted folder and its subfolders are dropped. */
    @Test
    public void historyStack() {
        DirHistoryStack stack = new DirHistoryStack();
        assertFalse(stack.hasLast());
        assertNull(stack.lastDir());
        stack.save("/sdcard", 3);
        stack.save("/sdcard/a", 0);
        stack.save("/sdcard/a/b", 7);
        stack.save("/sdcard/a/b", 9);
        stack.save("/sdcard/ab", 1);
        // Deleting /sdcard/a removes it and /sdcard/a/b but keeps /sdcard/ab, so matching stops at
        // a path separator.
        stack.delete("/sdcard/a");

        assertTrue(stack.hasLast());
        // lastDir pops the newest entry, so /sdcard/ab comes first, then /sdcard with the position
        // 3 it was saved with.
        DirHistoryStack.UrlPathData last = stack.lastDir();
        assertEquals("/sdcard/ab", last.urlPath);
        last = stack.lastDir();
        assertEquals("/sdcard", last.urlPath);
        assertEquals(3, last.urlPos);
        assertFalse(stack.hasLast());
    }
}
