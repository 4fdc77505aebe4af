package com.galrevik.filemanager.netstorage.dropbox;

import android.content.Context;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.galrevik.filemanager.core.TFile;
import com.galrevik.filemanager.netstorage.TNetFile;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * A file or folder in the linked Dropbox, with a global path such as "dropbox:///Photos/a.jpg",
 * read and written through the Dropbox API of DropboxManager. Besides the TFile members it can
 * make a share link. When Dropbox no longer accepts the token, the link is dropped and the
 * session-invalid broadcast (type 1) is sent (DropboxManager.onUnlinked).
 */
public class DropboxFile extends TNetFile {
	private static final String TAG = "DropboxFile";

	/** Entries one folder listing may hold; the API refuses folders with more. */
	private static final int FILE_LIMIT = 25000;
	/** The form of the API's dates, e.g. "Sat, 21 Aug 2010 22:31:20 +0000". */
	private static final String DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss Z";

	public DropboxFile(Context context, String strPath) {
		super(context, strPath);
	}

	@Override
	protected int getType() {
		return DropboxManager.TYPE;
	}

	/**
	 * The API of the link, taking a link saved in an earlier run; fails when Dropbox is not
	 * linked.
	 */
	private DropboxAPI<AndroidAuthSession> api() throws DropboxUnlinkedException {
		DropboxAPI<AndroidAuthSession> api = DropboxManager.getInstance().getApi();
		if (null == api && null != mContext && DropboxManager.getInstance().updateSessionState(mContext)) {
			api = DropboxManager.getInstance().getApi();
		}
		if (null == api) {
			throw new DropboxUnlinkedException("Dropbox is not linked");
		}
		return api;
	}

	private static boolean isNotFound(DropboxException e) {
		return e instanceof DropboxServerException
				&& ((DropboxServerException) e).error == DropboxServerException._404_NOT_FOUND;
	}

	private static long time(DropboxAPI.Entry entry) {
		if (null == entry.modified) {
			return 0;
		}
		try {
			return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(entry.modified).getTime();
		} catch (ParseException e) {
			Log.w(TAG, "bad date " + entry.modified);
			return 0;
		}
	}

	@Override
	protected void loadStat() throws IOException {
		try {
			DropboxAPI.Entry entry = api().metadata(getRealPath(), 1, null, false, null);
			setStat(!entry.isDeleted, entry.isDir, entry.bytes, time(entry));
		} catch (DropboxException e) {
			if (isNotFound(e)) {
				setStat(false, false, 0, 0);
				return;
			}
			throw new IOException(e);
		}
	}

	/**
	 * Whatever is in the linked Dropbox may be changed.
	 */
	@Override
	public boolean canWrite() {
		return exists();
	}

	@Override
	protected TFile[] doListFiles() throws DropboxException {
		DropboxAPI.Entry entry = api().metadata(getRealPath(), FILE_LIMIT, null, true, null);
		if (!entry.isDir || null == entry.contents) {
			return null;
		}
		List<DropboxAPI.Entry> contents = entry.contents;
		java.util.ArrayList<TFile> ret = new java.util.ArrayList<TFile>(contents.size());
		for (DropboxAPI.Entry one : contents) {
			if (one.isDeleted) {
				continue;
			}
			DropboxFile child = new DropboxFile(mContext, childPath(one.fileName()));
			child.setStat(true, one.isDir, one.bytes, time(one));
			ret.add(child);
		}
		return ret.toArray(new TFile[ret.size()]);
	}

	@Override
	protected boolean doMkdirs() throws DropboxException {
		api().createFolder(getRealPath());
		return true;
	}

	/**
	 * Dropbox deletes folders with all they hold; a folder that is not empty is kept here, as the
	 * TFile contract asks.
	 */
	@Override
	protected boolean doDelete() throws DropboxException {
		if (isDirectory()) {
			DropboxAPI.Entry entry = api().metadata(getRealPath(), FILE_LIMIT, null, true, null);
			for (DropboxAPI.Entry one : entry.contents) {
				if (!one.isDeleted) {
					return false;
				}
			}
		}
		api().delete(getRealPath());
		return true;
	}

	@Override
	protected boolean doRenameTo(TNetFile dest) throws DropboxException {
		api().move(getRealPath(), ((DropboxFile) dest).getRealPath());
		return true;
	}

	@Override
	protected InputStream openInputStream() throws DropboxException {
		return api().getFileStream(getRealPath(), null);
	}

	@Override
	protected void upload(InputStream in, long length) throws IOException {
		try {
			api().putFileOverwrite(getRealPath(), in, length, null);
		} catch (DropboxException e) {
			onError(e, true);
			throw new IOException(e);
		}
	}

	/**
	 * A link that opens this file for anyone who has it, or null when Dropbox is not linked or
	 * refuses. Asks Dropbox, so it must not run on the main thread.
	 */
	public String shareLink() {
		try {
			return api().share(getRealPath()).url;
		} catch (DropboxException e) {
			Log.e(TAG, "cannot share " + getPath() + ": " + e);
			onError(e, false);
		}
		return null;
	}

	/**
	 * The token was refused: only then is the session over.
	 */
	@Override
	protected boolean isSessionError(Exception e, boolean bChange) {
		return e instanceof DropboxUnlinkedException
				|| (e instanceof IOException && e.getCause() instanceof DropboxUnlinkedException);
	}

	/**
	 * DropboxManager drops the link and sends the broadcast.
	 */
	@Override
	protected void sendSessionInvalid() {
		DropboxManager.getInstance().onUnlinked();
	}
}
