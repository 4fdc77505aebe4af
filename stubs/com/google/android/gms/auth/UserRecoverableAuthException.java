package com.google.android.gms.auth;

import android.content.Intent;

/**
 * Stand-in for com.google.android.gms.auth.UserRecoverableAuthException of Google Play services,
 * which is not served by any registry: the user must act first (sign in, or allow the app), in
 * the screen that getIntent starts.
 */
public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent mIntent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        mIntent = intent;
    }

    public Intent getIntent() {
        return mIntent == null ? null : new Intent(mIntent);
    }
}
