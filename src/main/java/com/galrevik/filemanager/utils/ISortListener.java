package com.galrevik.filemanager.utils;

import android.content.Context;

/**
 * An entry that can be sorted by a SortMethod. Each getter gives the key for one SortType.
 */
public interface ISortListener {
	/**
	 * @return the key for SortType.NAME; null sorts as an empty name
	 */
	String getNameForSort();

	/**
	 * @return the key for SortType.SIZE, in bytes
	 */
	long getSizeForSort();

	/**
	 * @return the key for SortType.DATE, in milliseconds
	 */
	long getDateForSort();

	/**
	 * @return the key for SortType.TYPE, the extension without the dot; null for none
	 */
	String getSuffixForSort();

	/**
	 * Entries are grouped by this value before the sort key is compared: a higher type comes
	 * first whatever the direction, so folders (1) stay above files (0).
	 */
	int getType(Context context);
}
