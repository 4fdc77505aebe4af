/*
 * Hosts the first-level list of storage roots and swaps it with the two-page directory view inside
 * one container. The "launch" extra, read once in onCreate, decides whether Back and Up leave at
 * once, return to the caller, or reopen the home activity. A chosen root reaches the directory
 * view only after its network login check passes, and Google Drive runs that check on a background
 * task. While the activity is started, a receiver listens for invalid network-storage sessions and
 * drops the user back to a fresh root list. The shared directory cache is cleared when the
 * activity is destroyed.
 */
package com.galrevik.filemanager.ui.directory;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.broadcast.TBroadcastSender;
import com.galrevik.filemanager.cache.CacheManager;
import com.galrevik.filemanager.common.Utils;
import com.galrevik.filemanager.netstorage.dropbox.DropboxManager;
import com.galrevik.filemanager.netstorage.ftp.FtpManager;
import com.galrevik.filemanager.netstorage.gdrive.GDriveManager;
import com.galrevik.filemanager.netstorage.smb.SmbManager;
import com.galrevik.filemanager.ui.TBaseFragment;
import com.galrevik.filemanager.ui.activities.BaseActivity;
import com.galrevik.filemanager.ui.activities.Home2Activity;

/**
 * 一级目录界面（多个盘符）
 */
