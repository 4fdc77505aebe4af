/*
 * Customizes the shared selection action mode for picture screens. In pick mode, the action mode
 * menu holds only an Open item instead of the superclass's menu, and clicks the superclass does
 * not handle go to onOpen when the title matches.
 */
package com.galrevik.filemanager.ui.pic;

import android.content.Context;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.ui.TSelectActionModeCallback;

public class TPicSelectActionModeCallBack extends TSelectActionModeCallback {

    private boolean mIsPickMode = false;

    public TPicSelectActionModeCallBack(Context context, MenuInflater menuInflater, boolean isPickMode) {
        super(context, menuInflater);
        mIsPickMode = isPickMode;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        boolean result = true;
        if (mIsPickMode) {
            menu.add(R.string.menu_open);
        } else {
            result = super.onCreateActionMode(mode, menu);
        }
        return result;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean result = true;
        // The superclass gets the first chance at every click; Open is matched by its localized
        // title, and any other unhandled item reports false.
        if (!super.onActionItemClicked(mode, item)) {
            if (item.getTitle().equals(mContext.getString(R.string.menu_open))) {
                onOpen();
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Does nothing here; subclasses override it to handle Open.
     */
    public void onOpen() {
        // 由子类重写，处理"打开"菜单项的点击
    }
}
