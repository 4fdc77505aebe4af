/*
 * Holds a sort field and its direction as one mutable pair. The constructor goes through
 * setSortType, so both ways of setting the type share the null-to-NAME rule, and getSortType never
 * returns null.
 */
package com.galrevik.filemanager.utils;

/**
 * A sort field together with its direction. The sort dialogs change the instance they are given
 * in place, so the same object carries the user's choice back to the caller.
 */
public class SortMethod {
	private SortType mSortType;
	private boolean mIsOrderByDesc;

	/**
	 * @param sortType
	 *            field to sort by; null is taken as NAME
	 * @param isOrderByDesc
	 *            true for descending, false for ascending
	 */
	public SortMethod(SortType sortType, boolean isOrderByDesc) {
		setSortType(sortType);
		mIsOrderByDesc = isOrderByDesc;
	}

	public SortType getSortType() {
		return mSortType;
	}

	public void setSortType(SortType sortType) {
		// The constructor also calls this method, so no instance ever holds a null type, whichever
		// way the type was set.
		mSortType = (sortType == null) ? SortType.NAME : sortType;
	}

	public boolean isOrderByDesc() {
		return mIsOrderByDesc;
	}

	public void setOrderByDesc(boolean isOrderByDesc) {
		mIsOrderByDesc = isOrderByDesc;
	}
}
