/*
 * Rows live in mData, and every method that touches the list locks on it, so a background reader
 * of getData sees a whole list. Selection sits in the items; the adapter adds only mIsSelectMode.
 * getView's listeners read and set that flag on taps and long presses, and setData, clear,
 * selected and deleteSelectedItems reset it. A selected row's view may be off screen, so changes
 * made here update only the items, and getView redraws the state when the row is bound.
 */
package com.galrevik.filemanager.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.galrevik.filemanager.entities.listviewitem.ListViewCustomItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Adapter over ListViewCustomItem rows. Each item builds its own view and keeps its own selected
 * state; the adapter holds the rows and answers questions about the selection.
 *
 * Rows whose item takes its own taps (it sets a click listener on the row view) also get their
 * long press and select mode from here: a long press goes to the item's onLongClick, and when that
 * leaves rows selected the list is in select mode, where a tap goes to onSelected instead of
 * onClick until nothing is selected any more. Rows that leave taps to the ListView are left alone,
 * so the ListView's own item listeners keep working for them.
 *
 * All methods except getData are meant for the UI thread; the caller calls notifyDataSetChanged.
 */
public class ListViewCustomAdapter extends BaseAdapter {
    @SuppressWarnings("unused")
    private static final String TAG = "ListViewCustomAdapter";

    private final List<ListViewCustomItem> mData = new ArrayList<ListViewCustomItem>();
    /**
     * True after a long press or setSelectAll(true) left rows selected; a tap then selects instead
     * of opening.
     */
    private boolean mIsSelectMode = false;

    public ListViewCustomAdapter() {
    }

    @Override
    public int getCount() {
        synchronized (mData) {
            return mData.size();
        }
    }

    @Override
    public ListViewCustomItem getItem(int position) {
        synchronized (mData) {
            return mData.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not follow an item when rows are removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ListViewCustomItem item = getItem(position);
        View view = item.getView(position, convertView, parent);
        // Only rows whose item set a click listener get the select-mode listeners.
        if (view != null && view.hasOnClickListeners()) {
            // The item's own listener is replaced by one that also knows the select mode.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both checks are needed: if taps unselected every row, the count is 0, so
                    // this tap opens the item and clears the stale mode.
                    if (mIsSelectMode && getSelectedNum() > 0) {
                        item.onSelected(v);
                    } else {
                        mIsSelectMode = false;
                        item.onClick(v);
                    }
                }
            });
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    item.onLongClick(v);
                    // For example, the long press selects the first row, the count goes to 1 and
                    // select mode starts; if the press left nothing selected, the mode stays off.
                    mIsSelectMode = getSelectedNum() > 0;
                    // Consuming the long press keeps the view from also firing a click.
                    return true;
                }
            });
            // A recycled row still shows the state of the item it was bound to before, and
            // setSelectAll or selected may have changed this item while it was off screen.
            item.setSelected(view, item.isSelected());
        }
        return view;
    }

    /**
     * Replaces all rows. A null list leaves the adapter empty.
     */
    public void setData(List<ListViewCustomItem> data) {
        synchronized (mData) {
            mData.clear();
            if (data != null) {
                mData.addAll(data);
            }
        }
        // New rows start outside select mode even if some of them come in selected.
        mIsSelectMode = false;
    }

    /**
     * Appends the rows after the current ones.
     */
    public void addDataAll(List<ListViewCustomItem> data) {
        if (data == null) {
            return;
        }
        synchronized (mData) {
            // The select mode is kept, as the rows already held keep their state.
            mData.addAll(data);
        }
    }

    /**
     * A copy of the rows in their order; changing it does not change the adapter. It may be read
     * from a background thread.
     */
    public List<ListViewCustomItem> getData() {
        synchronized (mData) {
            return new ArrayList<ListViewCustomItem>(mData);
        }
    }

    public void clear() {
        synchronized (mData) {
            mData.clear();
        }
        mIsSelectMode = false;
    }

    /**
     * @return the position of the item, or -1 when the adapter does not hold it
     */
    public int getPos(ListViewCustomItem item) {
        synchronized (mData) {
            // indexOf matches by equals, so an equal but different item also counts.
            return mData.indexOf(item);
        }
    }

    /**
     * @return true if the item was held and is now removed
     */
    public boolean remove(ListViewCustomItem item) {
        synchronized (mData) {
            // Only the first equal row goes. Select mode is left as it is, and the next tap with
            // nothing selected ends it.
            return mData.remove(item);
        }
    }

    /**
     * The selected rows in list order; an empty list when nothing is selected.
     */
    public List<ListViewCustomItem> getSelectedItems() {
        List<ListViewCustomItem> selected = new ArrayList<ListViewCustomItem>();
        synchronized (mData) {
            for (ListViewCustomItem item : mData) {
                if (item.isSelected()) {
                    selected.add(item);
                }
            }
        }
        return selected;
    }

    public int getSelectedNum() {
        int num = 0;
        synchronized (mData) {
            for (ListViewCustomItem item : mData) {
                if (item.isSelected()) {
                    num++;
                }
            }
        }
        return num;
    }

    /**
     * True when there is at least one row and every row is selected.
     */
    public boolean isAllSelected() {
        synchronized (mData) {
            if (mData.isEmpty()) {
                return false;
            }
            for (ListViewCustomItem item : mData) {
                if (!item.isSelected()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Selects or unselects every row. Selecting all puts the list in select mode, unselecting all
     * ends it.
     */
    public void setSelectAll(boolean isSelectAll) {
        synchronized (mData) {
            for (ListViewCustomItem item : mData) {
                // A null view changes only the item; the row shows the change when getView binds
                // it next.
                item.setSelected(null, isSelectAll);
            }
            // An empty list never enters select mode, so selecting all of zero rows leaves taps
            // opening items.
            mIsSelectMode = isSelectAll && !mData.isEmpty();
        }
    }

    /**
     * Unselects every row and ends the select mode.
     */
    public void disableAllSelect() {
        setSelectAll(false);
    }

    /**
     * Selects the row that stands for the identity (see ListViewCustomItem.isEqual) and unselects
     * all others. This marks the row without putting the list in select mode.
     *
     * @return the position of the selected row, or -1 when no row matches
     */
    public int selected(Object identity) {
        int pos = -1;
        synchronized (mData) {
            for (int i = 0; i < mData.size(); i++) {
                ListViewCustomItem item = mData.get(i);
                // The pos == -1 test keeps only the first matching row selected when several match
                // identity.
                boolean isMatch = pos == -1 && item.isEqual(identity);
                item.setSelected(null, isMatch);
                if (isMatch) {
                    pos = i;
                }
            }
        }
        mIsSelectMode = false;
        return pos;
    }

    /**
     * Removes the selected rows, which ends the select mode.
     */
    public void deleteSelectedItems() {
        synchronized (mData) {
            for (Iterator<ListViewCustomItem> it = mData.iterator(); it.hasNext();) {
                // Removing through the iterator keeps the walk valid; removing from mData directly
                // would throw ConcurrentModificationException.
                if (it.next().isSelected()) {
                    it.remove();
                }
            }
        }
        mIsSelectMode = false;
    }
}
