/*
 * Subtype of ArchiverException holding only a message, so a catch of ArchiverException also
 * catches a user's cancel unless this type is caught first.
 */
package com.galrevik.filemanager.archiver;

/**
 * The user canceled a running extraction (BaseArchiver.cancelUnarchive).
 */
public class UserCanceledException extends ArchiverException {

	private static final long serialVersionUID = 1L;

	public UserCanceledException(String strMessage) {
		super(strMessage);
	}
}
