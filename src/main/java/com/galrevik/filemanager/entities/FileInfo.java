/*
 * Turns one row of the MediaStore files table into a file entry for the document lists, converting
 * the table's times from seconds to milliseconds. It can also be made from a TFile through
 * BaseFile, and getSizeStr formats the size for display.
 */
package com.galrevik.filemanager.entities;

import android.database.Cursor;
import android.provider.MediaStore;

import com.galrevik.filemanager.common.Utils;
import com.galrevik.filemanager.core.TFile;

/**
 * A file entry of the document lists: a BaseFile that also gives its size as display text. The
 * document lists make it from a row of the MediaStore files table (read with PROJECTION).
 */
public class FileInfo extends BaseFile {
	private static final long serialVersionUID = 3507317431907282155L;

	/** The files-table columns that FileInfo(Cursor) reads. */
	public static final String[] PROJECTION = {
			MediaStore.Files.FileColumns._ID,
			MediaStore.Files.FileColumns.DATA,
			MediaStore.Files.FileColumns.DISPLAY_NAME,
			MediaStore.Files.FileColumns.SIZE,
			MediaStore.Files.FileColumns.DATE_ADDED,
			MediaStore.Files.FileColumns.DATE_MODIFIED
	};

	public FileInfo() {
	}

	public FileInfo(TFile file) {
		super(file);
	}

	/**
	 * A file from the current row of a cursor on the files table that holds the PROJECTION
	 * columns.
	 */
	public FileInfo(Cursor cursor) {
		// getColumnIndexOrThrow throws IllegalArgumentException when the cursor was queried
		// without a PROJECTION column.
		mId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID));
		mPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
		mFileName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME));
		if (mFileName == null && mPath != null) {
			// With no display name, the name is the part of the path after the last '/':
			// "/sdcard/Docs/a.pdf" gives "a.pdf"; a path with no '/' is taken whole, since
			// lastIndexOf gives -1.
			mFileName = mPath.substring(mPath.lastIndexOf('/') + 1);
		}
		mSize = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE));
		// the MediaStore keeps these two in seconds
		mModifyTime = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_MODIFIED)) * 1000;
		// For example, 1500000000 seconds becomes 1500000000000 milliseconds.
		mCreateTime = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_ADDED)) * 1000;
	}

	/**
	 * The size in readable units, for example "1.5 MB".
	 */
	public String getSizeStr() {
		// Formatting is left to Utils.formatFileSize, with the byte count from getSize.
		return Utils.formatFileSize(getSize());
	}
}
