package com.galrevik.filemanager.listener;

/**
 * Lets a list page report its counts to the activity that hosts it, which owns the action bar.
 */
public interface OnFragmentChangeListener {

	/**
	 * The number of items the page shows changed.
	 */
	void updateActionBarNum(int num);

	/**
	 * The number of selected items changed; 0 means the page left its select mode.
	 */
	void setTopBarSelectedNum(int num);

	/**
	 * Whether every item of the page is now selected.
	 */
	void onSelectAll(boolean isAll);
}
