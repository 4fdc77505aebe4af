/*
 * Stateless static helpers; only the Sets, Pattern and prefix constants are shared, and they are
 * read-only. The path helpers all go through trimTrailingSlashes first, so "/a/" and "/a" are
 * treated alike. Local paths are recognised by a leading '/' and cloud paths by a lowercase prefix
 * check. Sorting has two steps: sortFiles and sortApps read each entry's keys once into a
 * SortKeys, then sortInPlace sorts the Keyed pairs with getComparator and writes the items back
 * into the same list. FileSortHelper uses that same comparator.
 */
package com.galrevik.filemanager.utils;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.galrevik.filemanager.app.AppInfo;
import com.galrevik.filemanager.common.SpConfig;
import com.galrevik.filemanager.core.TFile;
import com.galrevik.filemanager.core.TFileFactory;
import com.galrevik.filemanager.core.TGlobalPath;
import com.galrevik.filemanager.datacenter.MediaStoreUpdater;
import com.galrevik.filemanager.entities.BaseFile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * File helpers shared by the browser, the category screens and the file operations: path
 * kinds and names, extensions, unique target names, rename, copy and delete, the media store
 * update after a change, and sorting of file and app lists.
 *
 * Paths are global paths (see TGlobalPath): a local path starts with '/', the other storages
 * are URLs such as "dropbox:///dir" or "smb://host/share/dir".
 */
public class FileUtils {
	private static final String TAG = "FileUtils";

	private static final String DROPBOX_PREFIX = "dropbox://";
	private static final String GDRIVE_PREFIX = "gdrive://";

	/**
	 * The entries are lowercase because getLowerExt lowercases an extension before the lookup.
	 */
	private static final Set<String> IMAGE_EXTS = new HashSet<String>(Arrays.asList("jpg", "jpeg", "png", "gif",
			"bmp", "webp", "wbmp"));

	private static final Set<String> AUDIO_EXTS = new HashSet<String>(Arrays.asList("mp3", "wav", "ogg", "oga",
			"opus", "m4a", "aac", "flac", "amr", "awb", "wma", "mka", "mid", "midi", "xmf", "rtttl", "imy",
			"ota"));

	/**
	 * Archives the archiver can open and extract.
	 */
	private static final Set<String> ARCHIVE_EXTS = new HashSet<String>(Arrays.asList("zip"));

	/**
	 * A name that already carries a copy number, such as "photo (2)".
	 */
	private static final Pattern COPY_NUMBER = Pattern.compile("^(.*) \\((\\d+)\\)$");

	/**
	 * This limits how many existence checks changeFileNameToUnique makes before it falls back to a
	 * name made from the current time.
	 */
	private static final int MAX_UNIQUE_TRIES = 10000;

	// ------------------------------------------------------------------ storages and path kinds

	/**
	 * The primary external storage's path, as android.os.Environment gives it, whether or not it
	 * is mounted. It is the home folder of the browser and the default target of new archives.
	 */
	public static String getSdCardDir() {
		return android.os.Environment.getExternalStorageDirectory().getPath();
	}

	/**
	 * The primary external storage's path when it is present, or "" when it is not, so the
	 * caller can fall back to "/".
	 */
	public static String getExternalStorageDirectory() {
		String path = TStorageOptions.getPrimaryStoragePath();
		// The empty string stands in for a missing primary storage, so callers test the length
		// instead of null.
		return path == null ? "" : path;
	}

	/**
	 * True for a path on this device's file system: an absolute path starting with '/'. URLs of
	 * the network and cloud storages, null and "" are not local.
	 */
	public static boolean isLocalPath(String path) {
		// A relative path such as "a/b" is not local either.
		return path != null && path.startsWith("/");
	}

	/**
	 * True for a path on Dropbox ("dropbox:///..."); null-safe.
	 */
	public static boolean isDropboxPath(String path) {
		return hasPrefix(path, DROPBOX_PREFIX);
	}

	/**
	 * True for a path on Google Drive ("gdrive:///..."); null-safe.
	 */
	public static boolean isGDrivePath(String path) {
		return hasPrefix(path, GDRIVE_PREFIX);
	}

