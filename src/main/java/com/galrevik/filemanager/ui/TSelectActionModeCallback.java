/*
 * Drives a contextual action bar whose only handled item toggles between select all and deselect
 * all. The menu is inflated and kept in onCreateActionMode; a click reads the item's current title
 * to choose the direction, swaps title and icon, then calls onSelectAll, and closing the mode
 * calls onDone. Subclasses override those two hooks, and callers can sync the item with
 * setSelectAll(boolean).
 */
package com.galrevik.filemanager.ui;

import android.content.Context;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.galrevik.filemanager.R;

public class TSelectActionModeCallback implements ActionMode.Callback {

	protected Context mContext;
	private MenuInflater mInflater;
	private Menu mMenu;
	
	public TSelectActionModeCallback(Context context, MenuInflater menuInflater) {
		this.mContext = context;
		this.mInflater = menuInflater;
	}
	
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		mInflater.inflate(R.menu.select_mode_actions, menu);
		mMenu = menu;
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Returning false tells the action mode the menu was not changed.
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		boolean isHandled = false;
		switch(item.getItemId()){
		case R.id.select_all:
			setSelectAll(item);
			isHandled = true;
			break;
		}
		// Any other item id returns false, leaving it to other handlers.
		return isHandled;
	}
	
	protected void onSelectAll(boolean isAll){}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		onDone();
	}

	protected void onDone(){}
	
	public void setSelectAll(boolean isAll){
		// Does nothing until onCreateActionMode has stored the menu.
		if(mMenu != null){
			MenuItem item = mMenu.findItem(R.id.select_all);
			setSelectAll(item, isAll);
		}
	}
	
	private void setSelectAll(MenuItem item) {
		// The direction comes from the displayed title compared with the localized strings, so the
		// title is the toggle's only state; a title matching neither string does nothing.
		String title = item.getTitle().toString();
		if(title.equals(mContext.getString(R.string.menu_select_all))){
			setSelectAll(true);
			onSelectAll(true);
		}else if(title.equals(mContext.getString(R.string.menu_deselect_all))){
			setSelectAll(false);
			onSelectAll(false);
		}		
	}
	
	private void setSelectAll(MenuItem item, boolean isAll){
		// When everything is selected the item offers deselect, and the reverse.
		if(isAll){
			item.setIcon(R.drawable.ic_action_unselect_all);
			item.setTitle(R.string.menu_deselect_all);
		}else{
			item.setIcon(R.drawable.ic_action_select_all);
			item.setTitle(R.string.menu_select_all);
		}
	}
}
