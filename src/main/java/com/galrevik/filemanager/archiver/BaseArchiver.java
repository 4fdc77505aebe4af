/*
 * Builds an in-memory tree of archive entries and extracts from it. A subclass lists its archive
 * and calls addEntry for each entry; addEntry splits the name, drops names with ".." or a type
 * clash, and creates any missing folders. findNode, listFiles and getParent then walk that tree.
 * unarchive collects the chosen nodes in pre-order, checks that each target lies under the
 * destination, and copies file data from getInputStream between open and close. It reports
 * progress to the listener and removes what it created if anything fails.
 */
package com.galrevik.filemanager.archiver;

import android.util.Log;

import com.galrevik.filemanager.common.CommonStaticMethods;
import com.galrevik.filemanager.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An archive read into a tree of entries. The tree can be listed folder by folder, and any
 * entries of it (or the whole archive, through its root) can be extracted with progress events.
 * Subclasses read one archive format: they fill the tree with addEntry and give the data of a
 * file entry through getInputStream.
 * <p>
 * Paths inside the archive use '/' and have no leading or trailing slash, e.g. "music/a.mp3";
 * the root's path is "". Entries whose names would leave the extraction folder ("../x") are not
 * taken into the tree.
 */
public abstract class BaseArchiver {

	private static final String TAG = BaseArchiver.class.getSimpleName();

	/**
	 * Also caps each progress step: one filesSizeComplete call reports at most this many bytes.
	 */
	private static final int READ_BUFFER_SIZE = 8192;
	/**
	 * Used with a leading dot, so "a.mp3" is first written as ".a.mp3.part" in the same folder.
	 */
	private static final String PART_SUFFIX = ".part";

	/**
	 * One entry of the archive, file or folder. The list screens show copies of it (clone), so a
	 * row may carry another name ("..") while mPath still points at the entry.
	 */
	public static class ArchivedFile implements Cloneable {
		/** Path inside the archive, "" for the root */
		public String mPath = null;
		/** Last path segment, "" for the root */
		public String mName = null;
		/**
		 * Decides whether the tree node gets a children map; addEntry drops an entry whose type
		 * differs from an existing node of the same path.
		 */
		public boolean mIsDirectory = false;
		/** Uncompressed size in bytes, 0 for a folder */
		public long mSize = 0;
		/** Modification time in milliseconds, 0 when the archive does not say */
		public long mTime = 0;

		@Override
		public Object clone() throws CloneNotSupportedException {
			return super.clone();
		}
	}

	/**
	 * A node of the entry tree: the entry, its folder and, for a folder, its children by name in
	 * the order the archive lists them.
	 */
	public static class ArchiveFileTreeNode {
		ArchivedFile mFile = null;
		ArchiveFileTreeNode mParent = null;
		Map<String, ArchiveFileTreeNode> mChildren = null;

		ArchiveFileTreeNode(ArchivedFile file, ArchiveFileTreeNode parent) {
			mFile = file;
			mParent = parent;
			if (file.mIsDirectory) {
				mChildren = new LinkedHashMap<String, ArchiveFileTreeNode>();
			}
		}
	}

	/**
	 * Events of one unarchive call. They come from the thread that runs unarchive.
	 */
	public interface UnarchiveListener {
		/** Before the work starts; strInfo names the archive */
		public void preparing(String strInfo);

		/** The number of bytes the selected entries hold */
		public void totalSize(long lSize);

		/** lBytesSize more bytes were written to strFilePath (0 for an empty file) */
		public void filesSizeComplete(String strFilePath, long lBytesSize);

		/** Every selected entry was extracted */
		public void unarchiveCompleted();
	}

	protected final String mArchivePath;
	private final ArchiveFileTreeNode mRoot;
	private UnarchiveListener mUnarchiveListener = null;
	/**
	 * Volatile because cancelUnarchive is called from a thread other than the one blocked in
	 * unarchive.
	 */
	private volatile boolean mCanceled = false;

	protected BaseArchiver(String strArchivePath) {
		mArchivePath = strArchivePath;
		ArchivedFile root = new ArchivedFile();
		root.mPath = "";
		root.mName = "";
		root.mIsDirectory = true;
		mRoot = new ArchiveFileTreeNode(root, null);
	}

	/**
	 * Opens the archive for reading entry data. Called by unarchive before the first
	 * getInputStream.
	 */
	protected abstract void open() throws IOException;

	/**
	 * The data of a file entry. Only called between open and close.
	 */
	protected abstract InputStream getInputStream(ArchivedFile file) throws IOException;