	private static boolean hasPrefix(String path, String prefix) {
		// The length check comes before substring so that a short path cannot throw. Lowercasing
		// makes the scheme match whatever its case.
		return path != null && path.length() >= prefix.length()
				&& path.substring(0, prefix.length()).toLowerCase(Locale.US).equals(prefix);
	}

	/**
	 * True for a local path on a secondary storage, such as a removable SD card. Since Android
	 * 4.4 apps may not write there directly, so rename and delete can fail on such files.
	 */
	public static boolean isExtSdCardFile(String path) {
		if (!isLocalPath(path)) {
			return false;
		}
		// The path is compared in canonical form so that a path reached through ".." or a link
		// matches the storage path it resolves into.
		String canonical = TEnvironment.getCanonicalFile(path);
		for (String storage : TStorageOptions.getSecondaryStoragePaths()) {
			if (isSameOrUnder(canonical, storage)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isSameOrUnder(String path, String dir) {
		if (path.equals(dir)) {
			return true;
		}
		// The slash is added so that a sibling with a longer name does not match:
		// "/storage/sd10/x" is not under "/storage/sd1".
		String prefix = dir.endsWith("/") ? dir : dir + "/";
		return path.startsWith(prefix);
	}

	// ------------------------------------------------------------------ names and paths

	/**
	 * The parent of a global path: "/a/b" gives "/a", "/a" gives "/", "smb://host/share/dir"
	 * gives "smb://host/share" and "dropbox:///dir" gives "dropbox:///". A trailing slash is
	 * ignored. Null for a root, for null and for "".
	 */
	public static String getParentPath(String path) {
		// Roots are tested before trimming, because trimming keeps a root unchanged and the parent
		// logic below would find nothing to cut.
		if (path == null || path.length() == 0 || TGlobalPath.isRootPath(path)) {
			return null;
		}
		String trimmed = trimTrailingSlashes(path);
		TGlobalPath globalPath = new TGlobalPath(trimmed);
		String realPath = globalPath.getRealPath();
		// Everything before the real path: "" for a local path, "scheme://authority" for a URL.
		String head = trimmed.substring(0, trimmed.length() - realPath.length());
		int index = realPath.lastIndexOf('/');
		if (index < 0) {
			// A relative local name has no parent.
			return null;
		}
		// Index 0 means the parent is the root of that storage, so "/" is kept rather than left as
		// an empty string.
		String parentRealPath = (index == 0) ? "/" : realPath.substring(0, index);
		return head + parentRealPath;
	}

	/**
	 * True when both name the same place. A trailing slash makes no difference, and two local
	 * paths are also equal when they resolve to the same canonical path (through "..", or a link
	 * such as /sdcard). Two nulls are equal.
	 */
	public static boolean equalPath(String path1, String path2) {
		if (path1 == null || path2 == null) {
			// Here at least one side is null, so the reference test is true only when both are
			// null.
			return path1 == path2;
		}
		String p1 = trimTrailingSlashes(path1);
		String p2 = trimTrailingSlashes(path2);
		if (p1.equals(p2)) {
			return true;
		}
		if (isLocalPath(p1) && isLocalPath(p2)) {
			return TEnvironment.getCanonicalFile(p1).equals(TEnvironment.getCanonicalFile(p2));
		}
		return false;
	}

	/**
	 * Drops trailing slashes, but keeps a root as it is ("/", "dropbox:///").
	 */
	private static String trimTrailingSlashes(String path) {
		String ret = path;
		while (ret.length() > 1 && ret.endsWith("/") && !ret.endsWith(":///") && !ret.endsWith("://")) {
			ret = ret.substring(0, ret.length() - 1);
		}
		return ret;
	}

	/**
	 * The last component of a path, with its extension: "/sdcard/Music/a.mp3" gives "a.mp3",
	 * "/sdcard/Download/" gives "Download". A root gives "".
	 */
	public static String getFullFileName(String path) {
		if (path == null) {
			return "";
		}
		if (TGlobalPath.isRootPath(path)) {
			return "";
		}
		String trimmed = trimTrailingSlashes(path);
		// A plain name with no slash gives lastIndexOf -1, so the whole name is returned: "a.mp3"
		// gives "a.mp3".
		return trimmed.substring(trimmed.lastIndexOf('/') + 1);
	}

	/**
	 * The extension of a file name or path, without the dot and as written: "a.Tar.GZ" gives
	 * "GZ". A name without a dot, with only a leading dot (".nomedia") or ending in a dot has
	 * none, and gives "". Never null.
	 */
	public static String getExtFromFilename(String fileName) {
		if (fileName == null) {
			return "";
		}
		// Taking the last component first means a dot in a folder name does not count:
		// "/v1.2/readme" has no extension.
		String name = getFullFileName(fileName);
		int dot = name.lastIndexOf('.');
		// dot <= 0 covers both a name with no dot (-1) and a leading dot (0).
		if (dot <= 0 || dot == name.length() - 1) {
			return "";
		}
		return name.substring(dot + 1);
	}

	/**
	 * The file name without its extension: "a.mp3" gives "a", "a.tar.gz" gives "a.tar", and a
	 * name without an extension (see getExtFromFilename) is returned as it is.
	 */
	public static String deleteExt(String fileName) {
		if (fileName == null) {
			return null;
		}
		String ext = getExtFromFilename(fileName);
		if (ext.length() == 0) {
			return fileName;
		}
		// Only the extension and its dot are cut from the end of the string as given, so a full
		// path works too: "/x/a.mp3" (8 chars, extension 3) keeps 8-3-1=4 characters, giving
		// "/x/a".
		return fileName.substring(0, fileName.length() - ext.length() - 1);
	}

	private static String getLowerExt(String path) {
		return getExtFromFilename(path).toLowerCase(Locale.US);
	}

	/**
	 * True when the extension is that of a picture the system can decode (jpg, png, gif, bmp,
	 * webp, wbmp).
	 */
	public static boolean isImg(String path) {
		// The extension is lowercased before the lookup, so "A.JPG" counts as an image.
		return IMAGE_EXTS.contains(getLowerExt(path));
	}

	/**
	 * True when the extension is that of an audio file (mp3, wav, ogg, m4a, aac, flac, amr, midi
	 * and similar).
	 */
	public static boolean isAudio(String path) {
		return AUDIO_EXTS.contains(getLowerExt(path));
	}

	/**
	 * True for an archive the app can extract (zip).
	 */
	public static boolean isArchiver(String path) {
		return ARCHIVE_EXTS.contains(getLowerExt(path));
	}

	/**
	 * A target that does not exist yet, for writing a copy, an archive or a new folder next to
	 * existing ones. When file does not exist it is returned as it is; otherwise a copy number
	 * goes before the extension: "a.txt" becomes "a (1).txt", then "a (2).txt", and a name that
	 * already has a number goes on from it ("a (1).txt" gives "a (2).txt"). Folders keep dots in
	 * their names: "v1.2" becomes "v1.2 (1)". The existence checks may touch the file's storage,
	 * so call this off the main thread for network paths.
	 */
	public static TFile changeFileNameToUnique(Context context, TFile file) {
		// Null comes back as null, and a name that is still free is kept unchanged.
		if (file == null || !file.exists()) {
			return file;
		}
		String parent = file.getParent();
		if (parent == null) {
			// A root cannot be renamed.
			return file;
		}
		String name = file.getName();
		boolean isDir = file.isDirectory();
		// A file name is split at its last dot: "a.tar.gz" has base "a.tar" and suffix ".gz", so
		// the first candidate is "a.tar (1).gz".
		String base = isDir ? name : deleteExt(name);
		String ext = isDir ? "" : getExtFromFilename(name);
		String suffix = ext.length() == 0 ? "" : "." + ext;

		int number = 1;
		Matcher matcher = COPY_NUMBER.matcher(base);
		if (matcher.matches()) {
			try {
				// Trace: base "a (4)" from "a (4).txt" matches, so number becomes 5 and base
				// becomes "a", and the first candidate is "a (5).txt". Digits too large for an int
				// throw, so "a (99999999999)" keeps its whole name and starts from "(1)".
				number = Integer.parseInt(matcher.group(2)) + 1;
				base = matcher.group(1);
			} catch (NumberFormatException e) {
				// too long to be a copy number: keep the name as it is
			}
		}
		// This avoids a double slash when the parent is a root such as "/".
		String dir = parent.endsWith("/") ? parent : parent + "/";
		// number rises together with i, so each try checks the next copy number, up to
		// MAX_UNIQUE_TRIES files.
		for (int i = 0; i < MAX_UNIQUE_TRIES; i++, number++) {
			TFile candidate = TFileFactory.newFile(context, dir + base + " (" + number + ")" + suffix);
			if (!candidate.exists()) {
				return candidate;
			}
		}
		// Every number was taken: the time makes the name unique.
		return TFileFactory.newFile(context, dir + base + " (" + System.currentTimeMillis() + ")" + suffix);
	}

	// ------------------------------------------------------------------ file operations

	/**
	 * Renames or moves oldFile to newFile, both of the same storage. An existing newFile is not
	 * replaced; only a change of letter case ("a.txt" to "A.txt") may name an existing file.
	 *
	 * @return true when oldFile now has the new name
	 */
	public static boolean renameFile(TFile oldFile, TFile newFile) {
		if (oldFile == null || newFile == null) {
			return false;
		}
		String oldPath = oldFile.getPath();
		String newPath = newFile.getPath();
		// For an identical path nothing is renamed; the result only says whether the file is
		// there.
		if (oldPath.equals(newPath)) {
			return oldFile.exists();
		}
		if (!oldFile.exists()) {
			Log.w(TAG, "rename: no such file " + oldPath);
			return false;
		}
		// On a case-insensitive storage the new name already "exists" as the old file.
		if (newFile.exists() && !oldPath.equalsIgnoreCase(newPath)) {
			Log.w(TAG, "rename: target exists " + newPath);
			return false;
		}
		// The result of renameTo is what the caller gets; it is also logged with both paths.
		boolean ok = oldFile.renameTo(newFile);
		Log.d(TAG, "rename " + oldPath + " -> " + newPath + ": " + ok);
		return ok;
	}

	/**
	 * Deletes file; a folder is deleted with everything in it.
	 *
	 * @return true when nothing is left of it
	 */
	public static boolean deleteFile(TFile file) {
		if (file == null) {
			return false;
		}
		if (file.isDirectory()) {
			// Children are deleted depth first, so a folder is emptied before its own delete is
			// tried. A child's own result is not returned; it only shows in whether the folder is
			// still there at the end.
			TFile[] children = file.listFiles();
			if (children != null) {
				for (TFile child : children) {
					deleteFile(child);
				}
			}
		}
		boolean deleted = file.delete();
		// A delete that returns false still counts as success when the file is gone, for example
		// because it had already been removed.
		return deleted || !file.exists();
	}

	/**
	 * Writes the stream into the local file destPath, replacing it, and creates missing parent
	 * folders. The stream is closed in every case.
	 *
	 * @return true when all bytes were written
	 */
	public static boolean copy(InputStream in, String destPath) {
		if (in == null || destPath == null) {
			// The stream is closed even when the arguments are rejected, so the caller never has
			// to close it.
			closeQuietly(in);
			return false;
		}
		File dest = new File(destPath);
		OutputStream out = null;
		boolean ok = false;
		try {
			File parent = dest.getParentFile();
			if (parent != null && !parent.isDirectory()) {
				// The result of mkdirs is not checked. If the folder is still missing,
				// FileOutputStream throws an IOException and the catch below handles it.
				parent.mkdirs();
			}
			out = new BufferedOutputStream(new FileOutputStream(dest));
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			// flush comes before ok is set to true, so an error while writing the last buffered
			// bytes ends up in the catch and not as a false success.
			out.flush();
			ok = true;
		} catch (IOException e) {
			Log.e(TAG, "copy to " + destPath + " failed", e);
		} finally {
			closeQuietly(in);
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.e(TAG, "close " + destPath + " failed", e);
					// A failed close also means failure, because buffered bytes may not have
					// reached the file.
					ok = false;
				}
			}
		}
		if (!ok) {
			// On failure the partly written file is deleted, so a short file never remains at
			// destPath.
			dest.delete();
		}
		return ok;
	}

	/** Closes c unless it is null; a failed close is ignored. */
	public static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// nothing left to do
			}
		}
	}

	/**
	 * Whether the file at path may be deleted. A local file needs to exist and to sit in a
	 * folder this app may write, unless root access is switched on in the settings (root can
	 * delete it anyway). Other storages decide when the delete is tried, so their paths give
	 * true here without a network round trip.
	 */
	public static boolean canDelete(Context context, String path) {
		if (!isLocalPath(path)) {
			// For a non-local path, only null or "" gives false.
			return path != null && path.length() > 0;
		}
		File file = new File(path);
		File parent = file.getParentFile();
		// getParentFile is null for "/" itself, so the root is never reported as deletable.
		if (parent == null || !file.exists()) {
			return false;
		}
		// Deleting an entry depends on being able to write its folder, so the parent is checked
		// and not the file.
		if (parent.canWrite()) {
			return true;
		}
		return context != null && SpConfig.isRootOpened(context);
	}

	/**
	 * Brings the media store in line with the files at paths after a change (see
	 * MediaStoreUpdater: existing files are scanned, missing ones removed). The update queries
	 * the media provider and waits for the scanner, so on the main thread it is handed to a
	 * worker thread.
	 *
	 * @param noFolders
	 *            true when the paths are files only, so rows under a removed path need no search
	 */
	public static void updateMediaDB(final Context context, final String[] paths, final boolean noFolders) {
		if (context == null || paths == null || paths.length == 0) {
			return;
		}
		// The thread is found by comparing Loopers. On the main thread the call returns before the
		// update has finished.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					new MediaStoreUpdater().update(context, paths, noFolders);
				}
			}, "updateMediaDB").start();
		} else {
			new MediaStoreUpdater().update(context, paths, noFolders);
		}
	}

	// ------------------------------------------------------------------ sorting

	/**
	 * Sorts files in place by sortMethod: name (ignoring case), size, modify time or extension,
	 * ascending or descending. Folders stay above files in both directions, and entries with
	 * the same key keep name order. A null list is left alone.
	 */
	public static void sortFiles(Context context, List<? extends BaseFile> files, SortMethod sortMethod) {
		sortInPlace(context, files, sortMethod, new KeyReader<BaseFile>() {
			@Override
			public ISortListener read(final BaseFile file) {
				// Folders get type 1 and files 0, so folders sort above files in both directions.
				return new SortKeys(file.getFileName(), file.getSize(), file.getModifyTime(), file.getSuffix(),
						file.isDirectory() ? 1 : 0);
			}
		});
	}

	/**
	 * Sorts apps in place by sortMethod: by label (ignoring case) or by total size, ascending or
	 * descending. Apps have no time or type here, so DATE and TYPE keep label order.
	 */
	public static void sortApps(Context context, List<AppInfo> apps, SortMethod sortMethod) {
		sortInPlace(context, apps, sortMethod, new KeyReader<AppInfo>() {
			@Override
			public ISortListener read(AppInfo app) {
				// Every app gets date 0, no suffix and type 0, so DATE and TYPE compare all apps
				// as equal and the label decides.
				return new SortKeys(app.getAppName(), app.getTotalSize(), 0, null, 0);
			}
		});
	}

	/**
	 * Reads each entry's keys once, sorts, and writes the entries back in the new order.
	 */
	private static <T> void sortInPlace(Context context, List<T> list, SortMethod sortMethod,
			KeyReader<? super T> reader) {
		// A list of fewer than two entries is already in order; a null sortMethod leaves the list
		// unchanged.
		if (list == null || list.size() < 2 || sortMethod == null) {
			return;
		}
		// Each entry's keys are read once, so an n-item sort calls the entry getters n times and
		// not on every comparison.
		List<Keyed<T>> keyed = new ArrayList<Keyed<T>>(list.size());
		for (T item : list) {
			keyed.add(new Keyed<T>(item, reader.read(item)));
		}
		final Comparator<ISortListener> comparator = getComparator(context, sortMethod);
		// Collections.sort is stable, so entries whose keys are all equal keep their previous
		// order.
		Collections.sort(keyed, new Comparator<Keyed<T>>() {
			@Override
			public int compare(Keyed<T> lhs, Keyed<T> rhs) {
				return comparator.compare(lhs.keys, rhs.keys);
			}
		});
		// The items are written back through set in the list's own order, so the list object and
		// its size stay the same.
		ListIterator<T> it = list.listIterator();
		for (Keyed<T> k : keyed) {
			it.next();
			it.set(k.item);
		}
	}

	/**
	 * The order of sortMethod over sort keys: a higher getType() first, then the chosen key in
	 * the chosen direction, then the name. FileSortHelper hands it out to sort lists of
	 * ISortListener directly.
	 */
	static Comparator<ISortListener> getComparator(final Context context, final SortMethod sortMethod) {
		// The type and direction are captured once; the comparator does not read sortMethod again.
		final SortType type = sortMethod.getSortType();
		final boolean desc = sortMethod.isOrderByDesc();
		return new Comparator<ISortListener>() {
			@Override
			public int compare(ISortListener lhs, ISortListener rhs) {
				int lType = lhs.getType(context);
				int rType = rhs.getType(context);
				if (lType != rType) {
					// The type is decided before the direction and is never negated. A folder (1)
					// against a file (0) gives -1 even in descending order.
					return lType > rType ? -1 : 1;
				}
				int ret;
				switch (type) {
				case SIZE:
					ret = compareLong(lhs.getSizeForSort(), rhs.getSizeForSort());
					break;
				case DATE:
					ret = compareLong(lhs.getDateForSort(), rhs.getDateForSort());
					break;
				case TYPE:
					ret = compareText(lhs.getSuffixForSort(), rhs.getSuffixForSort());
					break;
				case NAME:
				default:
					// With NAME, ret stays 0, so the name comparison below decides.
					ret = 0;
					break;
				}
				if (ret == 0) {
					ret = compareText(lhs.getNameForSort(), rhs.getNameForSort());
				}
				// Descending order negates the key result and the name tie-break together. For
				// size descending, 10 against 5 gives compareLong=1, negated to -1, so 10 comes
				// first.
				return desc ? -ret : ret;
			}
		};
	}

	private static int compareLong(long lhs, long rhs) {
		// Comparing instead of subtracting keeps the sign right for any two longs, even ones far
		// apart.
		return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
	}

	/**
	 * Ignores case first, so "apple" comes before "Banana"; null counts as "".
	 */
	private static int compareText(String lhs, String rhs) {
		String l = lhs == null ? "" : lhs;
		String r = rhs == null ? "" : rhs;
		int ret = String.CASE_INSENSITIVE_ORDER.compare(l, r);
		// Names equal apart from case still get a fixed order from compareTo, which puts "A"
		// before "a", so equal-looking names never depend on input order.
		return ret != 0 ? ret : l.compareTo(r);
	}

	private interface KeyReader<T> {
		ISortListener read(T item);
	}

	/**
	 * Pairs each item with the keys read from it, so the sort moves both together.
	 */
	private static final class Keyed<T> {
		final T item;
		final ISortListener keys;

		Keyed(T item, ISortListener keys) {
			this.item = item;
			this.keys = keys;
		}
	}

	/**
	 * Sort keys read once from an entry, so the comparator does not call back into it.
	 */
	private static final class SortKeys implements ISortListener {
		private final String mName;
		private final long mSize;
		private final long mDate;
		private final String mSuffix;
		private final int mType;

		SortKeys(String name, long size, long date, String suffix, int type) {
			mName = name;
			mSize = size;
			mDate = date;
			mSuffix = suffix;
			mType = type;
		}

		@Override
		public String getNameForSort() {
			return mName;
		}

		@Override
		public long getSizeForSort() {
			return mSize;
		}

		@Override
		public long getDateForSort() {
			return mDate;
		}

		@Override
		public String getSuffixForSort() {
			return mSuffix;
		}

		@Override
		public int getType(Context context) {
			// The context is ignored; the type was fixed when the keys were read.
			return mType;
		}
	}
}
