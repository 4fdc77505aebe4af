package com.galrevik.filemanager.ui.directory;

/**
 * Multi-select mode of a list screen. The screen enters the mode when the selected count goes
 * from 0 to more, updates it while items stay selected, and closes it when the count falls back
 * to 0.
 */
public interface ISelectedListener {

	/**
	 * The first item was selected.
	 * @param num the selected count
	 */
	void openSelectedMode(int num);

	/**
	 * The selected count changed while the mode stays open.
	 */
	void updateSelectedNum(int num);

	/**
	 * The last selected item was unselected.
	 */
	void closeSelectedMode();

	/**
	 * @return true while at least one item is selected
	 */
	boolean isSelectedMode();
}
