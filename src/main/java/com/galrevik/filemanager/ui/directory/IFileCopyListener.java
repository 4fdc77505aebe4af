/*
 * Contract for the copy selection shared between directory pages: copy stores the files, paster
 * copies or moves them to a path according to delSrc, getSrcFiles reads the selection and clear
 * drops it.
 */
package com.galrevik.filemanager.ui.directory;

import com.galrevik.filemanager.entities.BaseFile;
import com.galrevik.filemanager.ui.TPastedOrMove;

import java.util.List;

public interface IFileCopyListener {
	interface OnPastListener {
		void onPasted(int ret);
	}

	void clear();

	/**
	 * Copy
	 */
	boolean copy(List<BaseFile> srcfiles);

	/**
	 * paster
	 * @param delSrc  true move ,false copy
	 */
	boolean paster(String path, TPastedOrMove.OnPasterListener listener, boolean delSrc);

	List<BaseFile> getSrcFiles();

}