	/**
	 * Releases what open took. Called once unarchive is done, also after a failure.
	 */
	protected abstract void close();

	/**
	 * Puts an entry of the archive into the tree; folders on its path that the archive does not
	 * list are made. A later entry of the same path replaces an earlier file.
	 *
	 * @return the tree's entry, or null when the name cannot be used (empty, leaves the folder,
	 *         or clashes with a file of the same path)
	 */
	protected ArchivedFile addEntry(String strEntryName, boolean isDirectory, long lSize, long lTime) {
		// Backslashes and "." segments are normalised away and ".." gives null, so "a\./b" and
		// "a/b" name the same node.
		List<String> segments = splitPath(strEntryName);
		if (segments == null || segments.isEmpty()) {
			Log.w(TAG, "skip entry: " + strEntryName);
			return null;
		}
		ArchiveFileTreeNode node = mRoot;
		StringBuilder path = new StringBuilder();
		int last = segments.size() - 1;
		for (int i = 0; i <= last; i++) {
			String strName = segments.get(i);
			if (path.length() > 0) {
				path.append('/');
			}
			path.append(strName);
			// Every segment but the last is a folder: when "a/b/c.txt" is added as a file, a and b
			// are folders and c.txt is a file.
			boolean isDir = (i < last) || isDirectory;
			ArchiveFileTreeNode child = node.mChildren.get(strName);
			// Example: a file "a" exists and "a/b" arrives, so segment a would have to be a
			// folder; the new entry is dropped.
			if (child != null && child.mFile.mIsDirectory != isDir) {
				Log.w(TAG, "entry clashes with another of the same path: " + strEntryName);
				return null;
			}
			// Existing intermediate folders are passed through unchanged. At the last segment an
			// existing node is updated in place, so a later file of the same path replaces the
			// earlier one's size and time, and a folder listed after its contents ("a/" after
			// "a/b") gets its own time.
			if (child == null || i == last) {
				ArchivedFile file = (child == null) ? new ArchivedFile() : child.mFile;
				file.mPath = path.toString();
				file.mName = strName;
				file.mIsDirectory = isDir;
				if (i == last) {
					file.mSize = isDir ? 0 : Math.max(0, lSize);
					file.mTime = Math.max(0, lTime);
				}
				if (child == null) {
					child = new ArchiveFileTreeNode(file, node);
					node.mChildren.put(strName, child);
				}
			}
			// While i < last the node is a folder, so node.mChildren is never null in the next
			// round.
			node = child;
		}
		return node.mFile;
	}

	public ArchivedFile getRoot() {
		return mRoot.mFile;
	}

	/**
	 * The node of an entry; null or "" give the root.
	 *
	 * @return null when the archive has no such entry
	 */
	public ArchiveFileTreeNode findNode(String strPath) {
		if (strPath == null) {
			return mRoot;
		}
		List<String> segments = splitPath(strPath);
		// A path with ".." is never in the tree, so it finds nothing; "" splits into no segments
		// and returns the root.
		if (segments == null) {
			return null;
		}
		ArchiveFileTreeNode node = mRoot;
		for (String strName : segments) {
			if (node.mChildren == null) {
				return null;
			}
			node = node.mChildren.get(strName);
			if (node == null) {
				return null;
			}
		}
		return node;
	}

	/**
	 * The entries of a folder in archive order; null or "" list the root.
	 *
	 * @return null when there is no such folder
	 */
	public List<ArchivedFile> listFiles(String strPath) {
		ArchiveFileTreeNode node = findNode(strPath);
		if (node == null || node.mChildren == null) {
			return null;
		}
		List<ArchivedFile> ret = new ArrayList<ArchivedFile>(node.mChildren.size());
		for (ArchiveFileTreeNode child : node.mChildren.values()) {
			ret.add(child.mFile);
		}
		return ret;
	}

	/**
	 * The folder that holds an entry; the root for an entry at the top.
	 *
	 * @return null for the root or an unknown path
	 */
	public ArchivedFile getParent(String strPath) {
		ArchiveFileTreeNode node = findNode(strPath);
		if (node == null || node.mParent == null) {
			return null;
		}
		return node.mParent.mFile;
	}

	public void setUnarchiveListener(UnarchiveListener listener) {
		mUnarchiveListener = listener;
	}

	/**
	 * Asks a running unarchive to stop; it then throws UserCanceledException.
	 */
	public void cancelUnarchive() {
		// Only sets the flag; unarchive checks it before each entry and after each read of file
		// data, so the stop comes within one buffer.
		mCanceled = true;
	}

