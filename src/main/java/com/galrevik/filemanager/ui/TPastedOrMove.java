/*
 * Runs a copy or move of one or more files into a target folder behind a progress dialog. Every
 * start overload funnels into the list form, which stores the request and hands it to a
 * FileCopyHelper from a background task. The helper's callbacks, through the inner listener,
 * refresh the dialog's data map and record copied paths. At the end they pick a toast, close the
 * dialog and report the success count through the dialog's dismiss listener. The context must be a
 * BaseActivity, since the dialog is shown through it.
 */
package com.galrevik.filemanager.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.format.Formatter;
import android.util.Log;
import android.widget.Toast;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.broadcast.TBroadcastSender;
import com.galrevik.filemanager.core.TFile;
import com.galrevik.filemanager.entities.BaseFile;
import com.galrevik.filemanager.ui.activities.BaseActivity;
import com.galrevik.filemanager.ui.customview.TProgressDialogFragment;
import com.galrevik.filemanager.utils.FileCopyHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TPastedOrMove {

	private static final String TAG = "TPastedOrMove";
	private FileCopyHelper mCopyHelper;
	private boolean mIsMove;
	private List<BaseFile> mFiles;
	private String mTargetPath;
	private Context mContext;
	/**
	 * Keys of mCopyProgressData, matched by position to the view ids in mTo, so "ProgressSize"
	 * fills R.id.progress_size; both arrays must keep the same order and length.
	 */
	private static final String[] mFrom = new String[] { "To",
			"Pasting", "ProgressSize",
			"ProgressNum" };
	private static final int[] mTo = new int[] { R.id.to,
			R.id.pasting, R.id.progress_size, R.id.progress_num };
	/**
	 * Shared with the dialog as its content data; values are replaced in place and the dialog is
	 * told to refresh, and the map itself is not reassigned.
	 */
	private Map<String, Object> mCopyProgressData = new HashMap<String, Object>();
	private TProgressDialogFragment mDialog;
	private OnPasterListener listener;
	private List<String> mCopyedFilePaths = new ArrayList<String>();
	/**
	 * Written in onFinish and read by the dialog's dismiss listener, which passes it to the paste
	 * listener.
	 */
	private volatile int mCopySucCount = 0;
	
	/**
	 * Zero in any of these resource ids means the built-in move or copy default is used.
	 */
	private int mTitleResId;
	private int mSucResId;
	private int mFailedResId;
	private int mCancleResId;
	
    public TPastedOrMove(Context context) {
    	mContext = context;
    }
    
	public void start(FileCopyHelper.CopyBaseFile srcFile, String targetPath, boolean move) {
		start((BaseFile)srcFile, targetPath, move);
	}
	
	public void start(BaseFile srcFile, String targetPath, boolean move) {
		List<BaseFile> tmp = new ArrayList<BaseFile>();
		tmp.add(srcFile);
		start(tmp, targetPath, move);
	}
	
	/**
	 * Replaces the previous request's files, target and mode before the copy begins.
	 */
	public void start(List<BaseFile> srcFiles, String targetPath, boolean move) {
		mFiles = srcFiles;
		mTargetPath = targetPath;
		mIsMove = move;
		startCopy(move);
	}
    
    private void startCopy(final boolean move) {
    	
		// A fresh helper per run, so isStop and stopCopy refer only to this transfer.
		mCopyHelper = new FileCopyHelper(mContext, move);
		mCopyHelper.setOnCopyListener(new FileCopyListener());
		
    	new AsyncTask<Void, Object, Object>() {
			@Override
			protected Object doInBackground(Void... params) {
				// The whole transfer runs here, off the UI thread; progress and completion arrive
				// through FileCopyListener, and the returned 0 carries nothing.
				mCopyHelper.asyncCopy(mFiles, mTargetPath);
				return 0;
			}
			
			@Override
			protected void onPreExecute() {
				mDialog = new TProgressDialogFragment();
				mCopyProgressData.put("To",
						mContext.getString(R.string.copy_dialog_to)+mTargetPath);
				mDialog.setContentView(R.layout.paste_dialog, mCopyProgressData,
						mFrom, mTo);
				// An explicit title from setTitle wins; otherwise the title follows the move flag.
				int resId = mTitleResId != 0 ? mTitleResId : 
						move ? R.string.dlg_title_move : R.string.dlg_title_paste;
				mDialog.setTitle(resId);
				mDialog.setOnProgressListener(new TProgressDialogFragment.OnProgressListener() {
					
					@Override
					public void onCancel() {
						// Cancelling only asks the helper to stop; isStop then makes
						// onProgressUpdate skip updates and onFinish show the cancel toast.
						mCopyHelper.stopCopy();
					}
				});
				mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Reports mCopySucCount, which onFinish sets just before dismissing the
						// dialog.
						if(listener != null)
							listener.onFinish(mCopySucCount);
					}
				});
				((BaseActivity)mContext).showDialogFragment(mDialog);
				super.onPreExecute();
			}
			
			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
			}
		}.execute();
    }
    
	public void onProgressUpdate(String pasting, int totalNum,
			int completedNum, long totalSize, long completedSize) {
		// Percent of bytes done, e.g. 512 of 2048 bytes gives 25; with totalSize and completedSize
		// both zero the float division yields NaN, which casts to 0.
		int progress = (int) ((completedSize * 100.0f) / totalSize);
		// After a stop request no further progress is written.
		if(!mCopyHelper.isStop()){
			Log.d(TAG, pasting+", "+totalNum+", "+completedNum+", "+totalSize+", "+completedSize);
			mCopyProgressData.put("Pasting",
					mContext.getString(R.string.copy_dialog_pasting)+pasting);
			// Total size is passed before completed size, so the format string's placeholders must
			// follow that order.
			String sizeMsg = String.format(
					mContext.getString(R.string.copy_dialog_progress_size),
					Formatter.formatFileSize(mContext, totalSize),
					Formatter.formatFileSize(mContext, completedSize));
			mCopyProgressData.put("ProgressSize", sizeMsg);
			String progressNum = mContext.getString(R.string.copy_dialog_filenum)+completedNum+"/"+totalNum;
			mCopyProgressData.put("ProgressNum", progressNum);

			// mDialog is null once onFinish has run, so late updates only touch the map.
			if (mDialog != null) {
				mDialog.setProgress(progress);
				mDialog.notifyDataChanged();
			}
			Log.d(TAG, "progress="+progress);
		}
	}
	
	public void setOnPasteListener(OnPasterListener l){
		this.listener = l;
	}
	
	/**
	 * Returns the live list, which holds successful destinations only, and only those recorded
	 * while a paste listener was set.
	 */
	public List<String> getCopyedFilePaths(){
		return mCopyedFilePaths;
	}
	
	public void setTitle(int resId){
		mTitleResId = resId;
	}
	
	public void setFinishToast(int sucResId, int failedResId, int cancleResId){
		mSucResId = sucResId;
		mFailedResId = failedResId;
		mCancleResId = cancleResId;
	}
	
	class FileCopyListener implements FileCopyHelper.IOnCopyListener{

		@Override
		public void onPreScanProgress(int totalFileNum, long totalFolderSize,
				boolean complete) {
			// During the pre-scan only the totals are known, so the name, completed count and
			// completed size are passed as empty or zero.
			onProgressUpdate("", totalFileNum, 0, totalFolderSize, 0);
		}

		@Override
		public void onCopyProgress(BaseFile srcBaseFile, int currentNum,
				int totalNum, long currentSize, long totalSize) {
			onProgressUpdate(srcBaseFile.getFileName(), totalNum, currentNum, totalSize, currentSize);				
		}

		@Override
		public void onFinish(int totalNum, int failedNum) {
			int resSuc, resFailed, resCancle;
			
			TBroadcastSender.fileChanged(mContext);
			
			// Choose resource
			
			// success resource
			if(mSucResId != 0){
				resSuc = mSucResId;
			}else{
				resSuc = mIsMove ? R.string.toast_move_suc : R.string.toast_copy_suc;
				
			}
			
			// cancle resource
			if(mCancleResId != 0){
				resCancle = mCancleResId;
			} else{
				resCancle = mIsMove ? R.string.toast_move_stop : R.string.toast_copy_stop;
			}
			
			// failed resource
			if(mFailedResId != 0){
				resFailed = mFailedResId;
			}else{
				resFailed = mIsMove ? R.string.toast_move_failed : R.string.toast_copy_failed;
			}
			
			// Show toast
			if(mCopyHelper.isStop())
				Toast.makeText(mContext,resCancle,Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(mContext, totalNum>failedNum?resSuc:resFailed,Toast.LENGTH_SHORT).show();
			
			// Set before dismiss so the dismiss listener reports this run's count.
			mCopySucCount = totalNum-failedNum;
			mDialog.setProgress(100);
			mDialog.dismiss();
			// Cleared so onProgressUpdate no longer updates the closed dialog.
			mDialog = null;
		}

		@Override
		public void onCopySingleFileFinish(BaseFile srcBaseFile,
				TFile desTFile, boolean sucess) {
			// Without a listener, the result is neither reported nor recorded in mCopyedFilePaths.
			if(listener != null){
				if(sucess)
					mCopyedFilePaths.add(desTFile.getPath());
				listener.onSingleCopyFinish(srcBaseFile, desTFile, sucess);
			}
			
		}
		
	}
    
    /**
     * Callbacks for callers: one per finished file, and one with the success count when the dialog
     * is dismissed.
     */
    public interface OnPasterListener{
    	
    	void onSingleCopyFinish(BaseFile srcBaseFile, TFile desTFile, boolean sucess);
    	void onFinish(int sucCount);
    	
    }
}
