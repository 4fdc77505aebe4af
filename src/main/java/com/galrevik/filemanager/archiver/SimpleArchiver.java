/*
 * Reads zip archives into BaseArchiver's entry tree and extracts them. loadArchiver opens the zip
 * once to list it, records each file's name inside the zip beside its tree path, and closes the
 * zip again. Later, open, getInputStream and close reopen the zip and look entries up by that
 * recorded name. The static unarchive combines loading with a ProgressUnarchiver run posted to the
 * main thread.
 */
package com.galrevik.filemanager.archiver;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galrevik.filemanager.common.CommonStaticMethods;
import com.galrevik.filemanager.core.TFileFactory;
import com.galrevik.filemanager.ui.activities.BaseActivity;
import com.galrevik.filemanager.utils.FileUtils;

import org.apache.tools.zip.UnicodePathExtraField;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * The archiver of zip files, and the one-call extraction the file browser uses.
 */
public class SimpleArchiver extends BaseArchiver {

	private static final String TAG = SimpleArchiver.class.getSimpleName();

	/**
	 * Default charset for names; a name not flagged as UTF-8 is decoded again from its raw bytes
	 * in getEntryName.
	 */
	private static final String ZIP_ENCODING = "UTF-8";
	/**
	 * Zip tools on Chinese Windows write names in the system code page without saying so. Such a
	 * name is read with this charset when it is no valid UTF-8.
	 */
	private static final String LEGACY_NAME_ENCODING = "GBK";

	/** path in the tree -> name of the entry in the zip file */
	private final Map<String, String> mEntryNames = new HashMap<String, String>();
	private ZipFile mZipFile = null;

	/**
	 * Private: instances come only from loadArchiver, which fills the tree first.
	 */
	private SimpleArchiver(String strArchivePath) {
		super(strArchivePath);
	}

