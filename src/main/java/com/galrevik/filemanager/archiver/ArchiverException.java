/*
 * Checked base type, so a caller can catch every archiver failure in one clause; it adds nothing
 * to Exception.
 */
package com.galrevik.filemanager.archiver;

/**
 * Base of the errors an archiver reports while it reads or extracts an archive.
 */
public class ArchiverException extends Exception {

	private static final long serialVersionUID = 1L;

	public ArchiverException(String strMessage) {
		super(strMessage);
	}

	public ArchiverException(String strMessage, Throwable cause) {
		super(strMessage, cause);
	}
}