	/**
	 * Extracts the given entries (a folder with all it holds) into strDstPath, each at its path
	 * in the archive: "music/a.mp3" goes to strDstPath/music/a.mp3. Blocks until done, so run it
	 * off the UI thread. A file that exists is replaced once its new data is complete. After a
	 * cancel or a failure, the files and folders this call made are removed again.
	 *
	 * @throws UserCanceledException after cancelUnarchive
	 * @throws ExtractException when an entry is unknown, or the archive cannot be read, or a
	 *             target cannot be written
	 */
	public void unarchive(List<ArchivedFile> archivedFiles, String strDstPath) throws ArchiverException {
		// Reset on every call, so a cancel from an earlier run does not stop this one; a cancel
		// made before this line has no effect.
		mCanceled = false;
		// Read once, so a listener set during the run does not receive half of its events.
		UnarchiveListener listener = mUnarchiveListener;
		if (listener != null) {
			listener.preparing(CommonStaticMethods.getFileNameFromPath(mArchivePath));
		}
		// preparing has already been sent, so a listener sees preparing even for a call that fails
		// here.
		if (strDstPath == null) {
			throw new ExtractException("no target folder");
		}

		// Entries to write, each once, folders before what they hold.
		Map<String, ArchiveFileTreeNode> targets = new LinkedHashMap<String, ArchiveFileTreeNode>();
		long lTotal = 0;
		if (archivedFiles != null) {
			for (ArchivedFile file : archivedFiles) {
				// Resolved by mPath, so a row clone renamed ".." still finds its entry; an unknown
				// entry fails before anything is written.
				ArchiveFileTreeNode node = (file == null) ? null : findNode(file.mPath);
				if (node == null) {
					throw new ExtractException("no such entry: " + (file == null ? null : file.mPath));
				}
				// Overlapping picks are counted once: choosing folder "music" (holding a.mp3 of 5
				// bytes) and also "music/a.mp3" adds 5, not 10.
				lTotal += collect(node, targets);
			}
		}
		if (listener != null) {
			listener.totalSize(lTotal);
		}

		// Files and folders made by this call, in creation order with each parent before its
		// children; removeCreated undoes them in reverse.
		List<File> created = new ArrayList<File>();
		boolean succeed = false;
		try {
			File dstDir = new File(strDstPath);
			// Inside the try, so a destination folder made here is removed again on failure.
			makeDirs(dstDir, created);
			// The separator is appended so that a sibling folder with a longer name fails the
			// check: with base "/sd/out/", "/sd/out2/x" fails startsWith.
			String strDstBase = dstDir.getCanonicalPath() + File.separator;
			open();
			for (ArchiveFileTreeNode node : targets.values()) {
				checkCanceled();
				File target = new File(dstDir, node.mFile.mPath);
				// Canonical paths resolve ".." and symbolic links, so a target that resolves to
				// somewhere outside the destination stops the whole call.
				if (!target.getCanonicalPath().startsWith(strDstBase)) {
					throw new ExtractException("entry leaves the target folder: " + node.mFile.mPath);
				}
				if (node.mFile.mIsDirectory) {
					makeDirs(target, created);
				} else {
					extractFile(node.mFile, target, created, listener);
				}
			}
			succeed = true;
		} catch (IOException e) {
			throw new ExtractException("extract " + mArchivePath + " failed", e);
		} catch (RuntimeException e) {
			// a damaged archive may fail the reader in other ways; the worker thread must not die
			throw new ExtractException("extract " + mArchivePath + " failed", e);
		} finally {
			close();
			if (!succeed) {
				// Deletes only what created holds; files that existed before and were already
				// replaced keep their new content.
				removeCreated(created);
			}
		}

		if (listener != null) {
			listener.unarchiveCompleted();
		}
	}

	/**
	 * Adds node and everything below it to targets.
	 *
	 * @return the bytes of the files newly added
	 */
	private long collect(ArchiveFileTreeNode node, Map<String, ArchiveFileTreeNode> targets) {
		long lTotal = 0;
		Deque<ArchiveFileTreeNode> stack = new ArrayDeque<ArchiveFileTreeNode>();
		stack.push(node);
		while (!stack.isEmpty()) {
			ArchiveFileTreeNode current = stack.pop();
			// The root itself is the target folder, it has no entry to write.
			if (current != mRoot && !targets.containsKey(current.mFile.mPath)) {
				// Pre-order: a folder enters targets before its children, so unarchive makes the
				// folder before writing into it. A path already present is skipped, so its bytes
				// are counted once.
				targets.put(current.mFile.mPath, current);
				lTotal += current.mFile.mSize;
			}
			if (current.mChildren != null) {
				List<ArchiveFileTreeNode> children = new ArrayList<ArchiveFileTreeNode>(current.mChildren.values());
				// pushed backwards, so they come off the stack in archive order
				for (int i = children.size() - 1; i >= 0; i--) {
					stack.push(children.get(i));
				}
			}
		}
		return lTotal;
	}

