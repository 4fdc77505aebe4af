package com.dropbox.client2.exception;

/**
 * Stand-in for com.dropbox.client2.exception.DropboxUnlinkedException of the Dropbox Android SDK
 * v1, which is not served by any registry: the session has no access token, or the service no
 * longer accepts it, so the user must sign in again.
 */
public class DropboxUnlinkedException extends DropboxException {

    public DropboxUnlinkedException(String message) {
        super(message);
    }
}
