package com.dropbox.client2.session;

/**
 * Stand-in for com.dropbox.client2.session.Session of the Dropbox Android SDK v1, which is not
 * served by any registry. Only the members the app calls: whether the session holds an access
 * token, and dropping it.
 */
public interface Session {

    /**
     * True when the session holds an access token.
     */
    boolean isLinked();

    /**
     * Forgets the access token on this device.
     */
    void unlink();
}
