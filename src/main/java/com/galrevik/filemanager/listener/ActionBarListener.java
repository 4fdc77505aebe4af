package com.galrevik.filemanager.listener;

/**
 * Implemented by pages whose host activity shows the "done" and "select all" action bar
 * buttons. The host forwards both clicks to the page that is currently shown.
 */
public interface ActionBarListener {

	/**
	 * The "done" button was clicked; the page leaves its select mode.
	 */
	void onDoneClick();

	/**
	 * The "select all" button was toggled.
	 * @param isSelectAll true to select every item, false to clear the selection
	 */
	void onSelectAllClick(boolean isSelectAll);
}
