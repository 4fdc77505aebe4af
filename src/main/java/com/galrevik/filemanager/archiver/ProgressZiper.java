/*
 * Zips files and folders into one archive on a worker thread while a progress dialog, shown by the
 * constructor, displays the target, the current file, the bytes done and the total. The worker
 * first checks that every source exists and recreates the destination. It then pre-scans sizes and
 * writes entries recursively. It reports only through messages to a main-looper handler, which
 * updates the display map and the bar, and on the finish message dismisses the dialog and calls
 * the result listener. Cancelling the dialog sets a volatile flag that the worker polls between
 * files and buffer reads.
 */
package com.galrevik.filemanager.archiver;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.common.CommonStaticMethods;
import com.galrevik.filemanager.common.Utils;
import com.galrevik.filemanager.ui.activities.BaseActivity;
import com.galrevik.filemanager.ui.customview.TProgressDialogFragment;
import com.galrevik.filemanager.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;

public class ProgressZiper {

	private static final String DATA_KEY_TARGET = "target";
	private static final String DATA_KEY_CURRENT = "current";
	private static final String DATA_KEY_TOTAL = "total";
	private static final String DATA_KEY_COMPLETED = "completed";

	private static final int MSG_COMPRESS_FINISHED = 1;
	private static final int MSG_COMPRESS_PROGRESS = 2;
	private static final int MSG_COMPRESS_PRESCAN = 3;

	public final static int RESULT_SUCCEED = 0;
	public final static int RESULT_FILE_NOT_FOUND = 1;
	public final static int RESULT_USER_CANCELED = 2;
	public final static int RESULT_IO_EXCEPTION = 3;

	/**
	 * Number of bytes read and reported per step while copying a file; each read sends one
	 * progress message.
	 */
	private final static int READ_BUFFER_SIZE = 4096 + 720;
	
	private BaseActivity mActivity = null;
	private CompressResultListener mResultListener = null;
	private HandlerData mHandlerData = null;
	private TProgressDialogFragment mProgressDialogFragment = null;
	/**
	 * Display strings by key, read by the dialog; only compress and the handler write it, and the
	 * worker changes it only through messages.
	 */
	private Map<String, Object> mProgressData = null;
	/**
	 * Written by the dialog's cancel callback and read by the worker thread, hence volatile.
	 */
	private volatile boolean mCancelFlag = false;

	public ProgressZiper(BaseActivity activity) {
		if (activity == null) {
			throw new NullPointerException("activity cannot be null.");
		}

		mActivity = activity;

		mProgressDialogFragment = new TProgressDialogFragment();
		mProgressData = new HashMap<String, Object>();

		mHandlerData = new HandlerData();
		mHandlerData.mContext = activity.getBaseContext();
		// Still null at this point; setOnResultListener updates this shared HandlerData, so any
		// listener set before the finish message is handled gets called.
		mHandlerData.mListener = mResultListener;
		mHandlerData.mProgressData = mProgressData;
		mHandlerData.mProgressFragment = mProgressDialogFragment;

		String[] strFromKeys = new String[] { DATA_KEY_TARGET,
				DATA_KEY_CURRENT, DATA_KEY_COMPLETED, DATA_KEY_TOTAL };

		mProgressDialogFragment.setContentView(R.layout.archiver_progress_view,
				mProgressData, strFromKeys, new int[] {
						R.id.archiver_progress_target,
						R.id.archiver_progress_current,
						R.id.archiver_progress_size_completed,
						R.id.archiver_progress_current_size_total });
		mProgressDialogFragment.setTitle(R.string.archiver_compressing);
		mProgressDialogFragment.setOnProgressListener(new TProgressDialogFragment.OnProgressListener() {
			@Override
			public void onCancel() {
				mCancelFlag = true;
			}
		});

		// The dialog appears as soon as the object is built, before compress is called.
		activity.showDialogFragment(mProgressDialogFragment);
	}

	public void setOnResultListener(CompressResultListener listener) {
		mResultListener = listener;
		mHandlerData.mListener = listener;
	}

