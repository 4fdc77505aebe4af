package com.dropbox.client2;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.session.Session;

import java.io.File;

/**
 * Stand-in for com.dropbox.client2.DropboxAPI of the Dropbox Android SDK v1, which is not served
 * by any registry. Only the calls the app makes; each one is answered by DropboxStandInService from
 * the local folder that holds the account's files, and fails with DropboxUnlinkedException when
 * the session's access token is missing or no longer valid, as the service would.
 */
public class DropboxAPI<SESS_T extends Session> {

    /**
     * The signed-in user's account.
     */
    public static class Account {
        public final long uid;
        public final String displayName;

        public Account(long uid, String displayName) {
            this.uid = uid;
            this.displayName = displayName;
        }
    }

    /**
     * A link that opens a file for anyone who has it.
     */
    public static class DropboxLink {
        public final String url;

        public DropboxLink(String url) {
            this.url = url;
        }
    }

    protected final SESS_T session;

    public DropboxAPI(SESS_T session) {
        if (session == null) {
            throw new IllegalArgumentException("Session must not be null.");
        }
        this.session = session;
    }

    public SESS_T getSession() {
        return session;
    }

    public Account accountInfo() throws DropboxException {
        DropboxStandInService.checkToken(accessToken());
        return new Account(DropboxStandInService.accountUid(), DropboxStandInService.accountDisplayName());
    }

    /**
     * A link to the file or folder at path (a Dropbox path such as "/Photos/a.jpg"). The stand-in's
     * link is the file's URL in the local folder.
     */
    public DropboxLink share(String path) throws DropboxException {
        DropboxStandInService.checkToken(accessToken());
        File file = DropboxStandInService.fileOf(path);
        if (!file.exists()) {
            throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, "Path '" + path + "' not found");
        }
        return new DropboxLink("file://" + file.getAbsolutePath());
    }

    /**
     * Makes the session's access token invalid on the service, so no one can use it any more.
     */
    public void disableAccessToken() throws DropboxException {
        DropboxStandInService.disableToken(accessToken());
    }

    private String accessToken() {
        return (session instanceof AndroidAuthSession) ? ((AndroidAuthSession) session).getOAuth2AccessToken() : null;
    }
}
