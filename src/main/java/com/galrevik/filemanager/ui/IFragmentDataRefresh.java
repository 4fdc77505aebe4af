package com.galrevik.filemanager.ui;

/**
 * Implemented by fragments whose host activity tells them that their data has changed.
 */
public interface IFragmentDataRefresh {

	/**
	 * @param useCache whether a reload may read cached data
	 * @param immediate true to reload now; false only marks the data as changed, so the fragment
	 *            reloads at its next start
	 */
	void notifyDataRefresh(boolean useCache, boolean immediate);
}
