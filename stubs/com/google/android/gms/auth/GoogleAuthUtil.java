package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;

/**
 * Stand-in for com.google.android.gms.auth.GoogleAuthUtil of Google Play services, which is not
 * served by any registry. The Google account and its tokens live in the platform's AccountManager
 * under the account type "com.google": getToken asks AccountManager for a token of the given
 * scope; where AccountManager needs the user first (no token yet), it answers with
 * UserRecoverableAuthException carrying AccountManager's Intent, as Play services do with their
 * consent screen. Must not be called on the main thread.
 */
public final class GoogleAuthUtil {

    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    /**
     * No main-thread check here, while Play services' getToken throws IllegalStateException when
     * called on the main thread.
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        int nStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (nStatus != GooglePlayServicesUtil.SUCCESS) {
            // No Intent is passed, so getIntent gives null here, while Play services attach one
            // that leads the user to mend the service.
            throw new GooglePlayServicesAvailabilityException(nStatus, "GooglePlayServicesNotAvailable", null);
        }
        AccountManager accountManager = AccountManager.get(context);
        Account account = null;
        for (Account a : accountManager.getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (a.name.equals(accountName)) {
                account = a;
                break;
            }
        }
        if (account == null) {
            throw new GoogleAuthException("BadUsername");
        }

        Bundle result;
        try {
            result = accountManager.getAuthToken(account, scope, null, false, null, null).getResult();
        } catch (OperationCanceledException e) {
            throw new GoogleAuthException("Canceled", e);
        } catch (AuthenticatorException e) {
            throw new GoogleAuthException("ServiceUnavailable", e);
        }
        String token = result.getString(AccountManager.KEY_AUTHTOKEN);
        if (token != null) {
            return token;
        }
        Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
        if (intent != null) {
            throw new UserRecoverableAuthException("NeedPermission", intent);
        }
        throw new GoogleAuthException("UNKNOWN_ERROR");
    }

    /**
     * The token was refused by the service: AccountManager forgets it, so the next getToken asks
     * again.
     */
    public static void invalidateToken(Context context, String token) {
        AccountManager.get(context).invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, token);
    }
}
