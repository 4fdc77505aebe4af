/*
 * Checks the folder history kept by the DirectoryHistoryManager singleton for the common-folders
 * popup. Saving a path that is already present moves it to the front instead of adding it again.
 * The list keeps at most 20 entries, and clear empties it.
 */
package com.galrevik.filemanager.datacenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DirectoryHistoryManagerTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    /** The common-folders popup lists the newest first, each once; Clear empties it. */
    @Test
    public void newestFirstWithoutDuplicates() {
        DirectoryHistoryManager manager = DirectoryHistoryManager.getIntance();
        manager.savePath(mContext, "/sdcard/a");
        manager.savePath(mContext, "/sdcard/b");
        // Saving a again lifts it above b, so the list is [a, b], not [b, a] or [a, b, a].
        manager.savePath(mContext, "/sdcard/a");
        assertEquals(Arrays.asList("/sdcard/a", "/sdcard/b"), manager.getPathList(mContext));

        // Thirty more saves on top of the two: only 20 survive, /sdcard/29 first, so the oldest
        // entries fall off the end.
        for (int i = 0; i < 30; i++) {
            manager.savePath(mContext, "/sdcard/" + i);
        }
        assertEquals(20, manager.getPathList(mContext).size());
        assertEquals("/sdcard/29", manager.getPathList(mContext).get(0));

        manager.clear(mContext);
        assertTrue(manager.getPathList(mContext).isEmpty());
    }
}