public class DirectFragmentActivity extends BaseActivity implements
		View.OnClickListener {
	protected static final String TAG = DirectFragmentActivity.class.getSimpleName();
	/**
	 * Request code for the Google Drive account chooser; onActivityResult hands results with this
	 * code to the root list.
	 */
	public static final int ACTIVITY_REQUEST_CHOOST_GDRIVE_ACCOUNT = 1;
	/**
	 * Request code for Google Drive authorization; a RESULT_OK with this code opens the Drive root
	 * in the root list.
	 */
	public static final int ACTIVITY_GDRIVE_REQUEST_AUTH = 2;

	/**
	 * Values of the "launch" intent extra; a missing extra counts as LAUNCH_DEFAULT.
	 */
	public static final int LAUNCH_DEFAULT = 0;
	public static final int LAUNCH_FROM_HOME = 1;
	public static final int LAUNCH_FROM_DESKTOP = 2;
	
	private int launchType = LAUNCH_DEFAULT;
	/**
	 * Fragment last passed to switchFragment; Back, Up, clicks and activity results are routed by
	 * its type.
	 */
	private TBaseFragment mCurrentFragment;
	/**
	 * Created with the activity but registered only between onStart and onStop.
	 */
	private BroadcastReceiver mDropboxSessionReceiver = new NetStoreSessionInvalidReceiver();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_directory);
		initParam();
		initFragment();
	}

	private void initFragment() {
		// A "path" extra means the caller asked for a directory directly; passing null keeps that
		// extra as the directory view's argument instead of rewriting it.
		Bundle bundler = this.getIntent().getExtras();
		String path = null;
		if(bundler!=null){
			path = bundler.getString("path");
		}
		TBaseFragment fm;
		if(path!=null){
			fm = getDirectoryDoubleFragment(null);
		}else{
			fm = getCommonFragment();
		}
		switchFragment(fm);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
        switch (item.getItemId()) {
	        case android.R.id.home:{
	        	// Up from the root list leaves according to the launch type; from the directory
	        	// view it returns to a new root list.
	        	if(mCurrentFragment instanceof TCommonFragment){
	        		backParentActivity();
				}else{
					TBaseFragment fm = getCommonFragment();
					switchFragment(fm);
				}
	        	break;
	        }
	        default:{
	        	ret = super.onOptionsItemSelected(item);
	        	break;
	        }
        }
		return ret;
	}

	@Override
	protected void onDestroy() {
		// The shared directory cache is emptied when this screen goes away.
		CacheManager.getInstance().getDirectorCache().clear();
		super.onDestroy();
	}

	private TBaseFragment getCommonFragment() {
		TCommonFragment fm = new TCommonFragment();
		fm.setOnEnterDirectoryListener(new TCommonFragment.OnItemClickListener() {
			@Override
			public void onLongClick(String pathStr) {
			}
			@Override
			public void onClick(String path) {
				boolean change = true;
				
				// Dropbox opens only if checkSession returns a session; with null the root list
				// stays and no switch happens.
				if(path.startsWith("dropbox://")){
					if(DropboxManager.getInstance().checkSession(DirectFragmentActivity.this, true)==null){
						change = false;
					}
				}else if(path.startsWith("gdrive://")){
					// Google Drive never switches here: change always ends false, and the switch
					// happens only in onPostExecute when checkAuth succeeds. checkApi is given the
					// chooser request code that onActivityResult handles.
					GDriveManager.getInstance().checkApi(DirectFragmentActivity.this, true, true, ACTIVITY_REQUEST_CHOOST_GDRIVE_ACCOUNT);
					if(GDriveManager.getInstance().accountReady()){
						// The progress bar stays up until the auth check finishes; on failure it
						// is hidden and the root list remains.
						showDaisyBar(true);
						new AsyncTask<Void, Void, Boolean>(){
							@Override
                            protected Boolean doInBackground(Void... params) {
	                            boolean localOK = GDriveManager.getInstance().checkAuth(DirectFragmentActivity.this);
	                            if (!localOK) {
	                            	return false;
	                            }
	                            return true;
                            }
							@Override
	                        protected void onPostExecute(Boolean result) {
	                        	super.onPostExecute(result);
	                        	showDaisyBar(false);
	                        	if(result){
									TBaseFragment fm = getDirectoryDoubleFragment(path);
									switchFragment(fm);
								}
	                        }
						}.execute();
					}
					change = false;
				}
				// Every path that is not Google Drive and passes the Dropbox check opens at once.
				if(change){
					TBaseFragment fm = getDirectoryDoubleFragment(path);
					switchFragment(fm);
				}
			}
		});
		
		return fm;
	}

	private TBaseFragment getDirectoryDoubleFragment(String path) {
		DirectoryDoubleFragment ddf = new DirectoryDoubleFragment();
		if(path!=null){
			// The path is written into the activity's own intent, so it also stays as the argument
			// for later calls made with null.
			getIntent().putExtra("path", path);
		}
		ddf.setArguments(this.getIntent().getExtras());
		return ddf;
	}

	private void switchFragment(TBaseFragment fm) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// Slides forward when the directory view replaces a fragment and backward when the root
		// list does; the very first fragment appears without animation.
		if(fm instanceof DirectoryDoubleFragment&&mCurrentFragment!=null){
			transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left); 
		}else if(fm instanceof TCommonFragment&&mCurrentFragment!=null){
			transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
		}
		transaction.replace(R.id.fragment_container, fm);
		transaction.commit();
		// Set right after commit, before the transaction has run, so routing uses the new fragment
		// at once.
		mCurrentFragment = fm;
	}

	private void initParam() {
		launchType = this.getIntent().getIntExtra("launch",LAUNCH_DEFAULT);
	}

	@Override
	public void onBackPressed() {
		// With LAUNCH_DEFAULT, Back finishes the activity even from a subdirectory; other launch
		// types first let the directory view go up a level, then fall back to the root list when
		// it returns false.
		if(launchType==LAUNCH_DEFAULT){
			finish();
		}else{
			if(mCurrentFragment instanceof TCommonFragment){
				backParentActivity();
			}else{
				boolean bRet = mCurrentFragment.onBackPressed();
				if(!bRet){
					TBaseFragment fm = getCommonFragment();
					switchFragment(fm);
				}
			}
		}
	}

	private void backParentActivity() {
		switch (launchType) {
		case LAUNCH_FROM_HOME:
			finish();
			break;
		// From a desktop launch, the home activity is started with NEW_TASK and CLEAR_TOP, so an
		// existing instance is reused with the activities above it cleared, and this screen
		// finishes.
		case LAUNCH_FROM_DESKTOP:{
			Intent it = new Intent(this,Home2Activity.class);
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(it);
			finish();
			break;
		}
		case LAUNCH_DEFAULT:
			finish();
			break;
		// Any other launch value leaves the activity open.
		default:
			break;
		}
	}

	/**
	 * Clicks on views that name the activity as listener go to the shown fragment, which must
	 * implement View.OnClickListener.
	 */
	@Override
	public void onClick(View v) {
		((View.OnClickListener)mCurrentFragment).onClick(v);
	}

	@Override
	protected void onStop() {
		// Undoes the registration made in onStart; the two calls must stay paired, because Android
		// throws when unregistering a receiver it does not know.
		unregisterReceiver(mDropboxSessionReceiver);
		super.onStop();
	}

	
	@Override
    protected void onStart() {
	    super.onStart();
	    // Only the invalid-session action is listened for; its extras tell which storage type and
	    // path failed.
	    IntentFilter actionFilter = new IntentFilter();
	    actionFilter.addAction(TBroadcastSender.ACTION_NETSTORE_SESSION_INVALID);
	    registerReceiver(mDropboxSessionReceiver, actionFilter);
    }
	
	
	@Override
    protected void onActivityResult(int nReqCode, int nResultCode, Intent data) {
	    super.onActivityResult(nReqCode, nResultCode, data);
	    // Account chooser results reach the root list only while it is shown; otherwise they are
	    // dropped.
	    if (mCurrentFragment instanceof TCommonFragment&&ACTIVITY_REQUEST_CHOOST_GDRIVE_ACCOUNT==nReqCode) {
	    	TCommonFragment cpf = (TCommonFragment)mCurrentFragment;
	    	cpf.onParentActivityResult(nReqCode, nResultCode, data);
		}
	    // Successful authorization opens the Drive root through the root list, again only when
	    // that list is the shown fragment.
	    if(ACTIVITY_GDRIVE_REQUEST_AUTH==nReqCode&&Activity.RESULT_OK==nResultCode){
	    	if(mCurrentFragment instanceof TCommonFragment){
	    		TCommonFragment cpf = (TCommonFragment)mCurrentFragment;
		    	cpf.launchPath("gdrive:///");
	    	}
	    }
    }

	private class NetStoreSessionInvalidReceiver extends BroadcastReceiver {

		@Override
        public void onReceive(Context context, Intent intent) {
			int nType = intent.getIntExtra(TBroadcastSender.EXTRA_TYPE, -1);
			Log.d(TAG, "Broadcast received, nType="+nType);
			// Every handled type returns to a new first-level list. SMB and FTP also pass the
			// type and path to setChangeAuthLogin and show an access-failed toast. Other types are
			// ignored.
			switch (nType) {
			case DropboxManager.TYPE:
				// getCommonFragment always creates a TCommonFragment, so these casts hold.
				TCommonFragment dropboxList = (TCommonFragment)getCommonFragment();
				switchFragment(dropboxList);
				break;
			case SmbManager.TYPE:{
				String smbPath = intent.getStringExtra(TBroadcastSender.EXTRA_PATH);
				TCommonFragment smbList = (TCommonFragment)getCommonFragment();
				// Without a path extra no login change is set, but the new list and the toast
				// still appear.
				if(smbPath!=null){
					smbList.setChangeAuthLogin(SmbManager.TYPE, smbPath);
				}
				switchFragment(smbList);
				Utils.showToast(DirectFragmentActivity.this.getBaseContext(),R.string.access_netstorage_failed);
				break;
			}
			case FtpManager.TYPE:
				String ftpPath = intent.getStringExtra(TBroadcastSender.EXTRA_PATH);
				TCommonFragment ftpList = (TCommonFragment)getCommonFragment();
				if(ftpPath!=null){
					ftpList.setChangeAuthLogin(FtpManager.TYPE, ftpPath);
				}
				switchFragment(ftpList);
				Utils.showToast(DirectFragmentActivity.this.getBaseContext(),R.string.access_netstorage_failed);
				break;
			case GDriveManager.TYPE:
				TCommonFragment gdriveList = (TCommonFragment)getCommonFragment();
				switchFragment(gdriveList);
				break;
			default:
				break;
			}
        }
	}

}
