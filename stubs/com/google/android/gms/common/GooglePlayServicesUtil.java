package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * Stand-in for com.google.android.gms.common.GooglePlayServicesUtil. play-services-base is served, but
 * the host lacks the Play services app and the Google sign-in behind it. In this build the Play services part that the app uses (the
 * account picker and the access tokens, see AccountPicker and auth.GoogleAuthUtil) is done by
 * these stand-ins on top of the platform's AccountManager, so Play services are available
 * wherever an AccountManager is. The status codes are those of Play services' ConnectionResult.
 */
public final class GooglePlayServicesUtil {

    /** Play services can be used. */
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
    public static final int SERVICE_INVALID = 9;

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        if (context == null || context.getSystemService(Context.ACCOUNT_SERVICE) == null) {
            return SERVICE_MISSING;
        }
        return SUCCESS;
    }

    /**
     * True for the statuses the user can mend (install, update or enable Play services).
     */
    public static boolean isUserRecoverableError(int errorCode) {
        switch (errorCode) {
            case SERVICE_MISSING:
            case SERVICE_VERSION_UPDATE_REQUIRED:
            case SERVICE_DISABLED:
            case SERVICE_INVALID:
                return true;
            default:
                return false;
        }
    }

    /**
     * A dialog that tells the user what is wrong with Play services; null for a status that is no
     * error the user can mend.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        if (!isUserRecoverableError(errorCode)) {
            return null;
        }
        // Fixed English texts, while Play services show localized messages.
        String strMessage;
        switch (errorCode) {
            case SERVICE_MISSING:
                strMessage = "This app needs Google Play services, which are missing on this device.";
                break;
            case SERVICE_VERSION_UPDATE_REQUIRED:
                strMessage = "This app needs a newer version of Google Play services.";
                break;
            case SERVICE_DISABLED:
                strMessage = "This app needs Google Play services, which are disabled.";
                break;
            default:
                strMessage = "Google Play services on this device cannot be used.";
                break;
        }
        // Only an OK button that closes the dialog, while Play services' dialog has a button that
        // starts the install, update or enable step.
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage(strMessage)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
