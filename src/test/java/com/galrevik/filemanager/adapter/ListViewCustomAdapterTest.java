/*
 * Drives ListViewCustomAdapter through rows built from FolderItem. FolderItem is a
 * ListViewCustomItem that counts taps as openings and flips its own selection on long press or on
 * selection. In setUp each test gets three fresh items, "/a", "/b" and "/c". The tests build row
 * views with getView, click them, then read back the adapter's selection count, selected items and
 * data. The assertions fix the rule that a tap opens a row only while no select mode is on, and
 * toggles the row while one is.
 */
package com.galrevik.filemanager.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.galrevik.filemanager.entities.listviewitem.ListViewCustomItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListViewCustomAdapterTest {

    /** A folder row as the picture, video and audio folder screens make it. */
    static class FolderItem extends ListViewCustomItem {
        final String mPath;
        /**
         * Counts onClick calls, so a test can tell an opening tap from a selecting one.
         */
        int mOpened;

        FolderItem(String path) {
            mPath = path;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when one is given; row() always passes null, so each call makes a
            // new View.
            View view = convertView != null ? convertView : new View(RuntimeEnvironment.getApplication());
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FolderItem.this.onClick(v);
                }
            });
            return view;
        }

        @Override
        public void onClick(View view) {
            mOpened++;
        }

        @Override
        public void onLongClick(View view) {
            // Toggles, so a long press on an already selected row deselects it.
            setSelected(view, !isSelected());
        }

        @Override
        public void onSelected(View view) {
            // Same toggle as a long press: a tap in select mode on a selected row deselects it.
            setSelected(view, !isSelected());
        }

        @Override
        public boolean isEqual(Object identity) {
            // String.valueOf lets any identity be compared by its text; in the tests,
            // selected("/c") matches C this way.
            return mPath.equals(String.valueOf(identity));
        }
    }

    private ListViewCustomAdapter mAdapter;
    private FolderItem mA, mB, mC;

    @Before
    public void setUp() {
        mA = new FolderItem("/a");
        mB = new FolderItem("/b");
        mC = new FolderItem("/c");
        mAdapter = new ListViewCustomAdapter();
        // A fresh ArrayList of the three items, so positions 0, 1 and 2 are A, B and C.
        mAdapter.setData(new ArrayList<ListViewCustomItem>(Arrays.asList(mA, mB, mC)));
    }

    private View row(int position) {
        // A new FrameLayout parent and a null convertView each time, so every call builds a fresh
        // row.
        return mAdapter.getView(position, null, new FrameLayout(RuntimeEnvironment.getApplication()));
    }

    /** A long press selects and starts the select mode, where taps select; it ends with the last one. */
    @Test
    public void longPressStartsSelectMode() {
        View a = row(0);
        View b = row(1);
        // Before any long press a tap opens the row, so B's count goes to 1.
        b.performClick();
        assertEquals(1, mB.mOpened);

        a.performLongClick();
        assertTrue(mA.isSelected());
        b.performClick();
        assertTrue(mB.isSelected());
        assertEquals(1, mB.mOpened);
        assertEquals(Arrays.<ListViewCustomItem>asList(mA, mB), mAdapter.getSelectedItems());
        assertEquals(2, mAdapter.getSelectedNum());

        // Deselecting both rows leaves none selected, which ends select mode, so the later tap on
        // B opens it (count 2) instead of selecting it.
        a.performClick();
        b.performClick();
        assertEquals(0, mAdapter.getSelectedNum());
        assertEquals(0, mA.mOpened);
        b.performClick();
        assertEquals(2, mB.mOpened);
        assertFalse(mB.isSelected());
    }

    @Test
    public void selectAllAndNone() {
        assertFalse(mAdapter.isAllSelected());
        mAdapter.setSelectAll(true);
        assertTrue(mAdapter.isAllSelected());
        assertEquals(3, mAdapter.getSelectedNum());
        // After select all, a tap deselects B without opening it, and with two of three left
        // isAllSelected turns false.
        row(1).performClick();
        assertFalse(mB.isSelected());
        assertEquals(0, mB.mOpened);
        assertFalse(mAdapter.isAllSelected());

        mAdapter.disableAllSelect();
        assertTrue(mAdapter.getSelectedItems().isEmpty());
        row(0).performClick();
        assertEquals(1, mA.mOpened);

        // An empty list is never reported as all selected, even after setSelectAll(true).
        mAdapter.setData(new ArrayList<ListViewCustomItem>());
        mAdapter.setSelectAll(true);
        assertFalse(mAdapter.isAllSelected());
    }

    /** HidenFragment marks the folder it came back from; a tap still opens a folder then. */
    @Test
    public void selectedMarksOneRowWithoutSelectMode() {
        mAdapter.setSelectAll(true);
        // selected returns the index of the matching row (C at 2) and leaves only that row
        // selected, yet a tap on A still opens it; an unknown path returns -1 and clears the mark.
        assertEquals(2, mAdapter.selected("/c"));
        assertEquals(Arrays.<ListViewCustomItem>asList(mC), mAdapter.getSelectedItems());
        row(0).performClick();
        assertEquals(1, mA.mOpened);
        assertEquals(-1, mAdapter.selected("/none"));
        assertEquals(0, mAdapter.getSelectedNum());
    }

    /** The folder screens hide the selected folders and drop their rows. */
    @Test
    public void deleteSelectedItems() {
        row(0).performLongClick();
        row(2).performClick();
        // With A and C selected, deleting leaves only B, which now sits at position 0 and opens on
        // tap because select mode has ended.
        mAdapter.deleteSelectedItems();
        assertEquals(Arrays.<ListViewCustomItem>asList(mB), mAdapter.getData());
        assertEquals(0, mAdapter.getSelectedNum());
        row(0).performClick();
        assertEquals(1, mB.mOpened);

        // getData hands back a list that can be cleared while the adapter keeps its one row.
        List<ListViewCustomItem> copy = mAdapter.getData();
        copy.clear();
        assertEquals(1, mAdapter.getCount());
        assertSame(mB, mAdapter.getItem(0));
    }
}
