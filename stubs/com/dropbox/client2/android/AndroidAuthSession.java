package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.DropboxStandInService;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

/**
 * Stand-in for com.dropbox.client2.android.AndroidAuthSession of the Dropbox Android SDK v1,
 * which is not served by any registry. It holds the app's keys and the OAuth2 access token.
 * <p>
 * The SDK's sign-in opens its AuthActivity and the app finishes it on return. Here the sign-in
 * completes at once: startOAuth2Authentication asks DropboxStandInService for a token, and
 * authenticationSuccessful is true right after it, until finishAuthentication takes the token.
 */
public class AndroidAuthSession implements Session {

    private final AppKeyPair mAppKeyPair;
    private String mAccessToken = null;
    /** The token of a sign-in that completed and was not finished yet. */
    private String mPendingToken = null;

    public AndroidAuthSession(AppKeyPair appKeyPair) {
        if (appKeyPair == null) {
            throw new IllegalArgumentException("'appKeyPair' must be non-null");
        }
        mAppKeyPair = appKeyPair;
    }

    public AppKeyPair getAppKeyPair() {
        return mAppKeyPair;
    }

    public void setOAuth2AccessToken(String accessToken) {
        if (accessToken == null) {
            throw new IllegalArgumentException("'accessToken' must be non-null");
        }
        mAccessToken = accessToken;
    }

    public String getOAuth2AccessToken() {
        return mAccessToken;
    }

    /**
     * Starts the sign-in. The user is taken as signed in and the app as allowed at once.
     */
    public void startOAuth2Authentication(Context context) {
        // context is ignored here, while the SDK uses it to open its sign-in activity. The token
        // is already valid on the service before finishAuthentication takes it.
        mPendingToken = DropboxStandInService.authorize(mAppKeyPair.key);
    }

    /**
     * True when a sign-in completed and finishAuthentication has not yet taken its token.
     */
    public boolean authenticationSuccessful() {
        return mPendingToken != null;
    }

    /**
     * Takes the token of the completed sign-in into this session.
     * @return the account's uid
     * @throws IllegalStateException when no sign-in completed
     */
    public String finishAuthentication() throws IllegalStateException {
        if (mPendingToken == null) {
            throw new IllegalStateException("no completed authentication to finish");
        }
        mAccessToken = mPendingToken;
        mPendingToken = null;
        return String.valueOf(DropboxStandInService.accountUid());
    }

    @Override
    public boolean isLinked() {
        return mAccessToken != null;
    }

    @Override
    public void unlink() {
        mAccessToken = null;
        mPendingToken = null;
    }
}
