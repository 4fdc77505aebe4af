package com.galrevik.filemanager.listener;

/**
 * Result of the "create folder" dialog.
 */
public interface OnFileCreateListener {

	/**
	 * The folder was created.
	 * @param path full path of the new folder
	 */
	void onCreated(String path);

	/**
	 * Nothing was created because a file or folder with that name already exists.
	 * @param path full path that already exists
	 */
	void onExist(String path);
}
