package com.google.android.gms.auth;

/**
 * Stand-in for com.google.android.gms.auth.GoogleAuthException of Google Play services, which is
 * not served by any registry: an access token could not be had.
 */
public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }

    public GoogleAuthException(String message, Throwable cause) {
        super(message, cause);
    }
}
