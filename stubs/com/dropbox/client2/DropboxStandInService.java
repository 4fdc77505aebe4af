package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxUnlinkedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Properties;

/**
 * Stands in for the Dropbox service that the Dropbox Android SDK v1 (com.dropbox.client2, not
 * served by any registry) talks to. The account's files are kept in a local folder, and the
 * access tokens the service issued are kept beside them, so that a token stays valid until it is
 * disabled, also across runs.
 * <p>
 * The folder is the system property "dropbox.standin.root", by default "dropbox-standin" in the
 * temporary directory: "files" in it is the root of the account's Dropbox, "tokens.properties"
 * maps each issued token to the account's uid. The account's display name is the system property
 * "dropbox.standin.user", by default the name of the local user.
 */
public final class DropboxStandInService {

    private static final String TOKENS_FILE = "tokens.properties";
    private static final String FILES_DIR = "files";
    /** The one account this service keeps. */
    private static final long ACCOUNT_UID = 1L;

    private static final SecureRandom sRandom = new SecureRandom();

    private DropboxStandInService() {
    }

    private static File rootDir() {
        String strRoot = System.getProperty("dropbox.standin.root");
        File root = strRoot != null ? new File(strRoot)
                : new File(System.getProperty("java.io.tmpdir"), "dropbox-standin");
        root.mkdirs();
        return root;
    }

    /**
     * The local folder that holds the account's Dropbox root.
     */
    public static File filesDir() {
        File dir = new File(rootDir(), FILES_DIR);
        dir.mkdirs();
        return dir;
    }

    /**
     * The local file behind a Dropbox path such as "/Photos/a.jpg".
     */
    static File fileOf(String path) {
        String strPath = path == null ? "" : path;
        while (strPath.startsWith("/")) {
            strPath = strPath.substring(1);
        }
        return strPath.length() == 0 ? filesDir() : new File(filesDir(), strPath);
    }

    public static long accountUid() {
        return ACCOUNT_UID;
    }

    static String accountDisplayName() {
        return System.getProperty("dropbox.standin.user", System.getProperty("user.name", "user"));
    }

    /**
     * The user signed in and allowed the app appKey: issues a new access token.
     */
    public static synchronized String authorize(String appKey) {
        byte[] bytes = new byte[24];
        sRandom.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        String token = sb.toString();
        Properties tokens = loadTokens();
        tokens.setProperty(token, appKey + ":" + ACCOUNT_UID);
        saveTokens(tokens);
        return token;
    }

    /**
     * Fails with DropboxUnlinkedException unless token is one this service issued and has not
     * disabled.
     */
    static synchronized void checkToken(String token) throws DropboxException {
        if (token == null) {
            throw new DropboxUnlinkedException("no access token");
        }
        if (!loadTokens().containsKey(token)) {
            throw new DropboxUnlinkedException("access token is not valid");
        }
    }

    static synchronized void disableToken(String token) throws DropboxException {
        checkToken(token);
        Properties tokens = loadTokens();
        tokens.remove(token);
        saveTokens(tokens);
    }

    private static Properties loadTokens() {
        Properties tokens = new Properties();
        File file = new File(rootDir(), TOKENS_FILE);
        if (file.exists()) {
            InputStream in = null;
            try {
                in = new FileInputStream(file);
                tokens.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + file, e);
            } finally {
                closeQuietly(in);
            }
        }
        return tokens;
    }

    private static void saveTokens(Properties tokens) {
        File file = new File(rootDir(), TOKENS_FILE);
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            tokens.store(out, "access tokens issued by the Dropbox stand-in");
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + file, e);
        } finally {
            closeQuietly(out);
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
