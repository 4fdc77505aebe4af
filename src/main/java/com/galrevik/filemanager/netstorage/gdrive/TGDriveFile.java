/*
 * Maps the TNetFile operations onto the Drive v2 API. Every lookup goes through getEntry, which
 * resolves a path by its saved id from GDriveManager, checked with a get. Otherwise it queries the
 * parent's children by title, recursing up through getId to the root alias. The entry is kept in
 * mEntry until forget. Each create, move or delete updates the manager's path-to-id table to
 * match, and a listing gives each child its entry and stat directly.
 */
package com.galrevik.filemanager.netstorage.gdrive;

import android.content.Context;

import com.galrevik.filemanager.core.TFile;
import com.galrevik.filemanager.netstorage.TNetFile;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A file or folder in the Google Drive of the chosen account, "gdrive:///dir/name", read and
 * written with the Drive v2 client of GDriveManager. Drive knows files by id and allows several
 * entries of one name in a folder; a path names the first entry of that title, and the path to id
 * table of GDriveManager saves looking the ids up again. A refused token or an unreachable Drive
 * sends the session-invalid broadcast (type 4).
 */
public class TGDriveFile extends TNetFile {
	private static final String TAG = "TGDriveFile";

	/**
	 * Drive accepts this alias in place of the id of the top folder.
	 */
	private static final String ROOT_ID = "root";
	private static final String FOLDER_MIME = "application/vnd.google-apps.folder";
	private static final String FILE_MIME = "application/octet-stream";
	/**
	 * The fields every entry request asks for. setStat and canWrite read only these, so any field
	 * read later must be added here.
	 */
	private static final String FILE_FIELDS = "id,title,mimeType,fileSize,modifiedDate,editable";
	private static final int PAGE_SIZE = 1000;

	/** The entry of this path, once looked up. */
	private File mEntry = null;

	public TGDriveFile(Context context, String path) {
		super(context, path);
	}

	@Override
	protected int getType() {
		return GDriveManager.TYPE;
	}

	/**
	 * With no account chosen, this fails as a GoogleAuthIOException, which isSessionError counts
	 * as a session error.
	 */
	private static Drive drive() throws IOException {
		Drive drive = GDriveManager.getInstance().getDrive();
		if (null == drive) {
			throw new GoogleAuthIOException(new GoogleAuthException("no Google account chosen"));
		}
		return drive;
	}

	/**
	 * A Drive query string literal.
	 */
	private static String quote(String strValue) {
		// Backslashes are doubled before quotes are escaped; in the other order the backslash
		// added before each quote would be doubled too. O'Brien becomes 'O\'Brien'.
		return "'" + strValue.replace("\\", "\\\\").replace("'", "\\'") + "'";
	}

	private static boolean isFolder(File entry) {
		return FOLDER_MIME.equals(entry.getMimeType());
	}

	private static boolean isNotFound(IOException e) {
		return e instanceof GoogleJsonResponseException && ((GoogleJsonResponseException) e).getStatusCode() == 404;
	}

	/**
	 * The id of this path, or null when nothing is there.
	 */
	private String getId() throws IOException {
		if (isRoot()) {
			return ROOT_ID;
		}
		File entry = getEntry();
		return null == entry ? null : entry.getId();
	}

	/**
	 * The entry of this path, or null when nothing is there. Found through the saved id, else by
	 * its title in the parent folder.
	 */
	private File getEntry() throws IOException {
		// Once set, mEntry is used without asking the server again, until forget clears it.
		if (null != mEntry) {
			return mEntry;
		}
		GDriveManager manager = GDriveManager.getInstance();
		String strId = manager.getFileId(getPath());
		if (null != strId) {
			try {
				// labels is fetched only here, to read the trashed flag: a trashed entry keeps its
				// id, and get still returns it.
				File entry = drive().files().get(strId).setFields(FILE_FIELDS + ",labels").execute();
				if (null == entry.getLabels() || !Boolean.TRUE.equals(entry.getLabels().getTrashed())) {
					mEntry = entry;
					return entry;
				}
			} catch (IOException e) {
				if (!isNotFound(e)) {
					throw e;
				}
			}
			// the id is stale: the table is keyed by path
			manager.removeFileId(getPath());
		}
		// The parent's id comes from a new TGDriveFile, so the lookup recurses up the path; a
		// missing folder at any level above gives null.
		String strParentId = new TGDriveFile(mContext, getParent()).getId();
		if (null == strParentId) {
			return null;
		}
		// The query sets no order, so with several entries of one title the first item Drive
		// returns is used.
		FileList list = drive().files().list()
				.setQ(quote(strParentId) + " in parents and title = " + quote(getName()) + " and trashed = false")
				.setFields("items(" + FILE_FIELDS + ")").execute();
		if (null == list.getItems() || list.getItems().isEmpty()) {
			return null;
		}
		mEntry = list.getItems().get(0);
		manager.putFileId(mEntry.getId(), getPath());
		return mEntry;
	}