	public void compress(String strBasePath, String[] strSrcPath, String strDstPath) {
		// Clears a cancel left over from an earlier run, so a reused object starts fresh.
		mCancelFlag = false;
		// 检查后缀名
		if (!strDstPath.toLowerCase(Locale.US).endsWith(".zip")) {
			// The extension test ignores case, so "a.ZIP" is kept as is and "a" becomes "a.zip".
			strDstPath += ".zip";
		}

		// A new handler for each call, so the stored total starts at zero for this run.
		EventHandler fHandler = new EventHandler(mHandlerData);
		String strToFmt = mActivity.getString(R.string.archiver_compress_to);
		String strTo = String.format(strToFmt, strDstPath);
		mProgressData.put(DATA_KEY_TARGET, strTo);

		String strCurrentFmt = mActivity.getString(R.string.archiver_current);
		String strCurrent = String.format(strCurrentFmt,
				mActivity.getString(R.string.archiver_progress_waiting));
		mProgressData.put(DATA_KEY_CURRENT, strCurrent);

		String strCompletedFmt = mActivity
				.getString(R.string.archiver_data_completed);
		String strCompleted = String.format(strCompletedFmt, 0);
		mProgressData.put(DATA_KEY_COMPLETED, strCompleted);

		
		// Returns at once; the result arrives later through the listener on the main thread.
		new Thread(new WorkThreadRunnable(fHandler, strBasePath, strSrcPath, strDstPath)).start();
	}
	
	public abstract static class CompressResultListener {
		abstract public void onFinished(int nResult);
	}


	private static class HandlerData {
		public Context mContext = null;
		public Map<String, Object> mProgressData = null;
		public TProgressDialogFragment mProgressFragment = null;
		public CompressResultListener mListener = null;
	}
	
	private static class CompressProgress {
		public String mCurrentFilePath = null;
		public long mBytesCompleted = 0;
	}
	
	/**
	 * Runs on the main looper; mTotalSize keeps the latest pre-scan figure so that progress
	 * messages can be turned into a percentage.
	 */
	private static class EventHandler extends Handler {
		private HandlerData mHandlerData = null;
		private long mTotalSize = 0L;
		
