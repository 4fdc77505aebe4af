/*
 * Runs an archive extraction on a background thread while a progress dialog on the main thread
 * shows the target, the current file, the bytes done and the total. The worker calls the archiver,
 * and the archiver's listener callbacks become messages posted to a main-looper handler. That
 * handler fills a shared map read by the dialog and advances the bar. On completion it dismisses
 * the dialog and passes a result code to the completion listener. The listener must be set before
 * unarchive is called, because unarchive copies it into the handler's data at that moment.
 */
package com.galrevik.filemanager.archiver;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.common.CommonStaticMethods;
import com.galrevik.filemanager.common.Utils;
import com.galrevik.filemanager.ui.activities.BaseActivity;
import com.galrevik.filemanager.ui.customview.TProgressDialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProgressUnarchiver {

	private static final String TAG = ProgressUnarchiver.class.getSimpleName();

	/**
	 * Result codes passed to onUnarchiveCompleted; they travel as the boxed object of a completion
	 * message and are unboxed by the handler.
	 */
	public static final int RESULT_SUCCEED = 0;
	public static final int RESULT_UNARCHIVER_ERROR = 1;
	public static final int RESULT_USER_CANCELED = 2;
	public static final int RESULT_BAD_FILES = 3;

	private static final int MSG_UPDATE_PROGRESS = 0;
	private static final int MSG_UNARCHIVE_COMPLETED = 1;

	private BaseActivity mActivity = null;
	private OnUnarchiveCompletedListener mUnarchiveCompletedListener = null;
	/**
	 * Holds the dialog's display strings by key; it is synchronized because the archiver's
	 * listener callbacks may write it off the main thread while the handler writes it on the main
	 * thread.
	 */
	private Map<String, Object> mDataMap = Collections.synchronizedMap(new HashMap<String, Object>());

	private static final String DATA_KEY_TARGET = "target";
	private static final String DATA_KEY_CURRENT = "current";
	private static final String DATA_KEY_TOTAL = "total";
	private static final String DATA_KEY_COMPLETED = "completed";

	/**
	 * Carries what the handler needs, captured once per unarchive call, so the handler keeps no
	 * reference to the enclosing object.
	 */
	private static class HandlerData {
		public Context mContext = null;
		public TProgressDialogFragment mProgressDialog = null;
		public OnUnarchiveCompletedListener mCompletedListener = null;
		public Map<String, Object> mDataMap = null;
	};

	public ProgressUnarchiver(final BaseActivity activity) {
		if (activity == null) {
			throw new NullPointerException("activity cannot be null.");
		}
		mActivity = activity;
	}

	/**
	 * Starts extracting the given entries into strDstPath and returns at once; the outcome arrives
	 * later through the completion listener on the main thread.
	 */
	public void unarchive(final BaseArchiver archiver,
			List<BaseArchiver.ArchivedFile> archivedFiles, final String strDstPath) {
		// archivedFiles为null表示解压文件夹下的所有文件
		if (null == archivedFiles) {
			// A null list means the whole archive, so the archiver's root entry is passed as the
			// only item.
			archivedFiles = new ArrayList<BaseArchiver.ArchivedFile>();
			archivedFiles.add(archiver.getRoot());
		}
		final List<BaseArchiver.ArchivedFile> fArchivedFiles = archivedFiles;

		// 显示进度条对话框
		String strDstFmt = mActivity
				.getString(R.string.archiver_extract_to);
		String strDst = String.format(strDstFmt, strDstPath);
		mDataMap.put(DATA_KEY_TARGET, strDst);
		final TProgressDialogFragment progressDialog = getProgressDialog(archiver);
		mActivity.showDialogFragment(progressDialog);

		// Handler message
		HandlerData handlerData = new HandlerData();
		// Copied now, so a listener set after this call is not seen by this run.
		handlerData.mCompletedListener = mUnarchiveCompletedListener;
		handlerData.mProgressDialog = progressDialog;
		handlerData.mDataMap = mDataMap;
		handlerData.mContext = mActivity.getBaseContext();

		// The handler is bound to the main looper, so every message the worker posts is handled on
		// the UI thread, whichever thread sends it.
		final Handler handler = new ProgressHandler(handlerData);
		// 用后台线程进行解压缩
		Thread workThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// A normal return sends nothing here; RESULT_SUCCEED comes only through the
				// listener's unarchiveCompleted callback, and the dialog is dismissed only when a
				// completion message arrives.
				try {
					// runs block
					archiver.unarchive(fArchivedFiles, strDstPath);
				} catch (ExtractException ee) { // 可能抛出的exceptions
					ee.printStackTrace();
					// 生成message
					Message msg = new Message();
					msg.what = MSG_UNARCHIVE_COMPLETED;
					// Extraction errors and any other archiver error both map to
					// RESULT_UNARCHIVER_ERROR; only cancellation is reported separately.
					msg.obj = RESULT_UNARCHIVER_ERROR;
					handler.sendMessage(msg);
				} catch (UserCanceledException uce) {
					uce.printStackTrace();
					Message msg = new Message();
					msg.what = MSG_UNARCHIVE_COMPLETED;
					msg.obj = RESULT_USER_CANCELED;
					handler.sendMessage(msg);
				} catch (ArchiverException e) {
					e.printStackTrace();
					Message msg = new Message();
					msg.what = MSG_UNARCHIVE_COMPLETED;
					msg.obj = RESULT_UNARCHIVER_ERROR;
					handler.sendMessage(msg);
				}
			}
		});

		// 线程注册进度通知事件监听器
		archiver.setUnarchiveListener(new BaseArchiver.UnarchiveListener() {
			private static final int TIMES_NOTIFY_EDGE = 16;
			// 16384 bytes of newly finished data, or every 16th finished file, triggers a progress
			// update.
			private static final long NOTIFY_EDGE = 1024 * TIMES_NOTIFY_EDGE;
			private int nTimesOfFileSizeCompletedCalled = 0;
			private long lBytesCompleted = 0;
			private long lBytesTotal = 0;
			private long lPrevCompleted = 0;

			@Override
			public void preparing(String strInfo) {
				ProgressData data = new ProgressData();
				data.mType = ProgressData.TYPE_PREPARING;
				data.mCurrentFile = strInfo;
				// 生成message
				Message msg = new Message();
				msg.what = MSG_UPDATE_PROGRESS;
				msg.obj = data;
				handler.sendMessage(msg);
			}

			@Override
			public void unarchiveCompleted() {
				// 生成message
				Message msg = new Message();
				msg.what = MSG_UNARCHIVE_COMPLETED;
				msg.obj = RESULT_SUCCEED;
				handler.sendMessage(msg);
			}

			@Override
			public void totalSize(long lSize) {
				// Kept for the percentages computed later; the total string goes straight into the
				// map and appears on the dialog's next notifyDataChanged, since no message is sent
				// here.
				lBytesTotal = lSize;

				String strTotalFmt = mActivity
						.getString(R.string.archiver_data_total);
				String strTotal = String.format(strTotalFmt,
						Utils.formatFileSize(lBytesTotal));
				mDataMap.put(DATA_KEY_TOTAL, strTotal);
			}

			@Override
			public void filesSizeComplete(String strFilePath, long lBytesSize) {
				lBytesCompleted += lBytesSize;
				nTimesOfFileSizeCompletedCalled++;

				// Throttles updates: one is sent when more than 16384 bytes have finished since
				// the last update, or on every 16th call. With 1000-byte files, call 16 sends at
				// 16000 bytes through the count rule; a single 20000-byte file sends at once
				// through the size rule.
				if ((lBytesCompleted - lPrevCompleted) > NOTIFY_EDGE || 0 == (nTimesOfFileSizeCompletedCalled % TIMES_NOTIFY_EDGE)
						/* 注意: 可能会漏掉消息 */ ) {
					// Resetting the baseline makes the size rule measure from this update onward.
					lPrevCompleted = lBytesCompleted;

					ProgressData data = new ProgressData();
					data.mTotal = lBytesTotal;
					data.mCurrentCompleted = lBytesCompleted;
					data.mCurrentFile = CommonStaticMethods
							.getFileNameFromPath(strFilePath);

					// 生成message
					Message msg = new Message();
					msg.what = MSG_UPDATE_PROGRESS;
					msg.obj = data;
					handler.sendMessage(msg);
				}
			}
		});

		workThread.start();
	}

	/**
	 * Builds a dialog whose four text views are bound, in order, to the four map keys. Cancelling
	 * it asks the archiver to stop rather than ending the run here.
	 */
	private TProgressDialogFragment getProgressDialog(final BaseArchiver archiver) {
		String[] strFromKeys = new String[] {
				DATA_KEY_TARGET, // 目标文件路径
				DATA_KEY_CURRENT, // 当前正在处理的文件名
				DATA_KEY_COMPLETED, // 已处理的数据量
				DATA_KEY_TOTAL // 总数据量
		};

		TProgressDialogFragment ret = new TProgressDialogFragment();
		ret.setContentView(R.layout.archiver_progress_view, mDataMap,
				strFromKeys, new int[] { R.id.archiver_progress_target,
						R.id.archiver_progress_current,
						R.id.archiver_progress_size_completed,
						R.id.archiver_progress_current_size_total });
		ret.setTitle(R.string.archiver_unarchiving);
		ret.setOnProgressListener(new TProgressDialogFragment.OnProgressListener() {
			@Override
			public void onCancel() {
				archiver.cancelUnarchive();
			}
		});

		return ret;
	}

	public abstract static class OnUnarchiveCompletedListener {

		/**
		 * 解压完成事件Handler
		 * 
		 * @param nResult
		 *            {@link #RESULT_SUCCEED 成功}, {@link #RESULT_UNARCHIVER_ERROR 解压失败},
		 *            {@link #RESULT_USER_CANCELED 用户取消}
		 */
		abstract public void onUnarchiveCompleted(int nResult);
	}

	/**
	 * 设置解压完成事件监听器
	 * 
	 * @param unarchiveCompletedListener
	 */
	public void setOnUnarchiveCompletedListener(
			OnUnarchiveCompletedListener unarchiveCompletedListener) {
		mUnarchiveCompletedListener = unarchiveCompletedListener;
	}

	/**
	 * Message payload for progress: TYPE_PREPARING only replaces the current-file line, while
	 * TYPE_EXTRACTING also updates the completed figure and the bar.
	 */
	private static class ProgressData {
		public int mType = TYPE_EXTRACTING;
		public long mCurrentCompleted = 0;
		public long mTotal = 0;
		public String mCurrentFile = null;

		public static final int TYPE_EXTRACTING = 0;
		public static final int TYPE_PREPARING = 1;
	}

	private static class ProgressHandler extends Handler {

		private HandlerData mData = null;

		public ProgressHandler(HandlerData data) {
			// Tied to the main looper so that dialog updates and the listener call run on the UI
			// thread.
			super(Looper.getMainLooper());
			mData = data;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			// 解压进度显示
			case MSG_UPDATE_PROGRESS:
				ProgressData data = (ProgressData) msg.obj;
				if (ProgressData.TYPE_EXTRACTING == data.mType) { // 解压文件
					String strCurrentFmt = mData.mContext
							.getString(R.string.archiver_current);
					String strCurrent = String.format(strCurrentFmt,
							data.mCurrentFile);
					mData.mDataMap.put(DATA_KEY_CURRENT, strCurrent);

					String strCompletedFmt = mData.mContext
							.getString(R.string.archiver_data_completed);
					String strCompleted = String.format(strCompletedFmt,
							Utils.formatFileSize(data.mCurrentCompleted));
					mData.mDataMap.put(DATA_KEY_COMPLETED, strCompleted);

					// Percent done from bytes; for example, 5 MB finished of 20 MB gives 25.
					mData.mProgressDialog.setProgress((int) (data.mCurrentCompleted * 100.0 / data.mTotal));
					mData.mProgressDialog.notifyDataChanged();

					Log.d(TAG, "Progress: " + strCurrent);
					Log.d(TAG, "Progress: " + strCompleted);
				} else if (ProgressData.TYPE_PREPARING == data.mType) {
					String strPreparingFmt = mData.mContext
							.getString(R.string.archiver_preparing);
					String strCurrent = String.format(strPreparingFmt,
							data.mCurrentFile);
					mData.mDataMap.put(DATA_KEY_CURRENT, strCurrent);
					mData.mProgressDialog.notifyDataChanged();
				}
				break;

			case MSG_UNARCHIVE_COMPLETED:
				// Unboxes the Integer result code placed in msg.obj by the worker or by the
				// listener. The dialog is dismissed even when no completion listener is set.
				int nResult = (Integer) msg.obj;
				// 关闭进度对话框
				mData.mProgressDialog.dismiss();

				// 通知事件解压完成监听器
				if (null != mData.mCompletedListener) {
					mData.mCompletedListener.onUnarchiveCompleted(nResult);
				}
				break;
			default:
				break;
			}
		}

	}
}
