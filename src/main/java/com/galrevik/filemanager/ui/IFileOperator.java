/*
 * Declares the bottom bar's operations on selected files and the callback interfaces they report
 * through. Copy, move, delete, rename and compress each take their own listener, while share,
 * jumpto and detail return nothing. How each one works is left to the implementing class.
 */
package com.galrevik.filemanager.ui;

import com.galrevik.filemanager.common.CopyPathHelper;
import com.galrevik.filemanager.core.TFile;
import com.galrevik.filemanager.entities.BaseFile;

import java.util.List;

/**
 * The file operations a screen's bottom bar offers on the selected files. Each operation that
 * shows a dialog or runs in the background reports its result through its listener.
 */
public interface IFileOperator {

	/**
	 * Lets the user pick a target folder and copies the files there.
	 * @param filetype the kind of files copied, which decides the caches to refresh
	 */
	void copy(List<BaseFile> files, CopyPathHelper.FileType filetype, OnCopyListener l);

	/**
	 * Like copy, but the source files are removed once they are copied.
	 */
	void moveFiles(List<BaseFile> files, CopyPathHelper.FileType filetype, OnCopyListener l);

	/**
	 * Asks for confirmation and deletes the files.
	 */
	void delete(List<BaseFile> files, OnDeleteListener l);

	/**
	 * Sends the files to another app.
	 * @param strBasePath folder the files are shared from, or null
	 */
	void share(List<BaseFile> files, String strBasePath);

	/**
	 * Opens the folder that holds the file, or the folder itself, in the file browser.
	 */
	void jumpto(TFile file);

	/**
	 * Same as jumpto(TFile), for an entry of a file list.
	 */
	void jumpto(BaseFile file);

	/**
	 * Shows the detail dialog of the file.
	 * @param pageType the kind of screen the dialog is opened from
	 */
	void detail(BaseFile file, int pageType);

	/**
	 * Asks for a new name and renames the file.
	 */
	void rename(BaseFile file, OnRenameListener l);

	/**
	 * Packs the files into one zip archive.
	 * @param strZipName name of the archive to write
	 */
	void compress(List<BaseFile> files, String strZipName, OnCompressListener l);

	/**
	 * Receives the count of files copied or moved from both copy and moveFiles.
	 */
	public interface OnCopyListener {
		/**
		 * @param successNum number of files copied (or moved)
		 */
		void onFinish(int successNum);
	}

	/**
	 * Receives onProgress once per file and then a single onFinish.
	 */
	public interface OnDeleteListener {
		/**
		 * Called for each file as it is deleted.
		 */
		void onProgress(TFile file, boolean success);

		/**
		 * @param deletedNum number of files deleted
		 */
		void onFinish(int deletedNum);
	}

	/**
	 * Receives the new path from rename.
	 */
	public interface OnRenameListener {
		/**
		 * @param newPath path of the renamed file
		 */
		void onFinish(String newPath);
	}

	/**
	 * Receives the path of the written archive from compress.
	 */
	public interface OnCompressListener {
		/**
		 * @param zipPath path of the archive written
		 */
		void onFinish(String zipPath);
	}

	public interface OnHideListener {
		/**
		 * @param filePath path of the file or folder that was hidden
		 */
		void onHide(String filePath);
	}
}
