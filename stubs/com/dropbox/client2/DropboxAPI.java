package com.dropbox.client2;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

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
        /**
         * Only uid and displayName here; the SDK's Account also carries the country, quota figures
         * and a referral link.
         */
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
        /**
         * The SDK's DropboxLink also carries an expiry date; here there is only the URL.
         */
        public final String url;

        public DropboxLink(String url) {
            this.url = url;
        }
    }

    /**
     * What the service tells about a file or folder. modified is in the service's date form
     * (RFC 1123, e.g. "Sat, 21 Aug 2010 22:31:20 +0000"); contents holds a listed folder's entries.
     */
    public static class Entry {
        /**
         * Fewer fields than the SDK's Entry: there is no rev, hash, mimeType, root or thumbnail
         * flag, and isDeleted is never set true here.
         */
        public long bytes;
        public boolean isDir;
        public String modified;
        public String path;
        public boolean isDeleted;
        public List<Entry> contents;

        /**
         * The last component of path.
         */
        public String fileName() {
            int index = path.lastIndexOf('/');
            return path.substring(index + 1);
        }
    }

    /**
     * The content of a file, as the service sends it.
     */
    public static class DropboxInputStream extends FilterInputStream {
        /**
         * Only wraps the local file stream; the SDK's class also gives the file's metadata and a
         * helper that copies to an output stream.
         */
        DropboxInputStream(InputStream in) {
            super(in);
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

    /**
     * The entry at path; with list, a folder's entries too, at most fileLimit of them. hash and
     * rev are accepted and not used: the stand-in always answers with the current state.
     */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
        DropboxStandInService.checkToken(accessToken());
        File file = existing(path);
        Entry entry = entryOf(file);
        if (list && file.isDirectory()) {
            File[] children = file.listFiles();
            Arrays.sort(children);
            if (children.length > fileLimit) {
                throw new DropboxServerException(DropboxServerException._406_NOT_ACCEPTABLE, "Too many files in '" + path + "'");
            }
            entry.contents = new ArrayList<Entry>();
            for (File child : children) {
                entry.contents.add(entryOf(child));
            }
        }
        return entry;
    }

    /**
     * The content of the file at path; rev is not used.
     */
    public DropboxInputStream getFileStream(String path, String rev) throws DropboxException {
        DropboxStandInService.checkToken(accessToken());
        File file = existing(path);
        if (file.isDirectory()) {
            throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, "Path '" + path + "' is a folder");
        }
        try {
            return new DropboxInputStream(new FileInputStream(file));
        } catch (IOException e) {
            throw new DropboxException(e);
        }
    }

    /**
     * Stores length bytes of is at path, replacing a file there; missing parent folders are
     * made. listener may be null.
     */
    public Entry putFileOverwrite(String path, InputStream is, long length, ProgressListener listener) throws DropboxException {
        DropboxStandInService.checkToken(accessToken());
        File file = DropboxStandInService.fileOf(path);
        if (file.isDirectory()) {
            throw new DropboxServerException(DropboxServerException._403_FORBIDDEN, "Path '" + path + "' is a folder");
        }
        file.getParentFile().mkdirs();
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            long total = 0;
            int len;
            while (total < length && (len = is.read(buffer, 0, (int) Math.min(buffer.length, length - total))) != -1) {
                out.write(buffer, 0, len);
                total += len;
                if (listener != null) {
                    listener.onProgress(total, length);
                }
            }
            out.close();
            out = null;
            if (total != length) {
                file.delete();
                throw new DropboxException("upload of '" + path + "' ended after " + total + " of " + length + " bytes");
            }
        } catch (IOException e) {
            file.delete();
            throw new DropboxException(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // the upload failed already
                }
            }
        }
        return entryOf(file);
    }

    /**
     * Makes the folder at path and its missing parents; fails when something is there already.
     */
    public Entry createFolder(String path) throws DropboxException {
        DropboxStandInService.checkToken(accessToken());
        File file = DropboxStandInService.fileOf(path);
        if (file.exists()) {
            throw new DropboxServerException(DropboxServerException._403_FORBIDDEN, "Path '" + path + "' already exists");
        }
        if (!file.mkdirs()) {
            throw new DropboxException("cannot create '" + path + "'");
        }
        return entryOf(file);
    }

    /**
     * Deletes the file or the folder, with all it holds, at path.
     */
    public void delete(String path) throws DropboxException {
        DropboxStandInService.checkToken(accessToken());
        File file = existing(path);
        if (file.equals(DropboxStandInService.filesDir())) {
            throw new DropboxServerException(DropboxServerException._403_FORBIDDEN, "The root cannot be deleted");
        }
        deleteAll(file);
    }

    /**
     * Moves the file or folder at fromPath to toPath; fails when toPath is taken.
     */
    public Entry move(String fromPath, String toPath) throws DropboxException {
        DropboxStandInService.checkToken(accessToken());
        File from = existing(fromPath);
        File to = DropboxStandInService.fileOf(toPath);
        if (to.exists()) {
            throw new DropboxServerException(DropboxServerException._403_FORBIDDEN, "Path '" + toPath + "' already exists");
        }
        to.getParentFile().mkdirs();
        if (!from.renameTo(to)) {
            throw new DropboxException("cannot move '" + fromPath + "' to '" + toPath + "'");
        }
        return entryOf(to);
    }

    private static File existing(String path) throws DropboxException {
        File file = DropboxStandInService.fileOf(path);
        if (!file.exists()) {
            throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, "Path '" + path + "' not found");
        }
        return file;
    }

    private static Entry entryOf(File file) {
        Entry entry = new Entry();
        String root = DropboxStandInService.filesDir().getAbsolutePath();
        String path = file.getAbsolutePath().substring(root.length());
        entry.path = path.length() == 0 ? "/" : path;
        entry.isDir = file.isDirectory();
        entry.bytes = entry.isDir ? 0 : file.length();
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        entry.modified = format.format(new Date(file.lastModified()));
        return entry;
    }

    private static void deleteAll(File file) throws DropboxException {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        if (!file.delete()) {
            throw new DropboxException("cannot delete '" + file + "'");
        }
    }

    /**
     * Only an AndroidAuthSession yields a token here, so with any other Session every call fails
     * as unlinked; the SDK serves requests for any Session.
     */
    private String accessToken() {
        return (session instanceof AndroidAuthSession) ? ((AndroidAuthSession) session).getOAuth2AccessToken() : null;
    }
}
