/*
 * Adapts the comparator that FileUtils.getComparator builds for a SortMethod into an object that
 * implements Comparator itself. Lists of ISortListener can then be sorted with it directly, and
 * they get the same order that FileUtils.sortFiles uses.
 */
package com.galrevik.filemanager.utils;

import android.content.Context;

import java.util.Comparator;

/**
 * The order of a SortMethod over entries that give their own sort keys (ISortListener), e.g. the
 * rows of the file list. It is the same order FileUtils.sortFiles and sortApps use: a higher
 * getType() first whatever the direction (folders above files), then the chosen key in the chosen
 * direction, then the name.
 */
public class FileSortHelper implements Comparator<ISortListener> {

	private final Comparator<ISortListener> mComparator;

	/**
	 * @param sortMethod
	 *            field and direction; must not be null
	 */
	public FileSortHelper(Context context, SortMethod sortMethod) {
		// The sort type and direction are read here, once. A SortMethod changed after construction
		// does not affect this helper.
		mComparator = FileUtils.getComparator(context, sortMethod);
	}

	@Override
	public int compare(ISortListener lhs, ISortListener rhs) {
		return mComparator.compare(lhs, rhs);
	}

	public Comparator<ISortListener> getComparator() {
		// getComparator returns the helper itself, so it gives the same order as compare.
		return this;
	}
}
