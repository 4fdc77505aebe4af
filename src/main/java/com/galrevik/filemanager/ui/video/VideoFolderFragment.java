/*
 * Shows the video folders as a list. Each load runs on a background task that takes folder data
 * from a DataLoader set by the host and skips folders that HideFileManager reports as hidden under
 * type 2. Each remaining folder becomes a row with its cover video. The host must call
 * setDataLoader and setImageLoader before the fragment loads or resumes, because asyncLoadData,
 * onResume and onPause use them directly. Long-click or select toggles rows and opens an action
 * mode whose hide action records the selected paths and removes those rows. Results from the
 * folder screen (request 2) and the hidden-list screen (request 5) flag the data as changed so it
 * reloads later.
 */
package com.galrevik.filemanager.ui.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.adapter.ListViewCustomAdapter;
import com.galrevik.filemanager.datacenter.video.VideoFolders;
import com.galrevik.filemanager.entities.Video;
import com.galrevik.filemanager.entities.listviewitem.ListViewCustomItem;
import com.galrevik.filemanager.imageloader.ImageResizer;
import com.galrevik.filemanager.listener.OnFragmentChangeListener;
import com.galrevik.filemanager.sql.HideFileManager;
import com.galrevik.filemanager.ui.IFragmentDataRefresh;
import com.galrevik.filemanager.ui.TBaseFragment;
import com.galrevik.filemanager.ui.ViewHub;
import com.galrevik.filemanager.ui.hiden.TCommonHidenActivity;
import com.galrevik.filemanager.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 视频目录列表
 */
public class VideoFolderFragment extends TBaseFragment implements IFragmentDataRefresh{
	
    private Context mContext;
    private ListViewCustomAdapter mAdapter;
    private OnFragmentChangeListener mOnFragmentChangeListener;
    private View mContentView;
    private ListView mListView;
    /**
     * Read on the background thread inside doInBackground, not on the UI thread.
     */
    private DataLoader dataLoader;
    /**
     * Non-null only while the selection action mode is showing; onDestroyActionMode sets it back
     * to null.
     */
    private ActionMode mMode;
    /**
     * The same loader instance is handed to every row for cover thumbnails, and it is paused and
     * flushed with this fragment's lifecycle.
     */
    private ImageResizer mImageResizer;
    private VideoActivity aty;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        mContentView = inflater.inflate(R.layout.video_folder_frg,
                container, false);
        mContext = getActivity();
        // The cast requires the host to be a VideoActivity, since the action mode is started
        // through it.
        aty = (VideoActivity)getActivity();
        initCache();
        initListView();
        // Without this, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);
        
        return mContentView;    
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
    {
    	// The refresh item is not handled here and falls through to super.onOptionsItemSelected.
    	ViewHub.addOverflowItems(menu, R.string.refresh, R.string.menu_hide_list);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	boolean ret = false;
    	// Items are matched by their localized title rather than by id, so this check and the item
    	// added in onCreateOptionsMenu must use the same string resource.
    	if (item.getTitle().equals(StringUtils.getStr(mContext, R.string.menu_hide_list))) 
    	{
			//:隐藏目录
			Intent intent = new Intent(getActivity(), TCommonHidenActivity.class);
			// Type 2 is the same category value passed to HideFileManager in hideSelectedFolders
			// and asyncLoadData.
			intent.putExtra("type", 2);
			// Request 5 is handled in onActivityResult, where RESULT_OK flags a reload so unhidden
			// folders reappear.
			startActivityForResult(intent, 5);
			ret = true; 
		} 
    	else 
    	{
			ret = super.onOptionsItemSelected(item);
		}	
    	
    	return ret;
    }
    
    /**
     * A count of 0 ends the action mode, whose destroy callback clears the selection. Any other
     * count starts the mode once and then only retitles it; for example, 3 selected rows gives the
     * actionbar_selected_num text formatted with 3.
     */
    private void setTopBarSelectedNum(int num) 
    {
		if (num == 0) 
		{
			if (mMode != null) 
			{
				// finish() leads to onDestroyActionMode, which resets mMode to null.
				mMode.finish();
			}       
		} 
		else 
		{
			// 显示actionbar选中item的数量
			if (mMode == null) 
			{
				ActionMode.Callback mode = new ActionModeCallBack();
				mMode = aty.startSupportActionMode(mode);
			}
			String title = String.format(getString(R.string.actionbar_selected_num), num);
			mMode.setTitle(title);
		}
	}
    
