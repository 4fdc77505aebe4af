/*
 * Forwards a tapped ListView row to the data the adapter holds at that position, passing the
 * tapped row view to that item's onClick; no state is kept between taps.
 */
package com.galrevik.filemanager.adapter;

import android.view.View;
import android.widget.AdapterView;

import com.galrevik.filemanager.entities.listviewitem.ListViewCustomItem;

/**
 * Hands a tap on a ListView row to the row's ListViewCustomItem, for lists whose rows leave
 * taps to the ListView (see ListViewCustomAdapter). Header and footer rows, which have no item,
 * are ignored.
 */
public class ListViewOnItemClickListener implements AdapterView.OnItemClickListener {

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        // Null, or data of any other type, fails the instanceof test, so such a row is passed over
        // without an error.
        if (item instanceof ListViewCustomItem) {
            ((ListViewCustomItem) item).onClick(view);
        }
    }
}
