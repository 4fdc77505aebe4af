package com.dropbox.client2.exception;

/**
 * Stand-in for com.dropbox.client2.exception.DropboxException of the Dropbox Android SDK v1, which
 * is not served by any registry: the base of every error a Dropbox call reports.
 */
public class DropboxException extends Exception {

    public DropboxException(String message) {
        super(message);
    }

    public DropboxException(Throwable cause) {
        super(cause);
    }
}
