package com.dropbox.client2.session;

/**
 * Stand-in for com.dropbox.client2.session.AppKeyPair of the Dropbox Android SDK v1, which is not
 * served by any registry: the app's key and secret, given to the session.
 */
public final class AppKeyPair {

    public final String key;
    public final String secret;

    public AppKeyPair(String key, String secret) {
        if (key == null || secret == null) {
            throw new IllegalArgumentException("'key' and 'secret' must be non-null");
        }
        this.key = key;
        this.secret = secret;
    }
}
