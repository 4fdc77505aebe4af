/*
 * Checks, with no screen built, how PicListViewAdapter lays pictures out into day headers and rows
 * of three, and which picture ImageBrowserAdapter shows after a delete. pics builds Pic objects
 * from a MatrixCursor laid out as Pic.PROJECTION. ids reduces a list of Pic objects to their ids,
 * so lists can be compared.
 */
package com.galrevik.filemanager.ui.pic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.MatrixCursor;

import com.galrevik.filemanager.entities.Pic;
import com.galrevik.filemanager.imagebrower.ImageBrowserAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The rules the thumbnail list and the viewer rest on: rows of three by day, and deleting in the viewer. */
@RunWith(RobolectricTestRunner.class)
public class GalleryRulesTest {

    private static List<Pic> pics(int firstId, int n) {
        MatrixCursor c = new MatrixCursor(Pic.PROJECTION);
        for (int i = firstId; i < firstId + n; i++) {
            // Each row needs one value per column of Pic.PROJECTION, or MatrixCursor.addRow
            // throws; the id and the names follow the counter, so pics(5, 1) gives one picture
            // with id 5 at /p/5.png.
            c.addRow(new Object[] { i, "/p/" + i + ".png", i + ".png", 1, 1, 1, 1 });
        }
        List<Pic> ret = new ArrayList<Pic>();
        // A new cursor sits before its first row, so moveToNext both moves forward and ends the
        // loop after the last row.
        while (c.moveToNext()) {
            ret.add(new Pic(c));
        }
        c.close();
        return ret;
    }

    @Test
    public void thumbnailRowsBySectionAndPosition() {
        PicListViewAdapter adapter = new PicListViewAdapter(RuntimeEnvironment.getApplication(), null);
        Map<String, List<Pic>> days = new LinkedHashMap<String, List<Pic>>();
        days.put("2021-03-02", pics(1, 4));
        days.put("2021-03-01", pics(5, 1));
        // setPics returns the number of pictures it took: 4 + 1 = 5.
        assertEquals(5, adapter.setPics(days));
        assertEquals(1 + 2 + 1 + 1, adapter.getCount()); // header, 2 rows, header, 1 row
        assertArrayEquals(new int[] { 0, 1, 0, 0, 2 }, adapter.getPosition(4)); // day 0, row 1, left cell
        assertArrayEquals(new int[] { 1, 0, 3, 0, 1 }, adapter.getPosition(5));
        // An id the adapter does not hold gives null rather than an array.
        assertNull(adapter.getPosition(99));

        days.clear();
        days.put("2021-03-01", pics(6, 1)); // a later page of a day already shown joins it
        // addPics returns only the pictures it added, 1 here; day "2021-03-01" keeps its one
        // header and now has two pictures in one row.
        assertEquals(1, adapter.addPics(days));
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 5L, 6L), ids(adapter.getPicList()));

        adapter.getPicList().get(4).setChecked(true);
        adapter.getPicList().get(5).setChecked(true);
        adapter.deleteSelectedFiles(); // the emptied day goes with its pictures
        // What remains is one header and the first day's two rows, 1 + 2 = 3, holding the four
        // pictures with ids 1 to 4.
        assertEquals(3, adapter.getCount());
        assertEquals(4, adapter.getPicNum());
    }

    @Test
    public void deletingInTheViewerShowsTheNextPicture() {
        ImageBrowserAdapter adapter = new ImageBrowserAdapter(RuntimeEnvironment.getApplication(), pics(1, 3), null);
        // Makes position 1, the picture with id 2, current; the container is a bare FrameLayout
        // and the page object passed is null.
        adapter.setPrimaryItem(new android.widget.FrameLayout(RuntimeEnvironment.getApplication()), 1, null);
        adapter.deleteCurrentPic();
        assertEquals(3L, adapter.getCurrentPic().getOrigId()); // the next one
        adapter.deleteCurrentPic();
        assertEquals(1L, adapter.getCurrentPic().getOrigId()); // the last one gone: the one before
        adapter.deleteCurrentPic();
        // With every picture deleted there is no current item, and the position reads -1.
        assertEquals(-1, adapter.getCurrentItemPos());
    }

    private static List<Long> ids(List<Pic> pics) {
        List<Long> ret = new ArrayList<Long>();
        for (Pic p : pics) {
            ret.add(p.getOrigId());
        }
        return ret;
    }
}