    /**
     * Collects the folder paths of the selected rows, stores them as hidden, and then drops those
     * rows from the adapter.
     */
    private void hideSelectedFolders()
	{
		List<ListViewCustomItem> folders = mAdapter.getSelectedItems();
		
		List<String> paths = new ArrayList<String>();
		for(ListViewCustomItem item : folders)
		{	
			// The cast holds because asyncLoadData adds only MyVideoFolderListViewItem rows.
			VideoFolderListViewItem data = ((VideoFolderListViewItem)item);
			VideoFolders.FolderData folder = data.getData();
			
			paths.add(folder.mFolderPath);
		}
		
		// The paths are stored before the rows are removed, so the next load still skips these
		// folders.
		HideFileManager.addHideFileListByPath(mContext, paths, 2);
		
		mAdapter.deleteSelectedItems();
		mAdapter.notifyDataSetChanged();
		// Reports the reduced row count to the host so its title count matches the list.
		updateActionBar();
	}
    
    private void initCache()
    {
    }
    
    public void setImageLoader(ImageResizer imageLoader) 
    {
		this.mImageResizer = imageLoader;
	}

    @Override
    public void onResume()
    {
        super.onResume();
        // Lets thumbnail loading run again after onPause stopped it.
        mImageResizer.setExitTasksEarly(false);
    }
    
    @Override
    public void onPause() 
    {
    	super.onPause();
    	// Stops pending thumbnail work and writes the cache out while the screen is not visible.
    	mImageResizer.setExitTasksEarly(true);
    	mImageResizer.flushCache();
    }
    
    
    @Override
    public void onStart()
    {
    	super.onStart();
    }
    
    @Override
    public void onStop() 
    {
    	// Hides the progress indicator in case a load was still running when the fragment stopped.
    	showDaisyBar(false);
		super.onStop();
	}

	@Override
    public void onDestroy()
    {
        // Empties the adapter and detaches it from the ListView so the list no longer holds the
        // rows.
        mAdapter.clear();
        mAdapter = null;
        mListView.setAdapter(null);
        super.onDestroy();
    }
    
