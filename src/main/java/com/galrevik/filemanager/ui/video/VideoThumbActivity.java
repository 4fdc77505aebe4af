/*
 * Shows the videos of one folder. It receives the folder as FolderData under KEY_DOCUMENT_DATA and
 * hosts a VideoThumbFragment, which it wires with a data loader, a change listener and a thumbnail
 * loader. The activity keeps the title count in step with the fragment and runs the select action
 * mode on the fragment's behalf, ending it when the selection count drops to zero. When a child
 * screen reports changed files, the fragment is flagged for reload and the same result goes back
 * to the caller as RESULT_OK.
 */
package com.galrevik.filemanager.ui.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.view.ActionMode;
import android.view.MenuItem;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.datacenter.video.VideoFolders;
import com.galrevik.filemanager.entities.Video;
import com.galrevik.filemanager.imageloader.ImageLoaderFactory;
import com.galrevik.filemanager.imageloader.ImageResizer;
import com.galrevik.filemanager.infoc.TInfoc;
import com.galrevik.filemanager.listener.OnFragmentChangeListener;
import com.galrevik.filemanager.model.VideoModel;
import com.galrevik.filemanager.ui.TSelectActionModeCallback;
import com.galrevik.filemanager.ui.activities.BaseActivity;
import com.galrevik.filemanager.utils.StringUtils;

import java.util.List;
import java.util.Map;

public class VideoThumbActivity extends BaseActivity 
{
	private static final String TAG = VideoThumbActivity.class.getSimpleName();
	
    public static final String KEY_DOCUMENT_DATA = "KEY_DOCUMENT_DATA";
    
    /**
     * Kept so that selectFragment can tell a restore from a fresh start.
     */
    private Bundle savedInstanceState;
    private VideoThumbFragment mFragment;
    private ImageResizer mImageResizer;
    private Context mContext;
    private ActionMode mMode;
    private VideoFolders.FolderData mFolder;
    private TSelectActionModeCallback mModeCallback;
    
    // 是否过滤隐藏文件
	private boolean mIsFilterHideFile = true;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        this.savedInstanceState = savedInstanceState;
        setContentView(R.layout.fragment_base_activity);
        mContext = getBaseContext();
        
        // This loader is shared with the fragment and closed in onDestroy.
        mImageResizer = ImageLoaderFactory.getInstance().getPictureThumbsLoader(this, ImageLoaderFactory.PICTURE_THUMBS);
        
        // The caller must supply FolderData under this key, as VideoFolderFragment does; the title
        // and the data loader both depend on it.
        mFolder = (VideoFolders.FolderData) getIntent().getExtras().get(KEY_DOCUMENT_DATA);
        
