/*
 * Serves as the base for the app's screens, bundling one reused toast, a single progress bar, and
 * a registry of async tasks that are all cancelled in onStop. onCreate applies the saved language.
 * Unless a subclass opts into state restore, onCreate also drops saved state and finishes a screen
 * being recreated. onStart begins an analytics session and calls the subclass hooks isDataEmpty
 * and asyncLoadData to reload when data is missing or has been marked changed. onStop ends the
 * session, cancels the toast and the tasks, and sets the paused flag read by canHandleEvent.
 */
package com.galrevik.filemanager.ui.activities;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.galrevik.filemanager.common.AsyncTaskManager;
import com.galrevik.filemanager.common.SpConfig;
import com.galrevik.filemanager.ui.TDaisyProgressBar;
import com.galrevik.filemanager.utils.StringUtils;

import java.util.Locale;

public class BaseActivity extends ActionBarActivity {

	private static final String TAG = "BaseActivity";
	/**
	 * Reused so a new message replaces the text on screen instead of queueing another toast;
	 * dropped in onStop so the next call builds a fresh one.
	 */
	private Toast toast = null;
	private TDaisyProgressBar daisyBar;
	/**
	 * Every TAsyncTask adds itself here when constructed and removes itself in onPostExecute.
	 */
	private AsyncTaskManager taskManager = new AsyncTaskManager();
	/**
	 * True from onStop until the next onStart; volatile so task threads calling canHandleEvent see
	 * the latest value.
	 */
	private volatile boolean isPause = false;
	private volatile boolean isDataChanged = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A screen that does not restore its state restores none of its fragments either, since it
		// closes below before they could be shown.
		super.onCreate(supportRestoreState() ? savedInstanceState : null);
		
		// Only a recreated screen gets here; a leftover dialog tagged "dialog" is removed before
		// the screen either finishes or carries on.
		if (savedInstanceState != null) {
			removeDialogFragment();
			if (!supportRestoreState()) {
				finish();
				return ;
			}
		}
		
		switchLanguage(StringUtils.getLocale(SpConfig.getLanguage(this)));
	}

	/**
	 * subclass should override this to support restore state. by default, return false.
	 */
	protected boolean supportRestoreState() {
		return false;
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "onStop");
		isPause = true;
		FlurryAgent.onEndSession(this);
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
		taskManager.cancelAllTask();
		super.onStop();
	}

	@Override
	protected void onStart() {
		Log.d(TAG, "onStart");
		super.onStart();
		isPause = false;
		
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		
		// An empty result wins over the changed flag and leaves it set. With empty data and the
		// flag true, one load runs now; the next start, if data is then present, loads again and
		// clears the flag.
		if (isDataEmpty()) {
			asyncLoadData(true);
		} else if (isDataChanged()) {
			setDataChanged(false);
			asyncLoadData(true);
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// overflow menu button of the action bar
			View optionBtn = findViewById(1862270977); 
			// When no view carries this id, the key falls through to the superclass.
			if (optionBtn != null) {
				optionBtn.performClick();
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	public void showToast(String msg) {
		if (toast == null) {
			toast = Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT);
		} else {
			toast.setText(msg);
		}
		toast.show();
	}

	public void showToast(int resId) {
		if (toast == null) {
			toast = Toast.makeText(getBaseContext(), resId, Toast.LENGTH_SHORT);
		} else {
			toast.setText(resId);
		}
		toast.show();
	}

	public void showDialogFragment(DialogFragment dlg) {
        dlg.show(getSupportFragmentManager(), "dialog");
    }
	
	public void showDialogFragment(DialogFragment dlg, String dialogName) {
		removeDialogFragment(dialogName);
		Log.v(TAG, "dialogName:" + dialogName);
        dlg.show(getSupportFragmentManager(), dialogName);
    }
	
	/**
	 * Commits even when no fragment matched; commit() throws once the activity has saved its
	 * state, so this must run before onSaveInstanceState.
	 */
	public void removeDialogFragment(String dialogName) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag(dialogName);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.commit();
	}
	
	private void removeDialogFragment() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.commit();
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
	}
	
	protected final boolean canHandleEvent() {
		return !isPause;
	}
	
    protected final boolean isDataChanged() {
        return isDataChanged;
    }

    protected final void setDataChanged(boolean isChanged) {
        this.isDataChanged = isChanged;
    }

	protected boolean isDataEmpty() {return false;}
	/**
	 * The default hooks do nothing, so a subclass that overrides neither triggers no load from
	 * onStart.
	 */
	protected void asyncLoadData(boolean isUseCache) {}
 
	/* Tasks created through TAsyncTask are tracked by the activity and cancelled in onStop. */
	public abstract class TAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

		/** let BaseActivity hold all task currently. */
		public TAsyncTask(){
			taskManager.addTask(this);
		}
		
		/** remove the finished task from BaseActivity */
		@Override
		protected void onPostExecute(Result result) {
			// AsyncTask calls onCancelled rather than onPostExecute for a cancelled task, so such
			// a task is not removed here.
			taskManager.deleteTask(this);
			super.onPostExecute(result);
		}
	}
	
	public void switchLanguage(Locale locale){
		if(locale!= null){
			Resources resources = getResources();
			Configuration config = resources.getConfiguration();
			DisplayMetrics dm = resources.getDisplayMetrics();
			config.locale = locale;
			resources.updateConfiguration(config, dm);
		}
	}

    protected void showDaisyBar(boolean show) {
        if (show) {
            // A bar already showing is dismissed first, so at most one is held; show(false) with
            // none showing does nothing.
            if (daisyBar != null) {
                daisyBar.dismiss();
                daisyBar = null;
            }
            // show daisy-progress-bar
            daisyBar = new TDaisyProgressBar(this);
            daisyBar.show();
        } else {
            if (daisyBar != null) {
                daisyBar.dismiss();
                daisyBar = null;
            }
        }
    }
}
