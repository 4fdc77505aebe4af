package com.galrevik.filemanager.listener;

/**
 * Result of the rename dialog (ViewHub.showRenameFileDialog).
 */
public interface OnFileRenameListener {

	/**
	 * A rename was tried; the toast already told the user whether it worked.
	 * @param oldPath full path before the rename
	 * @param newPath full path the file was given
	 */
	void onRename(String oldPath, String newPath);
}