		public EventHandler(HandlerData data) {
			super(Looper.getMainLooper()); // 要使在主线程中创建handler
			
			mHandlerData = data;
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			case MSG_COMPRESS_FINISHED: {
				int nResult = (Integer)msg.obj;
				// 退出对话框
				mHandlerData.mProgressFragment.dismiss();
				// 通知监听器
				if (null != mHandlerData.mListener) {
					mHandlerData.mListener.onFinished(nResult);
				}
			}
				break;
			case MSG_COMPRESS_PROGRESS: {
				CompressProgress progress = (CompressProgress) msg.obj;
				String strCompletedFmt = mHandlerData.mContext.getString(R.string.archiver_data_completed);
				String strCompleted = String.format(strCompletedFmt, Utils.formatFileSize(progress.mBytesCompleted));
				
				String strCurrentFileFmt = mHandlerData.mContext.getString(R.string.archiver_current);
				String strCurrent = String.format(strCurrentFileFmt, CommonStaticMethods.getFileNameFromPath(progress.mCurrentFilePath));
				
				mHandlerData.mProgressData.put(DATA_KEY_CURRENT, strCurrent);
				mHandlerData.mProgressData.put(DATA_KEY_COMPLETED, strCompleted);
				// Before any pre-scan total arrives, or when all sources are empty, the bar is
				// left alone to avoid dividing by zero; otherwise 2,400,000 of 9,600,000 bytes
				// sets 25.
				if (0 != mTotalSize) {
					mHandlerData.mProgressFragment.setProgress((int)(progress.mBytesCompleted * 100.0 / mTotalSize));
				}
				
				mHandlerData.mProgressFragment.notifyDataChanged();
			}
				break;
			case MSG_COMPRESS_PRESCAN:
				Long lTotalSize = (Long)msg.obj;
				// Each pre-scan message carries the running total so far, so the shown total grows
				// during the scan and the last message gives the full size.
				mTotalSize = lTotalSize;
				String strTotalFmt = mHandlerData.mContext.getString(R.string.archiver_data_total);
				String strTotal = String.format(strTotalFmt, Utils.formatFileSize(lTotalSize));
				mHandlerData.mProgressData.put(DATA_KEY_TOTAL, strTotal);

				mHandlerData.mProgressFragment.notifyDataChanged();
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Being an inner class, it reads the outer mCancelFlag; mStrSrcParent changes for each source
	 * during run and is read by getRelativePath.
	 */
	private class WorkThreadRunnable implements Runnable {

		private EventHandler mHandler = null;
		private String[] mSrcPath = null;
		private String mDstPath = null;
		private String mStrBasePath = null;
		private String mStrSrcParent = null;
		
		public WorkThreadRunnable(EventHandler handler, String strBasePath, String[] strSrcPath, String strDstPath) {
			mHandler = handler;
			mSrcPath = strSrcPath;
			mDstPath = strDstPath;
			mStrBasePath = strBasePath;
			
			// Adds a trailing slash so that cutting the base off a path also removes the
			// separator; for example, "/sdcard" becomes "/sdcard/".
			if (!Utils.strEmpty(mStrBasePath) && !mStrBasePath.endsWith("/")) {
				mStrBasePath += "/";
			}
		}
		
		@Override
		public void run() {
			// 检查输入文件
			List<File> srcFiles = new ArrayList<File>();
			for (String strFilePath: mSrcPath) {
				File srcFile = new File(strFilePath);
				if (!srcFile.exists()) {
					// Any missing source ends the run before the destination is touched.
					sendMessage(MSG_COMPRESS_FINISHED, RESULT_FILE_NOT_FOUND);
					return;
				}
				srcFiles.add(srcFile);
			}
			
			// 创建目标文件
			File dstFile = new File(mDstPath);
			File dstFileParent = dstFile.getParentFile();
			if (!dstFileParent.exists()) {
				dstFileParent.mkdirs();
			}
			// An existing file at the destination is replaced, not appended to.
			if (dstFile.exists()) {
				dstFile.delete();
			}
			try {
				dstFile.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
				sendMessage(MSG_COMPRESS_FINISHED, RESULT_IO_EXCEPTION);
				return;
			}
			// 预扫描数据量信息
			long lPrescanTotal = 0;
			// A message after each source lets the dialog show the growing total before
			// compression starts.
			for (File srcFile: srcFiles) {
				lPrescanTotal = preScan(srcFile, lPrescanTotal);
				sendMessage(MSG_COMPRESS_PRESCAN, lPrescanTotal);
			}
			
			long lCompressTotal = 0;
			// 开始压缩
			ZipOutputStream zos = null;
			try {
				zos = new ZipOutputStream(dstFile);
				for (File srcFile: srcFiles) {
					// With no base path, names are taken relative to this source's parent.
					mStrSrcParent = srcFile.getParent();
					// The running byte count is passed through each call, so progress is
					// cumulative across sources.
					lCompressTotal = compress(srcFile, zos, lCompressTotal);
				}
				zos.closeEntry();
				zos.close();
			} catch (IOException e) {
				e.printStackTrace();
				// The half-written archive is closed and removed.
				FileUtils.closeQuietly(zos);
				dstFile.delete();
				sendMessage(MSG_COMPRESS_FINISHED, RESULT_IO_EXCEPTION);
				return;
			}
			
			// After a cancel the stream is still closed normally above, and the partial archive is
			// then deleted here.
			if (mCancelFlag) {
				dstFile.delete();
				sendMessage(MSG_COMPRESS_FINISHED, RESULT_USER_CANCELED);
			} else {
				sendMessage(MSG_COMPRESS_FINISHED, RESULT_SUCCEED);
			}
		}

		private void sendMessage(int nMsgWhat, Object msgObj) {
			Message msg = new Message();
			msg.what = nMsgWhat;
			msg.obj = msgObj;
			mHandler.sendMessage(msg);
		}
		
		/**
		 * Writes srcFile, and for a folder its whole tree, into zos, and returns lTotal plus the
		 * bytes read. With a base path, only paths strictly inside it are written: with base
		 * "/sdcard/", "/sdcard/dir/a.txt" is kept while "/data/x" and "/sdcard" are skipped. A
		 * skipped folder skips its children too, because the recursion happens only inside the
		 * write branch.
		 */
		private long compress(File srcFile, ZipOutputStream zos, long lTotal) throws IOException {
			if (mCancelFlag) return lTotal;
			
			String strFilePath = srcFile.getPath();
			boolean bCompress = true;
			
			if (Utils.strEmpty(mStrBasePath)) {
				if (!srcFile.exists()) {
					bCompress = false;
				}
			} else {
				if (strFilePath.length() <= mStrBasePath.length() ||
					!strFilePath.startsWith(mStrBasePath) ||
					!srcFile.exists()) {
							bCompress = false;
				}
			}
			
			if (bCompress) {
				// 压缩文件
				if (srcFile.isFile()) {
					byte[] bBuffer = new byte[READ_BUFFER_SIZE];
					InputStream is = new FileInputStream(srcFile);
					try {
						ZipEntry zipEntry = new ZipEntry(getRelativePath(srcFile));
						zos.putNextEntry(zipEntry);
						int nReaded = 0;
						// The flag is checked before each read, so a cancel stops mid-file; the
						// short entry is dropped when run deletes the archive.
						while(!mCancelFlag) {
							nReaded = is.read(bBuffer);
							if (-1 == nReaded) {
								break;
							}
							
							lTotal += nReaded;
							CompressProgress progress = new CompressProgress();
							progress.mBytesCompleted = lTotal;
							progress.mCurrentFilePath = srcFile.getPath();
							// Progress is sent before the bytes are written, one message per read
							// with no throttling.
							sendMessage(MSG_COMPRESS_PROGRESS, progress);
							
							zos.write(bBuffer, 0, nReaded);
						}
					} finally {
						is.close();
					}
				} else if (srcFile.isDirectory()) { // 压缩文件夹
					// A trailing slash marks the entry as a folder inside the zip; the entry is
					// added even when the folder is empty.
					ZipEntry zipEntry = new ZipEntry(getRelativePath(srcFile) + "/");
					zos.putNextEntry(zipEntry);
					File[] subFiles = srcFile.listFiles();
					// A folder that cannot be listed gives null and is stored empty.
					for (File subFile: subFiles == null ? new File[0] : subFiles) {
						lTotal = compress(subFile, zos, lTotal);
					}
				}
			}
			
			return lTotal;
		}
		
		/**
		 * Cuts the leading part off srcFile's path to form the entry name.
		 */
		private String getRelativePath(File srcFile) {
			int startPos = 0;
			
			// With no base path, each name is taken relative to the parent of the source it came
			// from. For example, source "/sdcard/dir" stores "/sdcard/dir/a.txt" as "dir/a.txt". A
			// parent of "/" already ends in a slash, so no extra character is skipped.
			if (Utils.strEmpty(mStrBasePath)) {
				startPos = mStrSrcParent.length();
				if (!mStrSrcParent.endsWith("/")) {
					startPos += 1;
				}
			} else {
				// The base path ends in a slash here, so "/sdcard/dir/a.txt" under base "/sdcard/"
				// becomes "dir/a.txt".
				startPos = mStrBasePath.length();
			}
			
			String strFilePath = srcFile.getPath();
			return strFilePath.substring(startPos, strFilePath.length());
		}
		
		/**
		 * Adds the sizes of all regular files under file to lTotal; a missing path adds nothing.
		 */
		private long preScan(File file, long lTotal) {
			if (!file.exists()) {
				return lTotal;
			}
			
			if (file.isDirectory()) {
				File[] subFiles = file.listFiles();
				// A folder that cannot be listed gives null and adds nothing.
				for (File subFile: subFiles == null ? new File[0] : subFiles) {
					lTotal = preScan(subFile, lTotal);
				}
				// Posts the running total after each folder, so deep trees keep updating the
				// dialog during the scan.
				sendMessage(MSG_COMPRESS_PRESCAN, lTotal);
			} else if (file.isFile()) {
				lTotal += file.length();
			}
			
			return lTotal;
		}
	}
}