    // 数据加载器由外部Activity指定
    public void setDataLoader(DataLoader dataLoader){
        this.dataLoader = dataLoader;
    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) {
		// Request 2 comes from tapping a folder (MyVideoFolderListViewItem.onClick); a reload is
		// flagged only when the result carries file_changed set to true.
		case 2:
		{
			if (checkNeedReloadData(data)) {
				setDataChanged(true);
			}
			
	    	break;
		}
		
		case 5:
		{
			if (resultCode == Activity.RESULT_OK) {
				setDataChanged(true);
			}
			
			break;
		}
		
			default:
			{
				super.onActivityResult(requestCode, resultCode, data);
				break;	
			}
		}

	}
    
    /**
     * Returns false for a null intent, for example when the thumbnail screen closed without
     * setting a result.
     */
    private boolean checkNeedReloadData(Intent data) 
    {
		boolean result = false;
		if (data != null) 
		{
			boolean isFileChanged = data.getBooleanExtra("file_changed", false);
			if (isFileChanged) 
			{
				result = true;
			}
		}

		return result;
	}

    @Override
    protected boolean isDataEmpty() {
        return mAdapter.isEmpty();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void asyncLoadData(boolean isUseCache)
    {
        // The task shows the progress bar, builds rows off the UI thread and then fills the
        // adapter. A null result means the task was cancelled and clears the adapter instead.
        new TAsyncTask<Void, Void, List<ListViewCustomItem>>() 
        {
        	@Override
            protected void onPreExecute() {
                super.onPreExecute();
                showDaisyBar(true);
            }
            
            @Override
            protected List<ListViewCustomItem> doInBackground(Void... params) 
            {
                List<ListViewCustomItem> list = null;
                
                if (!isCancelled()) 
                {
                    list = new ArrayList<ListViewCustomItem>();
        			// If the loader returns null, the list stays empty rather than null, so
        			// onPostExecute calls setData with no rows and the empty view appears.
        			List<VideoFolders.FolderData> data =dataLoader.getData();
        			if (data != null) {
                	    if(!isCancelled())
                	    {
                	    	HideFileManager mgr = new HideFileManager();
                	        for (VideoFolders.FolderData folderData : data) {
                	            if(isCancelled())
                	            {
                	            	// Cancellation in the middle of the loop discards the partial
                	            	// list, so the adapter is cleared rather than half filled.
                	            	list = null;
                	            	break;
                	            }
                	            	
                	            // Each folder is checked against the hidden list; for example, if
                	            // 5 folders come back and 2 are hidden, 3 rows are built.
                	            if(mgr.isHide(mContext, folderData.mFolderPath, 2))
                				{
                					continue;
                				}
                	            	
                	            VideoFolders dao = new VideoFolders(mContext);
                				// Each folder gets its own cover-video lookup by its id, one query
                				// per row.
                				Video video = dao.getFolderCoverVideo(folderData.mId);
                					
                	            ListViewCustomItem listviewitem = new MyVideoFolderListViewItem(mContext, folderData, video);
                	            list.add(listviewitem);
                	        }
                	    }
                	    else
                	    {
                	    	list = null;
                	    }
                    }
                }

                return list;
            }

            @Override
            protected void onPostExecute(List<ListViewCustomItem> result) 
            {
                super.onPostExecute(result);
                // UI updates happen only when canHandleEvent() returns true.
                if (canHandleEvent()) 
                {
                	if (result == null) 
                	{
                		mAdapter.clear();
                	} 
                	else 
                	{
                		 mAdapter.setData(result);
                	}
                	
                	mAdapter.notifyDataSetChanged();
                    updateActionBar();
                    showDaisyBar(false);
                    
                    // The empty-view text is set after every load, so an empty result shows the
                    // video-folder empty tip.
                    ViewHub.setEmptyView(mContext, mListView, R.string.empty_tip_video_folder);
                }
            }
        }.execute();
    }
    
    /**
     * Reports the adapter's row count to the listener; nothing happens if no listener was set.
     */
    protected void updateActionBar() 
    {
		if (mOnFragmentChangeListener != null) 
		{
			mOnFragmentChangeListener.updateActionBarNum(mAdapter.getCount());
		}
	}

    /**
     * 初始化listview
     */
    private void initListView()
    {
        mListView = (ListView) mContentView.findViewById(R.id.listview);
        mAdapter = new ListViewCustomAdapter();
        
        mListView.setAdapter(mAdapter);
    }
    
    public void setOnFragmentChangeListener(OnFragmentChangeListener onFragmentChangeListener) {
        mOnFragmentChangeListener = onFragmentChangeListener;
    }
    
	@Override
	public void notifyDataRefresh(boolean useCache, boolean immediate) {
		// An immediate request reloads now. Otherwise the data is only flagged as changed for a
		// later reload.
		if (immediate) {
			asyncLoadData(useCache);	
		} else {
			setDataChanged(true);
		}
	}

	/**
	 * Connects each row to this fragment. A tap opens the folder's thumbnail screen under request
	 * 2, and long-click or select toggles the row and updates the action mode.
	 */
	class MyVideoFolderListViewItem extends VideoFolderListViewItem
	{

		public MyVideoFolderListViewItem(Context context, VideoFolders.FolderData folder,
				Video video) {
			super(context, folder, mImageResizer, video);
		}
		
		@Override
		public void onClick(View view)
		{
			Intent intent = new Intent(mContext, VideoThumbActivity.class);
			// VideoThumbActivity reads this extra back under KEY_DOCUMENT_DATA as its FolderData.
			intent.putExtra(VideoThumbActivity.KEY_DOCUMENT_DATA, mFolder);
			startActivityForResult(intent, 2);
			
			// Paired with the reverse slide that VideoThumbActivity applies when it closes.
			getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			
			super.onClick(view);
		}
		
		@Override
		public void onLongClick(View view)
		{
			// The row is toggled before counting, so the count passed to setTopBarSelectedNum
			// includes this row.
			super.setSelected(view, !super.isSelected());
			
			setTopBarSelectedNum(mAdapter.getSelectedNum());
			
			super.onLongClick(view);
		}
	
		@Override
		public void onSelected(View view)
		{
			super.setSelected(view, !super.isSelected());
			
			setTopBarSelectedNum(mAdapter.getSelectedNum());
			
			super.onSelected(view);
		}
	}
	
	/**
	 * Offers a single hide action. When the mode closes, every row is deselected and mMode is
	 * cleared, so the next selection starts a new mode.
	 */
	private class ActionModeCallBack implements ActionMode.Callback 
	{
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {

			menu.add(R.string.bt_hide);
			return true;
		}

		public boolean onActionItemClicked(ActionMode mode, MenuItem item) 
		{
			boolean result = false;

			String title = item.getTitle().toString();
			// Like the options menu, the action is identified by comparing its title with the
			// bt_hide string.
			if(title != null && title.equals(StringUtils.getStr(mContext, R.string.bt_hide)))
			{
				hideSelectedFolders();
				// Closing the mode after hiding runs onDestroyActionMode, which deselects anything
				// left in the adapter.
				mode.finish();

				result = true;
			}
			
			return result;
		}

		public void onDestroyActionMode(ActionMode mode) 
		{
			mAdapter.setSelectAll(false);
			mAdapter.notifyDataSetChanged();

			mMode = null;
		}

		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false reports that the menu was not changed on prepare.
			return false;
		}
	}
	
    /**
     * Implementations are called from doInBackground, so getData runs off the UI thread.
     */
    public interface DataLoader {
        public List<VideoFolders.FolderData> getData();
    }
}