        initFragment();
        initActionBar();
        // Running this after initFragment still works, because the loader reads mIsFilterHideFile
        // only when it is called.
        initParam();
    }
    
    private void initActionBar() 
    {
		// A folder named "Clips" with 12 items is titled "Clips(12)"; later counts come from
		// updateActionBarCount.
		setTitle(mFolder.mFolderName + "("+mFolder.mItemsCount+")");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
    
    /**
	 * 初始数据参数
	 */
	private void initParam() {
		//:过滤隐藏文件
		if (getIntent() != null) {
			// Hidden files are filtered unless the caller passes filter_hiden as false.
			mIsFilterHideFile = getIntent().getBooleanExtra("filter_hiden", true);
		}
	}
	
    
    @Override
    public void onBackPressed() 
    {
    	finish();
    	// The reverse of the slide-in used when this screen was opened from the folder list.
    	overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Starts as true, so the home and refresh items both count as handled.
		boolean ret = true;
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
		else
		{
			if (item.getTitle().equals(StringUtils.getStr(mContext, R.string.refresh))) 
	    	{
				// Reloads at once and skips the cache, then logs the manual refresh.
				mFragment.notifyDataRefresh(false, true);
				
				TInfoc.onEvent("video_manul_refresh");
			} 
	    	else 
	    	{
				ret = super.onOptionsItemSelected(item);
			}
		}

		return ret;
	}
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{	
		// Only request code 1 with a non-null intent is handled here; everything else goes to the
		// base class.
		if (requestCode == 1 && data != null) 
		{
			boolean isFileChanged = data.getBooleanExtra("file_changed", false);
			if (isFileChanged) 
			{
				// Flags the fragment for a later reload instead of loading now.
				mFragment.notifyDataRefresh(false, false);
				
				// Forwarding the intent keeps file_changed set, so VideoFolderFragment's request 2
				// handler also reloads its folders.
				setResult(Activity.RESULT_OK, data);
			}
		} 
		else 
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
    
    private void initFragment() 
    {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        
        VideoThumbFragment fragment = selectFragment();
        transaction.replace(R.id.fragment_container, fragment);
        transaction.commit();
	}
    
    private VideoThumbFragment selectFragment() 
    {
        // After a restore the fragment manager has already recreated the fragment, so it is
        // reused. The loader, listener and image loader are set again below in both branches
        // because the recreated instance no longer holds them.
        if (savedInstanceState != null) {
            // Restore saved fragment instance
        	mFragment = (VideoThumbFragment) getSupportFragmentManager().findFragmentById(
                    R.id.fragment_container);
        } else {
        	mFragment = new VideoThumbFragment();
            if (getIntent() != null) {
            	// The fragment receives the same extras, including the folder data and the filter
            	// flag.
            	mFragment.setArguments(getIntent().getExtras());
            }
        }
        
        mFragment.setDataLoader(new VideoThumbFragment.DataLoader() {

			@Override
			public Map<String, List<Video>> getData(int offset, int count, boolean noUseCache) 
			{
				// A new VideoModel is created on each call, with the folder and filter flag read
				// at call time.
				VideoModel model = new VideoModel(mContext);
				return model.getVideoList(mFolder, offset, count, mIsFilterHideFile);
			}});
        
        mFragment.setOnFragmentChangeListener(new OnFragmentChangeListener() 
        {
			@Override
			public void updateActionBarNum(int fileNum) 
			{
				updateActionBarCount(fileNum);
			}

			@Override
			public void setTopBarSelectedNum(int selectNum) 
			{
				VideoThumbActivity.this.setTopBarSelectedNum(selectNum);
			}

			@Override
			public void onSelectAll(boolean isAll) {
				if (mModeCallback != null)
				{
					mModeCallback.setSelectAll(isAll);
				}
			}
		});
        
        mFragment.setImageLoader(mImageResizer);
        
        return mFragment;
    }
    
	/**
	 * Works like the fragment-level version: a count of 0 ends the mode, and any other count
	 * starts it once and updates its title.
	 */
	private void setTopBarSelectedNum(int selectedNum)
	{
		if (selectedNum == 0)
		{
			if (mMode != null)
			{
				mMode.finish();
			}
		}
		else 
		{
			if (mMode == null)
			{
				mModeCallback = new TSelectActionModeCallback(getBaseContext(), getMenuInflater()){

					@Override
					protected void onSelectAll(boolean selected) 
					{
						// The fragment selects or deselects all of its items before the callback's
						// own handling runs.
						mFragment.onSelectAllClick(selected);
						
						super.onSelectAll(selected);
					}
					@Override
					protected void onDone() 
					{
						// Both are cleared before the fragment is told, so any later selection
						// opens a new mode.
						mMode = null;
						mModeCallback = null;
						
						mFragment.onDoneClick();
						
						super.onDone();
					}
					
				};
				mMode = startSupportActionMode(mModeCallback);
			}
			
			String title = String.format(getString(R.string.actionbar_selected_num), selectedNum);
			mMode.setTitle(title);
		}
	}

    private void updateActionBarCount(int count) 
    {
		// Unlike the initial title, this format puts a space before the count, for example "Clips
		// (11)".
		setTitle(mFolder.mFolderName + " ("+count+")");
	}
    
	@Override
	protected void onDestroy() 
	{
		// 页面销毁时关闭缓存
        mImageResizer.closeCache();
        mImageResizer = null;
		
		super.onDestroy();
	}
}