	private void setStat(File entry) {
		// Entries without fileSize, such as folders, get length 0; a missing date gives time 0.
		long lLength = null == entry.getFileSize() ? 0 : entry.getFileSize();
		long lTime = null == entry.getModifiedDate() ? 0 : entry.getModifiedDate().getValue();
		setStat(true, isFolder(entry), lLength, lTime);
	}

	@Override
	protected void forget() {
		// Clearing mEntry makes the next stat look the entry up on the server again.
		mEntry = null;
		super.forget();
	}

	@Override
	protected void loadStat() throws IOException {
		if (isRoot()) {
			// Fetching the root checks that the account and its token work, and throws when they
			// do not.
			drive().files().get(ROOT_ID).setFields("id").execute();
			setStat(true, true, 0, 0);
			return;
		}
		File entry = getEntry();
		if (null == entry) {
			setStat(false, false, 0, 0);
		} else {
			setStat(entry);
		}
	}

	@Override
	public boolean canWrite() {
		if (!exists()) {
			return false;
		}
		// Only an entry whose editable flag is explicitly false refuses writing; an unset flag, or
		// no looked-up entry, allows it.
		return isRoot() || null == mEntry || !Boolean.FALSE.equals(mEntry.getEditable());
	}

	@Override
	protected TFile[] doListFiles() throws IOException {
		// A missing folder gives null rather than an empty array.
		String strId = getId();
		if (null == strId) {
			return null;
		}
		List<TFile> ret = new ArrayList<TFile>();
		GDriveManager manager = GDriveManager.getInstance();
		String strPageToken = null;
		// Pages through the children, at most PAGE_SIZE per request, until Drive returns a missing
		// or empty page token.
		do {
			FileList list = drive().files().list()
					.setQ(quote(strId) + " in parents and trashed = false").setMaxResults(PAGE_SIZE)
					.setPageToken(strPageToken).setFields("nextPageToken,items(" + FILE_FIELDS + ")").execute();
			List<File> items = null == list.getItems() ? Collections.<File> emptyList() : list.getItems();
			for (File entry : items) {
				// Each child gets its entry, its stat and its saved id, so using it next needs no
				// lookup.
				TGDriveFile child = new TGDriveFile(mContext, childPath(entry.getTitle()));
				child.mEntry = entry;
				child.setStat(entry);
				manager.putFileId(entry.getId(), child.getPath());
				ret.add(child);
			}
			strPageToken = list.getNextPageToken();
		} while (null != strPageToken && strPageToken.length() > 0);
		return ret.toArray(new TFile[ret.size()]);
	}

	@Override
	protected boolean canMkdirs() {
		// The root always exists, so there is nothing to create there.
		return !isRoot() && super.canMkdirs();
	}

	/**
	 * Creates the missing folders from the top down.
	 */
	@Override
	protected boolean doMkdirs() throws IOException {
		TGDriveFile parent = new TGDriveFile(mContext, getParent());
		// Recurses up the path: for "/a/b/c" with none of them present, "/a" is made, then "/a/b",
		// then "/a/b/c". If any level fails, its id is null and the method returns false.
		if (!parent.exists()) {
			parent.mkdirs();
		}
		String strParentId = parent.getId();
		if (null == strParentId) {
			return false;
		}
		File folder = new File().setTitle(getName()).setMimeType(FOLDER_MIME)
				.setParents(Collections.singletonList(new ParentReference().setId(strParentId)));
		// insert always creates a new entry, even when one with this title is already in the
		// folder.
		File created = drive().files().insert(folder).setFields(FILE_FIELDS).execute();
		GDriveManager.getInstance().putFileId(created.getId(), getPath());
		return true;
	}

