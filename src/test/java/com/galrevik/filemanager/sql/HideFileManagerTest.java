/*
 * Exercises HideFileManager under Robolectric. Rows are added singly or as a list under an integer
 * type and read back with getHideList. They are matched with isHide and isHideFuzzyMatching on a
 * new instance, and removed by path, by row id or by whole type. The type keeps rows apart
 * throughout, so the same path can be hidden under several types, and each row is added and
 * removed on its own. Each test builds its rows first and then asserts on them, so the order of
 * its calls matters.
 */
package com.galrevik.filemanager.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HideFileManagerTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Reduces getHideList(type) to its paths in the order returned, so the assertions can compare
     * plain string lists.
     */
    private List<String> paths(int type) {
        List<String> ret = new ArrayList<String>();
        for (HideFileManager.HideData data : HideFileManager.getHideList(mContext, type)) {
            ret.add(data.path);
        }
        return ret;
    }

    /** The hide of the detail dialog and of the media folder screens, listed by HideListActivity. */
    @Test
    public void addAndListByType() {
        HideFileManager.addHideFileByPath(mContext, "/sdcard/b", 0);
        HideFileManager.addHideFileByPath(mContext, "/sdcard/a/", 0);
        HideFileManager.addHideFileByPath(mContext, "/sdcard/b", 0);
        HideFileManager.addHideFileListByPath(mContext, Arrays.asList("/sdcard/DCIM", "/sdcard/Pictures"), 4);
        HideFileManager.addHideFileByPath(mContext, "/sdcard/b", 1);

        // The repeated "/sdcard/b" of type 0 yields one row, and "/sdcard/a/" comes back without
        // its trailing slash; the type-1 "/sdcard/b" is a row of its own.
        assertEquals(Arrays.asList("/sdcard/b", "/sdcard/a"), paths(0));
        assertEquals(Arrays.asList("/sdcard/DCIM", "/sdcard/Pictures"), paths(4));
        assertEquals(Arrays.asList("/sdcard/b"), paths(1));
        assertTrue(HideFileManager.getHideList(mContext, 2).isEmpty());
    }

    /** A load asks one new instance about every row; a folder's contents count for the song list. */
    @Test
    public void isHide() {
        HideFileManager.addHideFileByPath(mContext, "/sdcard/Music/old", 1);
        HideFileManager mgr = new HideFileManager();
        assertTrue(mgr.isHide(mContext, "/sdcard/Music/old", 1));
        assertTrue(mgr.isHide(mContext, "/sdcard/Music/old/", 1));
        assertFalse(mgr.isHide(mContext, "/sdcard/Music/old", 2));
        // isHide wants the exact path, so a file inside the hidden folder fails, and so does the
        // folder's parent.
        assertFalse(mgr.isHide(mContext, "/sdcard/Music/old/a.mp3", 1));
        assertFalse(mgr.isHide(mContext, "/sdcard/Music", 1));
        assertTrue(mgr.isHideFuzzyMatching(mContext, "/sdcard/Music/old/a.mp3", 1));
        // The fuzzy match goes by whole path segments: "/sdcard/Music/older" shares the text
        // prefix "/sdcard/Music/old" but is not inside it.
        assertFalse(mgr.isHideFuzzyMatching(mContext, "/sdcard/Music/older/a.mp3", 1));
    }

    /** HidenFragment restores by path, HideListActivity by row id; only the given type changes. */
    @Test
    public void removeByPathAndById() {
        HideFileManager.addHideFileByPath(mContext, "/sdcard/a", 2);
        HideFileManager.addHideFileByPath(mContext, "/sdcard/b", 2);
        HideFileManager.addHideFileByPath(mContext, "/sdcard/a", 3);

        HideFileManager.removeHideFile(mContext, "/sdcard/a/", 2);
        assertEquals(Arrays.asList("/sdcard/b"), paths(2));
        assertEquals(Arrays.asList("/sdcard/a"), paths(3));

        // The only row left under type 2 is "/sdcard/b"; removing its id with type 3 must change
        // nothing, since id and type must both match.
        long id = HideFileManager.getHideList(mContext, 2).get(0).id;
        HideFileManager.removeHideFile(mContext, id, 3);
        assertEquals(Arrays.asList("/sdcard/b"), paths(2));
        HideFileManager.removeHideFile(mContext, id, 2);
        assertTrue(paths(2).isEmpty());
        assertFalse(new HideFileManager().isHide(mContext, "/sdcard/b", 2));
        assertTrue(new HideFileManager().isHide(mContext, "/sdcard/a", 3));
    }

    @Test
    public void removeAllOfOneType() {
        HideFileManager.addHideFileListByPath(mContext, Arrays.asList("/sdcard/a", "/sdcard/b"), 4);
        HideFileManager.addHideFileByPath(mContext, "/sdcard/a", 0);

        // removeAll clears type 4 only, so the type-0 row for the same "/sdcard/a" survives.
        HideFileManager.removeAll(mContext, 4);
        assertTrue(paths(4).isEmpty());
        assertFalse(new HideFileManager().isHide(mContext, "/sdcard/a", 4));
        assertEquals(Arrays.asList("/sdcard/a"), paths(0));
    }
}
