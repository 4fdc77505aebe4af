/*
 * Subtype of ArchiverException that BaseArchiver.unarchive throws for bad input, and in which it
 * wraps I/O or reader failures as the cause.
 */
package com.galrevik.filemanager.archiver;

/**
 * Extraction failed: the archive could not be read, or a target file could not be written.
 */
public class ExtractException extends ArchiverException {

	private static final long serialVersionUID = 1L;

	public ExtractException(String strMessage) {
		super(strMessage);
	}

	public ExtractException(String strMessage, Throwable cause) {
		super(strMessage, cause);
	}
}
