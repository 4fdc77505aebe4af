package com.galrevik.filemanager.entities;

import com.galrevik.filemanager.common.Utils;
import com.galrevik.filemanager.core.TFile;

/**
 * A file entry of the document lists: a BaseFile that also gives its size as display text.
 */
public class FileInfo extends BaseFile {
	private static final long serialVersionUID = 3507317431907282155L;

	public FileInfo() {
	}

	public FileInfo(TFile file) {
		super(file);
	}

	/**
	 * The size in readable units, for example "1.5 MB".
	 */
	public String getSizeStr() {
		return Utils.formatFileSize(getSize());
	}
}
