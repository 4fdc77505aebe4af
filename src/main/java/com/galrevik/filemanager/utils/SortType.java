package com.galrevik.filemanager.utils;

/**
 * The field a list is sorted by. The ordinal is what SpConfig stores, and the sort dialogs show
 * their rows in this order, so the constants must keep this order: NAME, SIZE, DATE, TYPE.
 */
public enum SortType {
	/** by name, ignoring case */
	NAME,
	/** by size in bytes */
	SIZE,
	/** by time */
	DATE,
	/** by extension, then by name */
	TYPE
}