	/**
	 * Writes one file entry into a ".part" file beside the target and puts it in the target's
	 * place when complete.
	 */
	private void extractFile(ArchivedFile file, File target, List<File> created, UnarchiveListener listener)
			throws IOException, UserCanceledException {
		// Also makes the parent folders of a file selected without its folder: "music/a.mp3" alone
		// still lands in destination/music.
		makeDirs(target.getParentFile(), created);
		if (target.isDirectory()) {
			throw new IOException("a folder is in the way: " + target.getPath());
		}
		File partFile = new File(target.getParentFile(), "." + target.getName() + PART_SUFFIX);
		// Noted before writing: only a new file is later added to created, so the rollback never
		// deletes a file that was already there.
		boolean existed = target.exists();
		InputStream is = null;
		OutputStream os = null;
		boolean written = false;
		try {
			is = getInputStream(file);
			os = new FileOutputStream(partFile);
			byte[] buffer = new byte[READ_BUFFER_SIZE];
			boolean empty = true;
			int nRead;
			// Cancel is checked after each read and before the write, so at most one buffer is
			// written after cancelUnarchive.
			while ((nRead = is.read(buffer)) != -1) {
				checkCanceled();
				os.write(buffer, 0, nRead);
				empty = false;
				if (listener != null) {
					listener.filesSizeComplete(target.getPath(), nRead);
				}
			}
			// Sent once, so that an empty file also reaches the listener.
			if (empty && listener != null) {
				listener.filesSizeComplete(target.getPath(), 0);
			}
			// Closed before the rename so that all bytes are written out; set to null so that the
			// finally block does not close it again.
			os.close();
			os = null;
			// renameTo is not assured to overwrite, so the old file is deleted first, and only now
			// that the new data is complete.
			if (existed && !target.delete()) {
				throw new IOException("cannot replace " + target.getPath());
			}
			if (!partFile.renameTo(target)) {
				throw new IOException("cannot write " + target.getPath());
			}
			written = true;
		} finally {
			FileUtils.closeQuietly(is);
			FileUtils.closeQuietly(os);
			if (!written) {
				partFile.delete();
			}
		}
		if (!existed) {
			created.add(target);
		}
		// Set after the rename so the final file carries the archive's time; a time of 0 leaves
		// the current one.
		if (file.mTime > 0) {
			target.setLastModified(file.mTime);
		}
	}

	private void checkCanceled() throws UserCanceledException {
		if (mCanceled) {
			throw new UserCanceledException("unarchive of " + mArchivePath + " canceled");
		}
	}

	/**
	 * Like File.mkdirs, noting each folder it makes.
	 */
	private static void makeDirs(File dir, List<File> created) throws IOException {
		if (dir.isDirectory()) {
			return;
		}
		File parent = dir.getParentFile();
		if (parent != null) {
			makeDirs(parent, created);
		}
		// mkdir also fails when the folder appeared in the meantime; isDirectory then accepts it.
		if (!dir.mkdir() && !dir.isDirectory()) {
			throw new IOException("cannot make folder " + dir.getPath());
		}
		created.add(dir);
	}

	/**
	 * Deletes what this call made, the deepest first. A folder that still holds other files
	 * stays.
	 */
	private static void removeCreated(List<File> created) {
		// File.delete fails on a folder that is not empty, so reverse order empties folders before
		// they are tried.
		for (int i = created.size() - 1; i >= 0; i--) {
			created.get(i).delete();
		}
	}

	/**
	 * The segments of an entry path: '\' counts as '/', empty and "." segments are dropped.
	 *
	 * @return null when a ".." segment would lead out of the archive's folder
	 */
	private static List<String> splitPath(String strPath) {
		if (strPath == null) {
			return null;
		}
		List<String> segments = new ArrayList<String>();
		// split drops trailing empty strings and the loop skips the rest: "/a//./b/" gives [a, b].
		for (String strName : strPath.replace('\\', '/').split("/")) {
			if (strName.length() == 0 || ".".equals(strName)) {
				continue;
			}
			// Refused wherever it stands, even in "a/../b", which would stay inside; such an entry
			// is skipped, not resolved.
			if ("..".equals(strName)) {
				return null;
			}
			segments.add(strName);
		}
		return segments;
	}
}
