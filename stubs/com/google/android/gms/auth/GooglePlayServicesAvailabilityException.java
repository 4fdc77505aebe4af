package com.google.android.gms.auth;

import android.content.Intent;

/**
 * Stand-in for com.google.android.gms.auth.GooglePlayServicesAvailabilityException of Google Play
 * services, which is not served by any registry: Play services cannot be used, with the status
 * code of GooglePlayServicesUtil.
 */
public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

    private final int mConnectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        mConnectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return mConnectionStatusCode;
    }
}
