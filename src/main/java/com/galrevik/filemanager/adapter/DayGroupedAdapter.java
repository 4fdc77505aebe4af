/*
 * Keeps the files of every day in one insertion-ordered map that subclasses fill through putFiles
 * and prune through removeSelected. Every query walks that map day by day, in the same order.
 * Counting, listing and selecting all read the files themselves, so the answers always match the
 * checked state the thumbnails set. Views, and the mapping of list positions to headers and rows,
 * are left to subclasses.
 */
package com.galrevik.filemanager.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import com.galrevik.filemanager.entities.BaseFile;
import com.galrevik.filemanager.imageloader.ImageResizer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The part that the thumbnail grids of the pictures and the videos share: the files grouped by
 * day (in the order of the maps given; no day is left empty), each day shown as a header and rows
 * of up to ITEMS_PER_ROW thumbnails. Selection lives in the files (BaseFile.isChecked); taps go
 * to the thumbnails, so no list item is selectable as a whole.
 */
public abstract class DayGroupedAdapter<T extends BaseFile> extends BaseAdapter {
    /**
     * A day of 7 files thus takes rows of 3, 3 and 1.
     */
    protected static final int ITEMS_PER_ROW = 3;
    protected static final int TYPE_HEADER = 0;
    protected static final int TYPE_ROW = 1;

    protected final Context mContext;
    protected final ImageResizer mImageResizer;
    /** The files of each day, in the order they came. */
    protected final Map<String, List<T>> mDays = new LinkedHashMap<String, List<T>>();
    protected boolean mSelectable = true;

    protected DayGroupedAdapter(Context context, ImageResizer imageResizer) {
        mContext = context;
        mImageResizer = imageResizer;
    }

    /**
     * Whether a long press may check a file. Takes effect for rows built afterwards.
     */
    public void setSelectable(boolean selectable) {
        mSelectable = selectable;
    }

    /**
     * Adds files after the ones held; files of a day already held join it. Days without files
     * are skipped.
     *
     * @return the number of files added
     */
    protected int putFiles(Map<String, List<T>> files) {
        int added = 0;
        // A null map adds nothing and returns 0.
        if (files != null) {
            for (Map.Entry<String, List<T>> entry : files.entrySet()) {
                List<T> list = entry.getValue();
                if (list == null || list.isEmpty()) {
                    continue;
                }
                // A day already held keeps its place in the order; a new day goes after all the
                // others. For example, with Mon [a] held, adding Mon [b] and Tue [] gives Mon [a,
                // b], no Tue, and returns 1.
                List<T> day = mDays.get(entry.getKey());
                if (day == null) {
                    day = new ArrayList<T>();
                    mDays.put(entry.getKey(), day);
                }
                day.addAll(list);
                added += list.size();
            }
        }
        return added;
    }

    /**
     * All files in the order shown.
     */
    protected List<T> getFiles() {
        // A new list on each call; changing it leaves the days untouched.
        List<T> files = new ArrayList<T>();
        for (List<T> day : mDays.values()) {
            files.addAll(day);
        }
        return files;
    }

    /**
     * Counted by walking all days on every call.
     */
    protected int getFileNum() {
        int num = 0;
        for (List<T> day : mDays.values()) {
            num += day.size();
        }
        return num;
    }

    public int getSelectedNum() {
        int num = 0;
        for (List<T> day : mDays.values()) {
            for (T file : day) {
                if (file.isChecked()) {
                    num++;
                }
            }
        }
        return num;
    }

    /**
     * The checked files in the order shown.
     */
    public List<BaseFile> getSelectedFiles() {
        List<BaseFile> files = new ArrayList<BaseFile>();
        for (List<T> day : mDays.values()) {
            for (T file : day) {
                if (file.isChecked()) {
                    files.add(file);
                }
            }
        }
        return files;
    }

    /**
     * Checks or unchecks every file.
     *
     * @return whether any file changed
     */
    public boolean setSelectAll(boolean selectAll) {
        boolean changed = false;
        for (List<T> day : mDays.values()) {
            for (T file : day) {
                // Only files whose state differs are set, so the result is false when all of them
                // already matched, e.g. on an empty adapter.
                if (file.isChecked() != selectAll) {
                    file.setChecked(selectAll);
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Drops the checked files (after they were deleted) and the days left without files.
     */
    protected void removeSelected() {
        // Removing through the iterators keeps the walk valid while files and days are dropped;
        // removing inside a for-each loop would throw ConcurrentModificationException.
        for (Iterator<List<T>> days = mDays.values().iterator(); days.hasNext();) {
            List<T> day = days.next();
            for (Iterator<T> it = day.iterator(); it.hasNext();) {
                if (it.next().isChecked()) {
                    it.remove();
                }
            }
            if (day.isEmpty()) {
                days.remove();
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when days or files are added or removed.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // One type for headers and one for thumbnail rows (TYPE_HEADER and TYPE_ROW), so a
        // convertView is only reused for the same kind.
        return 2;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Must agree with isEnabled, which turns every item down.
        return false;
    }

    /**
     * Taps on rows go to their thumbnails, so no list item is selectable as a whole.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }
}
