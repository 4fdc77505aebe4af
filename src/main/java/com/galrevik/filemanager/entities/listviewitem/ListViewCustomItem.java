/*
 * Gives each list row its own view building, click handling and selected flag, so that one adapter
 * can mix rows of several kinds. The two getView methods are defaults that call each other, so a
 * subclass must override at least one of them. The click hooks are empty by default. The selected
 * flag changes only through setSelected; the two-argument form also repaints a row view when one
 * is given.
 */
package com.galrevik.filemanager.entities.listviewitem;

import android.view.View;
import android.view.ViewGroup;

import com.galrevik.filemanager.R;

/**
 * Base of the rows shown by ListViewCustomAdapter. Each item builds its own view and keeps its
 * own selected state, so a list can mix rows of several kinds.
 *
 * A subclass overrides at least one of the two getView methods: the plain one for flat lists, or
 * the one with a section for lists grouped in sections. Each of them falls back on the other.
 */
public abstract class ListViewCustomItem {
    @SuppressWarnings("unused")
    private static final String TAG = "ListViewCustomItem";

    /**
     * Changed only through setSelected(boolean), which the two-argument form also calls.
     */
    private boolean mIsSelected = false;

    /**
     * The row view for a flat list. By default this is the row of section 0.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        // This and the sectioned getView call each other, so if a subclass overrides neither, the
        // calls recurse until a StackOverflowError.
        return getView(0, position, convertView, parent);
    }

    /**
     * The row view for a list grouped in sections. By default the section is ignored.
     */
    public View getView(int section, int position, View convertView, ViewGroup parent) {
        // The section number is dropped here, so sectioned lists get the flat row unless this
        // method is overridden.
        return getView(position, convertView, parent);
    }

    /**
     * A tap on the row. Does nothing here.
     */
    public void onClick(View view) {
    }

    /**
     * A long press on the row. Does nothing here.
     */
    public void onLongClick(View view) {
    }

    /**
     * A tap on the row while the list is in select mode (see ListViewCustomAdapter). Does nothing
     * here; subclasses usually toggle their selection.
     */
    public void onSelected(View view) {
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    /**
     * Only the flag changes; the row shows it at its next bind.
     */
    public void setSelected(boolean isSelected) {
        mIsSelected = isSelected;
    }

    /**
     * Sets the flag through setSelected(boolean) and, when a row view is given, shows the state
     * as that view's background. The adapter passes null when it changes the selection of rows
     * that may not be on screen.
     */
    public void setSelected(View v, boolean isSelected) {
        // Going through the one-argument setSelected means a subclass override of it also runs.
        setSelected(isSelected);
        if (v != null) {
            // A selected row gets the black_40 colour; an unselected one gets back the
            // list_selector_bg drawable.
            v.setBackgroundResource(isSelected ? R.color.black_40 : R.drawable.list_selector_bg);
        }
    }

    /**
     * Whether this row stands for the given identity (a path, an id...), used by
     * ListViewCustomAdapter.selected. No row matches by default.
     */
    public boolean isEqual(Object identity) {
        return false;
    }
}
