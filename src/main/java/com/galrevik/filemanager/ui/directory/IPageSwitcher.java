package com.galrevik.filemanager.ui.directory;

/**
 * One page of the two-page directory browser, as its pager drives it. Modes: 0 normal, 1 select,
 * 2 copy (paste bar shown), 3 search, 4 move (paste bar shown, pasting moves).
 */
public interface IPageSwitcher {

	/**
	 * Leaves the current mode and enters the given one. Copy and move show the paste bar.
	 */
	void switchMode(int mode);

	/**
	 * @return the mode the page is in now
	 */
	int getMode();
}
