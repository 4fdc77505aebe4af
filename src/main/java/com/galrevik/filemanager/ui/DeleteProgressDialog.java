/*
 * Deletes a list of files on an AsyncTask through FileDeleteHelper, and shows a progress dialog
 * only if the delete has not finished 1.5 seconds later. The helper reports through
 * FileDeleteListener, which updates the dialog and then, in onFinish, dismisses it, sends one
 * file-changed broadcast and shows a toast with the outcome. mDialog is created and cleared under
 * the instance lock, and mIsFinish stops the delayed runnable from showing a dialog after the work
 * has ended.
 */
package com.galrevik.filemanager.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.broadcast.TBroadcastSender;
import com.galrevik.filemanager.core.TFile;
import com.galrevik.filemanager.entities.BaseFile;
import com.galrevik.filemanager.ui.activities.BaseActivity;
import com.galrevik.filemanager.ui.customview.TProgressDialogFragment;
import com.galrevik.filemanager.utils.FileDeleteHelper;
import com.galrevik.filemanager.utils.FileUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 提供文件删除功能和对话框显示功能 保证文件更新的广播最多只发送1次
 */
public class DeleteProgressDialog {
	private static final String TAG = "DeleteProgressDialog";

	/**
	 * Keys of mDeleteProgressData, matched by index to the view ids in mTo that the dialog binds
	 * them to.
	 */
	private static final String[] mFrom = new String[] { "current_file", "progress" };
	private static final int[] mTo = new int[] { R.id.current_file, R.id.total_and_complete };
	/**
	 * Static, so it is created once and bound to the looper of the thread that loads this class.
	 */
	private static final Handler handler = new Handler();

	private TProgressDialogFragment mDialog;
	private Context mContext;
	private Map<String, Object> mDeleteProgressData = new HashMap<String, Object>();
	private List<BaseFile> mFiles;
	private FileDeleteHelper mHelper;

	private IFileOperator.OnDeleteListener mListener;

	private volatile boolean mIsFinish = false;

	public DeleteProgressDialog(Context context) {
		mContext = context;
	}

	/**
	 * The list is kept for onFinish, which checks it for a single file on external SD storage.
	 */
	public void start(List<BaseFile> files) {
		mFiles = files;
		startDelete();
	}

	private void startDelete() {
		// Posted 1500 ms ahead; if mIsFinish is already set by then, no dialog is created.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mIsFinish) {
					return;
				}
				synchronized (DeleteProgressDialog.this) {
					mDialog = new TProgressDialogFragment();
					mDialog.setTitle(R.string.delete_dialog_title);
					mDialog.setContentView(R.layout.delete_dialog, mDeleteProgressData, mFrom, mTo);

					mDialog.setOnProgressListener(new TProgressDialogFragment.OnProgressListener() {
						@Override
						public void onCancel() {
							// Cancelling only asks the helper to stop; isStop() then makes later
							// progress updates be ignored and selects the cancelled toast.
							mHelper.stopDelete();
						}
					});

					((BaseActivity) mContext).showDialogFragment(mDialog);
				}
			}
		}, 1500);

		// Assigned during startDelete(), long before the 1500 ms runnable can wire onCancel to mHelper.
		mHelper = new FileDeleteHelper(mContext, new FileDeleteListener());
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				mHelper.asyncDelete(mFiles);
				return null;
			}
		}.execute();
	}

	private void onProgressUpdate(String deletingFileName, int totalNum, int completedNum) {
		// Updates are dropped after a cancel, and also while the dialog does not exist yet; values
		// that arrive before the dialog appears are discarded, not stored.
		if (mHelper.isStop()) {
			return;
		}
		synchronized (DeleteProgressDialog.this) {
			if (mDialog == null) {
				return;
			}
		}
		String curFile = mContext.getString(R.string.delete_dialog_current_file) + deletingFileName;
		mDeleteProgressData.put("current_file", curFile);
		String progressSize = String.format(mContext.getString(R.string.delete_dialog_progress_num), totalNum,
				completedNum);
		mDeleteProgressData.put("progress", progressSize);
		if (mDialog == null) {
			return;
		}
		// The percentage is computed in float: 3 of 8 gives 300 / 8.0 = 37.5, which is set as 37.
		float fProgress = 100 * completedNum / (float) totalNum;
		mDialog.setProgress((int) fProgress);
		mDialog.notifyDataChanged();
	}

	public void setOnDeleteListener(IFileOperator.OnDeleteListener listener) {
		mListener = listener;
	}

	class FileDeleteListener implements FileDeleteHelper.IOnDeleteListener {
		@Override
		public void onPreScanProgress(int totalFileNum, boolean isFinish) {
			// The pre-scan reports only the total, with an empty name and 0 completed.
			onProgressUpdate("", totalFileNum, 0);
		}

		@Override
		public void onDeleteProgress(TFile currentFile, boolean isSuc, int completedNum, int totalNum) {
			String deletingFileName = currentFile == null ? "" : currentFile.getName();
			onProgressUpdate(deletingFileName, totalNum, completedNum);
			if (mListener != null) {
				mListener.onProgress(currentFile, isSuc);
			}
			Log.d(TAG, "delete: " + (currentFile == null ? "" : currentFile.getPath()) + " , isSuc=" + String.valueOf(isSuc));
		}

		@Override
		public void onFinish(int totalNum, int completedNum) {
			// 下面发生广播
			mIsFinish = true;
			synchronized (DeleteProgressDialog.this) {
				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
				}
			}
			// Sent once per delete, whether it was cancelled or not.
			TBroadcastSender.fileChanged(mContext);
			if (mHelper.isStop()) {
				// 用户取消了删除
				Toast.makeText(mContext, R.string.delete_cancled, Toast.LENGTH_SHORT).show();
				if (mListener != null) {
					mListener.onFinish(completedNum);
				}
			} else {
				// A single completed deletion is enough to show the success toast.
				int msgResId = completedNum > 0 ? R.string.delete_suc : R.string.delete_failed;
				Toast.makeText(mContext, msgResId, Toast.LENGTH_SHORT).show();
				if (mListener != null) {
					mListener.onFinish(completedNum);
				}
				// When a delete of exactly one file falls short and that file is on external SD
				// storage, a dedicated failure dialog is also shown.
				if (mFiles.size() == 1 && completedNum < totalNum) {
					BaseFile file = mFiles.get(0);
					if (FileUtils.isExtSdCardFile(file.getPath())) {
						ViewHub.showExtSdcardOperateFailedDialog(mContext);
					}
				}
			}
		}
	}
}
