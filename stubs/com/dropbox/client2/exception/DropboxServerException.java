package com.dropbox.client2.exception;

/**
 * Stand-in for com.dropbox.client2.exception.DropboxServerException of the Dropbox Android SDK v1,
 * which is not served by any registry: the service refused a request. error is the HTTP status
 * the service answered with.
 */
public class DropboxServerException extends DropboxException {

    public static final int _403_FORBIDDEN = 403;
    public static final int _404_NOT_FOUND = 404;
    public static final int _406_NOT_ACCEPTABLE = 406;

    /**
     * Only the status code is kept; the SDK's class also holds the parsed response body and
     * reason.
     */
    public final int error;

    public DropboxServerException(int error, String message) {
        super(error + " " + message);
        this.error = error;
    }
}
