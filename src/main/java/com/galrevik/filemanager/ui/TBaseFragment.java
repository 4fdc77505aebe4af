/*
 * Subclasses override isDataEmpty and asyncLoadData, and onStart calls them to decide whether to
 * reload. Background work is done in TAsyncTask subclasses, which register with mTaskManager when
 * constructed and leave it when they finish. onStop cancels whatever is still registered and marks
 * the fragment paused, so canHandleEvent stays false until the next onStart.
 */
package com.galrevik.filemanager.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.galrevik.filemanager.common.AsyncTaskManager;

/**
 * Base of the screens' fragments, the fragment side of BaseActivity: it loads the data when the
 * fragment starts with nothing to show or with data marked changed, tracks the fragment's async
 * tasks and cancels them when the fragment stops, and manages a single reusable toast and the
 * daisy progress bar.
 */
public class TBaseFragment extends Fragment {

	private static final String TAG = "TBaseFragment";
	private Toast mToast = null;
	private TDaisyProgressBar mDaisyBar;
	private AsyncTaskManager mTaskManager = new AsyncTaskManager();
	/**
	 * Both flags are volatile, so a read on any thread sees the latest write.
	 */
	private volatile boolean mIsPause = false;
	private volatile boolean mIsDataChanged = false;

	@Override
	public void onStart() {
		Log.d(TAG, "onStart");
		super.onStart();
		mIsPause = false;

		// An empty screen always reloads. Otherwise it reloads only once per setDataChanged(true),
		// because the flag is cleared before the load starts.
		if (isDataEmpty()) {
			asyncLoadData(true);
		} else if (isDataChanged()) {
			setDataChanged(false);
			asyncLoadData(true);
		}
	}

	@Override
	public void onStop() {
		Log.d(TAG, "onStop");
		// This is set before the tasks are cancelled so that code checking canHandleEvent()
		// already sees the paused state.
		mIsPause = true;
		if (mToast != null) {
			mToast.cancel();
			// Cleared so that the next showToast builds a fresh toast instead of reusing a
			// cancelled one.
			mToast = null;
		}
		mTaskManager.cancelAllTask();
		super.onStop();
	}

	/**
	 * Called by the host activity when Back is pressed while this fragment is shown.
	 * @return true if the fragment handled it; false, as here, lets the activity go back
	 */
	public boolean onBackPressed() {
		return false;
	}

	/**
	 * A single Toast is reused, so quick repeated calls replace the text instead of queuing
	 * several toasts. Nothing is shown while the fragment is not attached.
	 */
	public void showToast(String msg) {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		if (mToast == null) {
			mToast = Toast.makeText(activity.getBaseContext(), msg, Toast.LENGTH_SHORT);
		} else {
			mToast.setText(msg);
		}
		mToast.show();
	}

	public void showToast(int resId) {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		if (mToast == null) {
			mToast = Toast.makeText(activity.getBaseContext(), resId, Toast.LENGTH_SHORT);
		} else {
			mToast.setText(resId);
		}
		mToast.show();
	}

	/**
	 * Any bar already showing is dismissed first, so at most one is ever shown. A bar is shown
	 * only while the fragment is attached to its activity.
	 */
	protected void showDaisyBar(boolean show) {
		if (mDaisyBar != null) {
			mDaisyBar.dismiss();
			mDaisyBar = null;
		}
		if (show) {
			Activity activity = getActivity();
			if (activity != null) {
				// show daisy-progress-bar
				mDaisyBar = new TDaisyProgressBar(activity);
				mDaisyBar.show();
			}
		}
	}

	/**
	 * This is false from onStop until the next onStart, and while the fragment is not added to
	 * an activity.
	 */
	protected final boolean canHandleEvent() {
		return !mIsPause && isAdded();
	}

	protected final boolean isDataChanged() {
		return mIsDataChanged;
	}

	protected final void setDataChanged(boolean isChanged) {
		this.mIsDataChanged = isChanged;
	}

	/**
	 * Both defaults do nothing, so a subclass that overrides neither loads nothing in onStart.
	 */
	protected boolean isDataEmpty() {return false;}
	protected void asyncLoadData(boolean isUseCache) {}

	/* Tasks created through TAsyncTask are tracked by the fragment and cancelled in onStop. */
	public abstract class TAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

		/** let TBaseFragment hold all task currently. */
		public TAsyncTask() {
			// This is a non-static inner class, so every task is registered with its owning
			// fragment when it is constructed.
			mTaskManager.addTask(this);
		}

		/** remove the finished task from TBaseFragment */
		@Override
		protected void onPostExecute(Result result) {
			// AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, so only
			// tasks that complete normally are removed here.
			mTaskManager.deleteTask(this);
			super.onPostExecute(result);
		}
	}
}
