/*
 * Copies or moves a list of files and directories into a target directory on a background task,
 * and reports progress to a listener on the main thread. asyncCopy runs syncCopy, which checks the
 * target and then pre-scans every source to total the entry counts and sizes, collecting each
 * directory's entries into a DirOject keyed by its path. doCopy then copies each top-level entry
 * with copyFile or copyDir. Totals, progress and failure counters are shared instance fields, so
 * one helper serves one copy run. stopCopy sets a volatile flag that the scan and copy loops check
 * between steps.
 */
package com.galrevik.filemanager.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galrevik.filemanager.common.CommonStaticMethods;
import com.galrevik.filemanager.common.Utils;
import com.galrevik.filemanager.core.TFile;
import com.galrevik.filemanager.core.TFileFactory;
import com.galrevik.filemanager.core.TGlobalPath;
import com.galrevik.filemanager.entities.BaseFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileCopyHelper {
	private static final String TAG = FileCopyHelper.class.getSimpleName();

	public static final int FAILED_PERMISSION_DENIED = -1;

	/**
	 * Bound to the main looper, so every listener callback runs on the UI thread while the copying
	 * runs on the background thread.
	 */
	private static final Handler handler = new Handler(Looper.getMainLooper());
	private Context context;
	/**
	 * Written by stopCopy from any thread and read by the worker loops; volatile makes the change
	 * visible to them without locking.
	 */
	private volatile boolean isStop;
	private IOnCopyListener listener;

	/**
	 * Pre-scan totals. Each directory counts as one entry and adds 1 to mTotalSize, and each file
	 * adds its byte length.
	 */
	private int mTotalFileNum;
	private int mTotalFileNumProgress;
	private long mTotalSize;
	private long mTotalSizeProgress;
	private int mFailedNum;

	/**
	 * When true, each source is deleted after it is copied, which turns the copy into a move.
	 */
	private boolean moveFile;

	public FileCopyHelper(Context context, boolean moveFile) {
		this.context = context;
		this.moveFile = moveFile;
	}

	/**
	 * The listener is the only way results come back, since doInBackground returns nothing.
	 */
	public void asyncCopy(final List<BaseFile> srcFiles, final String targetPath) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				syncCopy(srcFiles, targetPath);
				return null;
			}

			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
			};
		}.execute();
	}

	/**
	 * Finishes at once with onFinish(0, 0) when the target is missing or unwritable. A move whose
	 * first entry already sits in the target parent and has no alias is reported as complete, with
	 * every entry counted and zero failures, and no file is touched. All entries are judged by the
	 * first entry's parent.
	 */
	private void syncCopy(List<BaseFile> srcFiles, String targetPath) {
		TFile targetFile = TFileFactory.newFile(context, targetPath);
		if (!targetFile.exists() || !targetFile.canWrite()) {
			Log.e(TAG, "target path no exist or can't write");
			postOnFinish(0, 0);
			return;
		}

		Map<String, DirOject> dirObjectMap = new HashMap<String, DirOject>();
		preScanFiles(srcFiles, dirObjectMap);

		BaseFile firstFile = srcFiles.get(0);
		String srcParentPath = FileUtils.getParentPath(firstFile.getPath());
		if (moveFile) {
			boolean isSameParentPath = FileUtils.equalPath(srcParentPath, targetPath);
			// A CopyBaseFile carries an alias, so a move of one goes ahead even into the same
			// parent.
			boolean isMoveRename = firstFile instanceof CopyBaseFile;
			if (isSameParentPath && !isMoveRename) {
				Log.e(TAG, "src parent path equal target path!");
				int count = srcFiles.size();
				postOnFinish(count, 0);
				return;
			}
		}
		doCopy(srcFiles, targetPath, dirObjectMap);
		postOnFinish(mTotalFileNum, mFailedNum);
	}

	private void doCopy(List<BaseFile> srcFiles, String targetPath, Map<String, DirOject> dirObjectMap) {
		for (BaseFile srcFile : srcFiles) {
			// A stop skips the remaining entries, and no single-file callback is posted for them.
			if (isStop) {
				break;
			}

			boolean isSuc;
			TFile file = TFileFactory.newFile(context, srcFile.getPath());
			// Computed for every entry but used as the destination only for files. copyDir works
			// out its own target, so for a directory this value only reaches the callback.
			TFile newPath = generateUnqueTargetFileName(file.getPath(), file.getParent(), targetPath, getFileAlias(srcFile));
			if (file.isDirectory()) {
				DirOject dirObject = dirObjectMap.get(file.getPath());
				isSuc = copyDir(srcFile, dirObject, targetPath);
			} else {
				isSuc = copyFile(srcFile, newPath);
			}
			postOnCopySingleFileFinish(srcFile, newPath, isSuc);
		}
	}

	/**
	 * Builds the destination by swapping the source root prefix for destPath. Example: srcPath
	 * /a/d/x with srcRootPath /a/ and destPath /c gives /c/d/x once the trailing slash is trimmed.
	 * When the root is the global root, the real path from TGlobalPath is appended to destPath
	 * instead. A non-empty destFileName replaces the last segment, so alias y turns /c/d/x into
	 * /c/d/y. An existing path is replaced by the unique name from changeFileNameToUnique.
	 */
	private TFile generateUnqueTargetFileName(String srcPath, String srcRootPath, String destPath, String destFileName) {
		String newPath;
		if (TGlobalPath.isRootPath(srcRootPath)) {
            newPath = destPath + new TGlobalPath(srcPath).getRealPath();
        } else {
			newPath = CommonStaticMethods.replaceFirstStr(srcPath, srcRootPath.endsWith("/") ? srcRootPath.substring(0, srcRootPath.length() - 1) : srcRootPath, destPath);
        }
		if (!Utils.strEmpty(destFileName)) {
			newPath = new File(newPath).getParent() + "/" + destFileName;
		}
		TFile newFile = TFileFactory.newFile(context, newPath);
		if (newFile.exists()) {
			newFile = FileUtils.changeFileNameToUnique(context, newFile);
		}
		return newFile;
	}

	/**
	 * For each top-level directory, the DirOject's subFiles list starts with the directory itself,
	 * followed by every nested entry in pre-order. This order lets copyDir create each parent
	 * before its children. Example: a folder holding files of 10 and 20 bytes gives mTotalFileNum
	 * 3 and mTotalSize 31.
	 */
	private void preScanFiles(List<BaseFile> srcFiles, Map<String, DirOject> dirObjectMap) {
		for (BaseFile f : srcFiles) {
			if (isStop()) {
				break;
			}

			TFile file = f.getFile(context);
			if (file.isDirectory()) {
				DirOject dirObject = new DirOject();
				dirObjectMap.put(f.getPath(), dirObject);
				dirObject.totalFileNum++;
				dirObject.subFiles.add(new BaseFile(file));

				mTotalSize++;
				mTotalFileNum++;
				traverseDir(file, dirObject);
			} else {
				mTotalFileNum++;
				mTotalSize += file.length();
				postOnPreScanProgress(mTotalFileNum, mTotalSize, false);
			}
		}
		// The final report with isFinish true is posted even when a stop cut the scan short.
		postOnPreScanProgress(mTotalFileNum, mTotalSize, true);
	}

	/**
	 * When listFiles gives null, nothing is added and no progress is posted.
	 */
	private void traverseDir(TFile srcDir, DirOject dirObject) {
		TFile[] subFiles = srcDir.listFiles();
		if (subFiles != null) {
			for (int i = 0; i < subFiles.length; i++) {
				if (isStop()) {
					break;
				}

				TFile subFile = subFiles[i];
				if (subFile.isDirectory()) {
					BaseFile f = new BaseFile(subFile);
					dirObject.totalFileNum++;
					dirObject.subFiles.add(f);

					mTotalFileNum++;
					mTotalSize++;

					Log.d(TAG, "dir= " + subFile.getPath());
					traverseDir(subFile, dirObject);
				} else {
					Log.d(TAG, "file= " + subFile.getPath());
					BaseFile f = new BaseFile(subFile);
					dirObject.totalFileNum++;
					dirObject.totalSize += subFile.length();
					dirObject.subFiles.add(f);

					mTotalFileNum++;
					mTotalSize += subFile.length();
				}
			}
		} else {
			return;
		}
		postOnPreScanProgress(mTotalFileNum, mTotalSize, false);
	}

	/**
	 * Streams the file in 4096-byte chunks. Progress is posted whenever at least 50 << 10 = 51200
	 * bytes have been written since the last report, and once more in finally. A null input or
	 * output stream counts as one failure.
	 */
	private boolean copyFile(BaseFile srcFile, TFile targetFile) {
		BufferedInputStream inBuff = null;
		BufferedOutputStream outBuff = null;
		try {
			// Counted before the streams are opened, so a file that fails still advances the
			// progress count.
			mTotalFileNumProgress++;

			TFile file = srcFile.getFile(context);
			InputStream inputStream = file.inputStream();
			inBuff = (inputStream == null) ? null : new BufferedInputStream(inputStream);
			if (inBuff == null) {
				mFailedNum++;
				return false;
			}
			targetFile.setLength(file.length());
			OutputStream outputStream = targetFile.outputStream();
			outBuff = (outputStream == null) ? null : new BufferedOutputStream(outputStream);
			if (outBuff == null) {
				mFailedNum++;
				return false;
			}

			byte[] buffer = new byte[4096];
			int temp = 0;
			int len;
			while (true) {
				len = inBuff.read(buffer);
				if (len == -1) {
					break;
				}

				// A stop deletes the partial target and returns false without adding to
				// mFailedNum.
				if (isStop) {
					FileUtils.deleteFile(targetFile);
					return false;
				}

				outBuff.write(buffer, 0, len);
				mTotalSizeProgress += len;
				temp += len;
				Log.d(TAG, "write " + len);
				if (temp >= (50 << 10)) {
					temp = 0;
					postOnCopyProgress(srcFile, mTotalFileNumProgress, mTotalFileNum, mTotalSizeProgress, mTotalSize);
				}
			}
			outBuff.flush();
			if (moveFile) {
				// The file's own parent is passed as the root, so deleteFile removes only this
				// file and climbs no further.
				deleteFile(file, srcFile.getFile(context).getParent());
			}

			FileUtils.updateMediaDB(context, new String[] { srcFile.getPath(), targetFile.getPath() }, true);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			mFailedNum++;
			return false;
		} finally {
			try {
				if (inBuff != null) {
					inBuff.close();
				}
				if (outBuff != null) {
					outBuff.close();
				}
				// Runs on every exit path, including failures and stops, so the listener always
				// gets a last update for this file.
				postOnCopyProgress(srcFile, mTotalFileNumProgress, mTotalFileNum, mTotalSizeProgress, mTotalSize);
			} catch (IOException e) {
				e.printStackTrace();
				mFailedNum++;
				return false;
			}
		}
	}

	/**
	 * Entries that are not CopyBaseFile give null, which callers treat as keeping the source name.
	 */
	private String getFileAlias(BaseFile file) {
		return (file instanceof CopyBaseFile) ? ((CopyBaseFile) file).mAlias : null;
	}

	/**
	 * 复制文件夹
	 * 
	 * @param srcFile
	 *            源文件
	 * @param targetDir
	 *            目标
	 */
	public boolean copyDir(BaseFile srcFile, DirOject dirObject, String targetDir) {
		// Returns true when at least one entry was copied or created, and the directory itself
		// counts as the first entry. Failures of single entries only raise mFailedNum.
		Log.d(TAG, "dir info: size=" + dirObject.totalSize + " filenum=" + dirObject.totalFileNum);
		boolean isSuc = false;
		String srcParentPath = srcFile.getFile(context).getParent();
		String srcRootPath = srcParentPath;
		// When moving into the same parent without an alias, nothing is copied. The entry count
		// still advances by the directory's full entry list.
		if (!moveFile || !srcParentPath.equals(targetDir) || !Utils.strEmpty(getFileAlias(srcFile))) {
			String targetFilePath = CommonStaticMethods.replaceFirstStr(srcFile.getPath(), srcRootPath, targetDir);
			TFile targetFile = TFileFactory.newFile(context, targetFilePath);
			if (targetFile.exists() || !Utils.strEmpty(getFileAlias(srcFile))) {
				// If a directory with the same name already exists, or the entry has an alias,
				// targetDir becomes the new path U (the alias, made unique) and the root becomes the
				// directory itself. "/a/d/x" then maps to "U/x" instead of "/a/d/x" mapping to
				// "/c/d/x".
				targetDir = generateUnqueTargetFileName(srcFile.getPath(), srcRootPath, targetDir, getFileAlias(srcFile)).getPath();
				srcRootPath = srcFile.getPath();
			}

			int copySucCount = 0;
			for (BaseFile subFile : dirObject.subFiles) {
				BufferedInputStream inBuff = null;
				BufferedOutputStream outBuff = null;
				try {
					mTotalFileNumProgress++;
					dirObject.curCopyedFileNum++;

					// The directory itself comes first in subFiles, so mkdirs creates its target
					// before any child file is written into it.
					targetFilePath = CommonStaticMethods.replaceFirstStr(subFile.getPath(), srcRootPath, targetDir);
					targetFile = TFileFactory.newFile(context, targetFilePath);
					TFile subSrcFile = subFile.getFile(context);
					if (!subSrcFile.isDirectory()) {
						inBuff = new BufferedInputStream(subSrcFile.inputStream());
						targetFile.setLength(subSrcFile.length());

						OutputStream targetOutputStream = targetFile.outputStream();
						// The continue still runs finally, which closes the input stream and posts
						// progress.
						if (targetOutputStream == null) {
							mFailedNum++;
							continue;
						}
						outBuff = new BufferedOutputStream(targetOutputStream);

						byte[] buffer = new byte[4096];
						int len;
						int temp = 0;
						while (true) {
							len = inBuff.read(buffer);
							if (len == -1) {
								// On a move, each file is deleted as soon as its copy ends.
								// deleteFile then removes the parents it leaves empty, stopping at
								// srcParentPath.
								if (moveFile) {
									deleteFile(subSrcFile, srcParentPath);
								}

								FileUtils.updateMediaDB(context, new String[] { subSrcFile.getPath(), targetFile.getPath() }, true);
								
								copySucCount++;
								break;
							}

							// Only the partial target is deleted. Entries copied earlier stay, and
							// on a move their sources are already gone.
							if (isStop) {
								targetFile.delete();
								return false;
							}

							outBuff.write(buffer, 0, len);
							dirObject.curCopyedSize = dirObject.curCopyedSize + len;
							mTotalSizeProgress += len;
							temp += len;
							if (temp >= (50 << 10)) {
								temp = 0;
								postOnCopyProgress(srcFile, mTotalFileNumProgress, mTotalFileNum, mTotalSizeProgress, mTotalSize);
							}
						}
					} else {
						targetFile.mkdirs();
						// Matches the +1 per directory added to mTotalSize during the scan. On a
						// move, a directory reached before its children still holds them, so its
						// delete fails here. It is removed later, when deleteFile climbs up from
						// its last child.
						mTotalSizeProgress++;
						if (moveFile) {
							deleteFile(subSrcFile, srcParentPath);
						}

						copySucCount++;
					}
				} catch (IOException e) {
					e.printStackTrace();
					// An I/O error counts this entry as failed. The loop still goes on with the next
					// entry.
					mFailedNum++;
				} finally {
					try {
						if (inBuff != null)
							inBuff.close();
						if (outBuff != null)
							outBuff.close();

						postOnCopyProgress(srcFile, mTotalFileNumProgress, mTotalFileNum, mTotalSizeProgress, mTotalSize);
					} catch (IOException e) {
						e.printStackTrace();
						mFailedNum++;
					}
				}
			}
			isSuc = copySucCount != 0;
		} else {
			mTotalFileNumProgress += dirObject.subFiles.size();
			isSuc = true;
		}
		return isSuc;
	}

	/**
	 * Only sets the flag. Loops stop at their next check, and syncCopy still posts onFinish.
	 */
	public void stopCopy() {
		isStop = true;
	}

	public boolean isStop() {
		return isStop;
	}

	public void setOnCopyListener(IOnCopyListener listener) {
		this.listener = listener;
	}

	public static interface IOnCopyListener {
		void onPreScanProgress(int totalFileNum, long totalSize, boolean isFinish);

		void onCopyProgress(BaseFile srcFile, int completedNum, int totalNum, long completedSize, long totalSize);

		void onCopySingleFileFinish(BaseFile srcFile, TFile destFile, boolean isSuc);

		void onFinish(int totalFileNum, int failedNum);
	}

	/**
	 * Pre-scan record for one top-level directory. totalSize sums only file lengths, and copyDir
	 * advances the curCopyed fields.
	 */
	class DirOject {
		public long curCopyedSize;
		public long curCopyedFileNum;
		public long totalSize;
		public long totalFileNum;
		public List<BaseFile> subFiles = new ArrayList<BaseFile>();
	}

	/**
	 * Walks upward until it reaches rootPath or a parent that will not delete, such as a non-empty
	 * directory. Example: deleting /a/d/e/f with root /a tries /a/d/e, then /a/d, and stops at /a.
	 */
	private void deleteFile(TFile file, String rootPath) {
		boolean isSuc = file.delete();
		if (isSuc) {
			String parentPath = file.getParent();
			while (!parentPath.equals(rootPath)) {
				TFile parentFile = TFileFactory.newFile(context, parentPath);
				boolean suc = parentFile.delete();
				if (!suc) {
					break;
				}
				parentPath = parentFile.getParent();
			}
		}
	}

	/**
	 * Arguments are captured when the runnable is posted, so the listener sees the values of that
	 * moment. The listener field is read only when the runnable runs.
	 */
	private void postOnPreScanProgress(final int totalFileNum, final long totalSize, final boolean isFinish) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onPreScanProgress(totalFileNum, totalSize, isFinish);
				}
			}
		});
	}

	private void postOnCopyProgress(final BaseFile file, final int completedNum, final int totalNum, final long completedSize, final long totalSize) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onCopyProgress(file, completedNum, totalNum, completedSize, totalSize);
				}
			}
		});
	}

	private void postOnCopySingleFileFinish(final BaseFile file, final TFile destFile, final boolean isSuc) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onCopySingleFileFinish(file, destFile, isSuc);
				}
			}
		});
	}

	/**
	 * Posted after all progress posts, so on the main looper it runs after them.
	 */
	private void postOnFinish(final int totalNum, final int failedNum) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onFinish(totalNum, failedNum);
				}
			}
		});
	}

	/**
	 * A non-empty mAlias gives the copied entry that name in the target instead of the source
	 * name.
	 */
	public final static class CopyBaseFile extends BaseFile {
		private static final long	serialVersionUID	= 1784918185162206149L;

		public String mAlias;

		public CopyBaseFile(TFile file) {
			super(file);
		}

		public CopyBaseFile() {
		}

		public CopyBaseFile(TFile file, String alias) {
			super(file);
			mAlias = alias;
		}
	}

}