	/**
	 * Drive deletes folders with all they hold; a folder that is not empty is kept here, as the
	 * TFile contract asks.
	 */
	@Override
	protected boolean doDelete() throws IOException {
		String strId = getId();
		if (isDirectory()) {
			// Asking for one child id is enough to tell that the folder is not empty.
			FileList list = drive().files().list().setQ(quote(strId) + " in parents and trashed = false")
					.setMaxResults(1).setFields("items(id)").execute();
			if (null != list.getItems() && !list.getItems().isEmpty()) {
				return false;
			}
		}
		// In Drive v2, delete removes the entry for good instead of moving it to the trash.
		drive().files().delete(strId).execute();
		GDriveManager.getInstance().removeFileId(getPath());
		return true;
	}

	/**
	 * Gives the entry the new title and, when dest lies in another folder, that parent.
	 */
	@Override
	protected boolean doRenameTo(TNetFile dest) throws IOException {
		String strId = getId();
		// Drive would create a second entry with the dest title, so an existing dest refuses the
		// rename.
		if (null == strId || dest.exists()) {
			return false;
		}
		Drive.Files.Patch patch = drive().files().patch(strId, new File().setTitle(dest.getName()));
		// When the parents are the same, only the title changes; otherwise the same patch request
		// swaps the parents.
		if (!getParent().equals(dest.getParent())) {
			String strOldParentId = new TGDriveFile(mContext, getParent()).getId();
			String strNewParentId = new TGDriveFile(mContext, dest.getParent()).getId();
			if (null == strNewParentId) {
				return false;
			}
			patch.setAddParents(strNewParentId).setRemoveParents(strOldParentId);
		}
		patch.setFields(FILE_FIELDS).execute();
		GDriveManager manager = GDriveManager.getInstance();
		// The saved id moves from the old path to the new one.
		manager.removeFileId(getPath());
		manager.putFileId(strId, dest.getPath());
		return true;
	}

	@Override
	protected InputStream openInputStream() throws IOException {
		String strId = getId();
		if (null == strId || isDirectory()) {
			throw new IOException("no file " + getPath());
		}
		// The content is streamed as it downloads, and the caller closes the stream.
		return drive().files().get(strId).executeMediaAsInputStream();
	}

	/**
	 * Uploads a new entry; an entry the path named before is deleted once the upload is done, so
	 * a failed upload keeps it.
	 */
	@Override
	protected void upload(InputStream in, long length) throws IOException {
		try {
			// Looked up before the insert, while the title still names only the old entry.
			File old = getEntry();
			String strParentId = new TGDriveFile(mContext, getParent()).getId();
			if (null == strParentId) {
				throw new IOException("no folder " + getParent());
			}
			File meta = new File().setTitle(getName()).setMimeType(FILE_MIME)
					.setParents(Collections.singletonList(new ParentReference().setId(strParentId)));
			InputStreamContent content = new InputStreamContent(FILE_MIME, in);
			content.setLength(length);
			Drive.Files.Insert insert = drive().files().insert(meta, content);
			// one request: the stand-in and small files need no resumable session
			insert.getMediaHttpUploader().setDirectUploadEnabled(true);
			File created = insert.setFields(FILE_FIELDS).execute();
			if (null != old) {
				drive().files().delete(old.getId()).execute();
			}
			// The path's saved id now points to the newly created entry.
			GDriveManager.getInstance().putFileId(created.getId(), getPath());
		} catch (IOException e) {
			onError(e, true);
			throw e;
		} finally {
			// forget in finally drops mEntry, which names the old entry or none, whether or not
			// the upload worked.
			forget();
		}
	}

	/**
	 * A refused token (401, or no token to be had), or a Drive that cannot be reached.
	 */
	@Override
	protected boolean isSessionError(Exception e, boolean bChange) {
		// An error response counts as a session error only with status 401; 403, 404 and other
		// statuses fail just the call.
		if (e instanceof GoogleJsonResponseException) {
			return ((GoogleJsonResponseException) e).getStatusCode() == 401;
		}
		return e instanceof GoogleAuthIOException || e instanceof ConnectException
				|| e instanceof UnknownHostException || e instanceof NoRouteToHostException
				|| e instanceof SocketTimeoutException;
	}
}