	/**
	 * Reads the entries of an archive. Blocks, so call it off the UI thread.
	 *
	 * @return null when the file is missing or no archive this class reads
	 */
	public static BaseArchiver loadArchiver(String strFilePath) {
		if (strFilePath == null) {
			return null;
		}
		File file = new File(strFilePath);
		if (!file.isFile()) {
			return null;
		}
		SimpleArchiver archiver = new SimpleArchiver(strFilePath);
		ZipFile zipFile = null;
		try {
			// The third argument lets Unicode path extra fields supply entry names.
			zipFile = new ZipFile(file, ZIP_ENCODING, true);
			Enumeration<ZipEntry> entries = zipFile.getEntries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// addEntry returns null for unusable names; such entries are then simply absent
				// from the tree.
				ArchivedFile archivedFile = archiver.addEntry(getEntryName(entry), entry.isDirectory(),
						entry.getSize(), entry.getTime());
				// Only files are mapped: folders are made by BaseArchiver itself and are never
				// read from the zip.
				if (archivedFile != null && !archivedFile.mIsDirectory) {
					// The zip's own name is kept because the tree path is normalised: an entry
					// "a\b.txt" is "a/b.txt" in the tree but is found in the zip only by its own
					// name.
					archiver.mEntryNames.put(archivedFile.mPath, entry.getName());
				}
			}
		} catch (IOException e) {
			Log.w(TAG, "not a zip file: " + strFilePath, e);
			return null;
		} catch (RuntimeException e) {
			// A damaged file can also fail the reader with unchecked exceptions; any of them means
			// no archiver is returned.
			Log.w(TAG, "bad zip file: " + strFilePath, e);
			return null;
		} finally {
			// Runs on every path, so the file is never held open after listing.
			ZipFile.closeQuietly(zipFile);
		}
		return archiver;
	}

	/**
	 * Extracts a whole archive with a progress dialog. May be called from any thread; the
	 * archive is read on the calling thread, the dialog and the listener run on the UI thread.
	 *
	 * @param strDstPath the folder to extract into; null extracts beside the archive into a new
	 *            folder named after it ("a.zip" gives "a", or "a (1)" when "a" exists)
	 * @param listener gets a ProgressUnarchiver result code and the folder
	 *            (ProgressUnarchiver.RESULT_BAD_FILES and null when the archive cannot be read)
	 */
	public static void unarchive(final BaseActivity activity, final String strArchivePath, final String strDstPath,
			final SimpleOnUnarchiveCompletedListener listener) {
		final Handler handler = new Handler(Looper.getMainLooper());
		final BaseArchiver archiver = loadArchiver(strArchivePath);
		if (archiver == null) {
			// Failure is posted too, so the listener always runs on the main thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onUnarchiveCompleted(ProgressUnarchiver.RESULT_BAD_FILES, null);
					}
				}
			});
			return;
		}

		String strTarget = strDstPath;
		if (strTarget == null) {
			String strParent = new File(strArchivePath).getParent();
			// A bare file name has no parent; the new folder then goes under the file system root.
			if (strParent == null) {
				strParent = File.separator;
			}
			String strName = CommonStaticMethods.getFileNameWithoutSuffix(strArchivePath);
			// The folder name is made unique before the run, and the listener later receives that
			// same name as fTarget.
			strTarget = FileUtils.changeFileNameToUnique(activity,
					TFileFactory.newFile(activity, new File(strParent, strName).getPath())).getPath();
		}
		final String fTarget = strTarget;

		// ProgressUnarchiver is created and started on the main thread, as it shows the dialog.
		handler.post(new Runnable() {
			@Override
			public void run() {
				ProgressUnarchiver unarchiver = new ProgressUnarchiver(activity);
				unarchiver.setOnUnarchiveCompletedListener(new ProgressUnarchiver.OnUnarchiveCompletedListener() {
					@Override
					public void onUnarchiveCompleted(int nResult) {
						if (listener != null) {
							listener.onUnarchiveCompleted(nResult, fTarget);
						}
					}
				});
				unarchiver.unarchive(archiver, null, fTarget);
			}
		});
	}

	public abstract static class SimpleOnUnarchiveCompletedListener {

		/**
		 * @param nResult a ProgressUnarchiver result code
		 * @param strDstPath the folder the archive went into
		 */
		abstract public void onUnarchiveCompleted(int nResult, String strDstPath);
	}

	@Override
	protected void open() throws IOException {
		// Closes any previous handle first, so calling open twice does not leave a zip open.
		close();
		mZipFile = new ZipFile(new File(mArchivePath), ZIP_ENCODING, true);
	}

	@Override
	protected InputStream getInputStream(ArchivedFile file) throws IOException {
		if (mZipFile == null) {
			throw new IOException("archive not open");
		}
		String strEntryName = mEntryNames.get(file.mPath);
		ZipEntry entry = (strEntryName == null) ? null : mZipFile.getEntry(strEntryName);
		if (entry == null) {
			throw new IOException("no entry " + file.mPath + " in " + mArchivePath);
		}
		if (!mZipFile.canReadEntryData(entry)) {
			// encrypted, or packed with a method this reader lacks
			throw new IOException("cannot read entry " + file.mPath);
		}
		InputStream is = mZipFile.getInputStream(entry);
		if (is == null) {
			throw new IOException("no data for entry " + file.mPath);
		}
		return is;
	}

	@Override
	protected void close() {
		ZipFile.closeQuietly(mZipFile);
		mZipFile = null;
	}

	/**
	 * The entry's name as text. Names flagged as UTF-8, or carrying a Unicode path field, are
	 * taken as the zip reader gives them; other names are UTF-8 when their bytes are valid UTF-8,
	 * otherwise they are read in the legacy code page.
	 */
	private static String getEntryName(ZipEntry entry) {
		String strName = entry.getName();
		// For these names the reader has already decoded the text, so the raw bytes are not
		// consulted.
		if (entry.getGeneralPurposeBit().usesUTF8ForNames()
				|| entry.getExtraField(UnicodePathExtraField.UPATH_ID) != null) {
			return strName;
		}
		byte[] rawName = entry.getRawName();
		if (rawName == null) {
			return strName;
		}
		try {
			// REPORT makes decode throw on invalid bytes instead of inserting replacement
			// characters, which is what lets the legacy fallback run.
			return Charset.forName(ZIP_ENCODING).newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(rawName)).toString();
		} catch (CharacterCodingException e) {
			// not UTF-8: fall through to the legacy code page
		}
		try {
			// An unsupported charset throws UnsupportedEncodingException, which is an IOException,
			// and the reader's name is then kept.
			return new String(rawName, LEGACY_NAME_ENCODING);
		} catch (IOException e) {
			return strName;
		}
	}
}
