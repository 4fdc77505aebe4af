/*
 * Shows the hidden entries of one file type, read from HideFileManager on a background task, and
 * lets the user restore one entry or every entry. onCreate reads the type from the launch intent,
 * builds the list and the thumbnail loader, then starts the load. The task fills mHideListItems,
 * and onPostExecute binds that list to the adapter and puts the item count in the action bar
 * title. Every restore sets isRefresh, which goes back to the caller as the "is_refresh" extra
 * when the screen is closed with back or home.
 */
package com.galrevik.filemanager.ui.hidelist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.adapter.ListViewCustomAdapter;
import com.galrevik.filemanager.entities.listviewitem.HideListViewItem;
import com.galrevik.filemanager.entities.listviewitem.ListViewCustomItem;
import com.galrevik.filemanager.imageloader.ImageLoaderFactory;
import com.galrevik.filemanager.imageloader.ImageResizer;
import com.galrevik.filemanager.sql.HideFileManager;
import com.galrevik.filemanager.sql.HideFileManager.HideData;
import com.galrevik.filemanager.ui.activities.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class HideListActivity extends BaseActivity implements View.OnClickListener{
	protected static final String TAG = HideListActivity.class.getSimpleName();

    /**
     * Intent extra holding the file type; initFileType falls back to -1 when it is absent, and
     * that value is passed unchanged to HideFileManager.
     */
    public static final String KEY_TYPE = "KEY_TYPE";
    public static final String ACTION_INTENT_REFRESH = "com.galrevik.filemanager.hidelist.broadcast.refresh";

    public  Handler mHandler = new Handler();

    private ImageResizer mImageResizer;
    
	private ListView mListView;
	/**
	 * Written on the background thread in doInBackground and read on the UI thread in
	 * onPostExecute.
	 */
	private List<ListViewCustomItem> mHideListItems;
    private List<HideData> mHideList;
    private ListViewCustomAdapter mAdapter;

    private Context mContext;
    private String mTitle;
    private int mFileType;
    private long mFoldersId;
    /**
     * Set when any entry is restored or a child screen reports a change, and never reset to false,
     * so one change is enough to make the caller refresh.
     */
    private boolean isRefresh = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {      
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_hidelist);

        initFileType();
        // mAdapter is still null here because initView runs next, so the title is shown without a
        // count.
        updateActionBar(0);
        initView();
        // onResume, onPause and onDestroy all dereference mImageResizer, so it has to be set here
        // in onCreate, before the load hands it to the list items.
        if (mImageResizer == null) {
			mImageResizer = ImageLoaderFactory.getInstance()
					.getPictureThumbsLoader(this, ImageLoaderFactory.PICTURE_THUMBS, 0);
			Log.v(TAG, "mImageResizer init");
		}
        asyncLoadData();
    }

    private void initFileType() {
        mFileType = getIntent().getIntExtra(KEY_TYPE, -1);
    }

    private void initView() {
        Button removeAllBtn = (Button)findViewById(R.id.remove_all_btn);
        removeAllBtn.setOnClickListener(this);
        mAdapter = new ListViewCustomAdapter();
        mListView = (ListView) findViewById(R.id.listview_hide_list);
        mListView.setAdapter(mAdapter);
        
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The cast holds because asyncLoadData only adds MyHideListViewItem objects to the
				// adapter.
				HideListViewItem listViewItem = (HideListViewItem) parent.getItemAtPosition(position);
				listViewItem.onClick(view);
			}
		});
    }

	@Override
	public void onDestroy() {
		mImageResizer.closeCache();
		super.onDestroy();
	}

    private void removeHideList() {
        List<ListViewCustomItem> hideList = mAdapter.getData();
        // An empty list does nothing, so no storage call is made and no toast is shown.
        if (hideList.size() > 0) {
        	isRefresh = true;
            // Storage is cleared before the adapter, and onSelectAll(false) then runs over an
            // empty adapter, which only refreshes the title to a count of 0.
            HideFileManager.removeAll(mContext, mFileType);
            mAdapter.clear();
            mAdapter.notifyDataSetChanged();
            onSelectAll(false);
            // The path slot of the success message is filled with an empty string because no
            // single file applies.
            showToast(String.format(mContext.getResources()
                    .getString(R.string.hide_file_restore_success), ""));
        }
    }
    
    /**
     * Sets the selected flag on every item, then passes the counts to updateBarState; on an empty
     * adapter the loop does not run.
     */
    private void onSelectAll(boolean isAllChecked) {
    	int totalNum = mAdapter.getCount();
    	HideListViewItem item = null;

    	for (int i = 0; i < totalNum; i++) {
    		item = (HideListViewItem) mAdapter.getItem(i);
    		item.setSelected(isAllChecked);
    	}
    	mAdapter.notifyDataSetChanged();
    	int selectedNum = mAdapter.getSelectedNum();

        updateBarState(selectedNum, totalNum);
    }
    
    public void updateBarState(int selectedNum, int totalNum) {
        // selectedNum is not used; only the total reaches the title.
        updateActionBar(totalNum);
    }

    private void updateActionBar(int totalNum) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(R.drawable.home_button_setting);
        mTitle = mContext.getResources().getString(R.string.title_hide_list_activity);
        if (mAdapter != null) {
            // Example: with 3 items the title reads "<title> (3)".
            actionBar.setTitle(mTitle + " (" + totalNum + ")");
        } else {
            actionBar.setTitle(mTitle);
        }
    }

    private void asyncLoadData() {
    	// Defaults to 0 when the extra is absent; it is narrowed to int for each item below.
    	mFoldersId = getIntent().getLongExtra("folders_id", 0);
        new AsyncTask<Object, Void, Object>() {
            protected Object doInBackground(Object... params) {
                // Checked before the query and again for each item, so the load stops as soon as
                // the activity can no longer handle events.
                if (!canHandleEvent()) {
        			return null;
        		}
                mHideList = HideFileManager.getHideList(mContext, mFileType);
                mHideListItems = new ArrayList<ListViewCustomItem>();
                // A null hide list still returns the new empty list, so the adapter ends up empty
                // rather than unset.
                if (mHideList != null) {
                    for (int i = 0; i < mHideList.size(); i++) {
                        if (!canHandleEvent()) {
                			return null;
                		}
                        MyHideListViewItem hideListViewItem = new MyHideListViewItem(HideListActivity.this, mHideList.get(i), (int)mFoldersId);
                        // Every item shares the activity's one ImageResizer, created in onCreate.
                        hideListViewItem.setImageResizer(mImageResizer);
                        mHideListItems.add(hideListViewItem);
                    }
                    return mHideListItems;
                }
                return mHideListItems;
            }

            @Override
			protected void onPreExecute() {
				onLoadListViewDataStart();
			}

			@Override
            protected void onPostExecute(Object result) {
                // Nothing is bound if the activity can no longer handle events by the time the
                // task finishes.
                if (!canHandleEvent()) {
        			return;
        		}

                onLoadListViewDataFinish();
        		// This binds the mHideListItems field, not the result argument.
        		mAdapter.setData(mHideListItems);
                mAdapter.notifyDataSetChanged();
                // The title is refreshed after binding so the count matches what the list shows.
                updateActionBar(mAdapter.getCount());
            }
        }
        .execute();
    }
	
    /**
     * Item whose delete action restores its entry and updates this activity's list, title and
     * isRefresh.
     */
    class MyHideListViewItem extends HideListViewItem{
		public MyHideListViewItem(Context context, HideData hideData, int resourceLocation) {
			super(context, hideData, resourceLocation);
		}

		@Override
		protected void onDelete(HideData data) {
			// Removed from storage by id first, then from the adapter, and the title is updated
			// with the new count.
			HideFileManager.removeHideFile(mContext, data.id, mFileType);
            mAdapter.remove(this);
            isRefresh = true;
            mAdapter.notifyDataSetChanged();
            updateActionBar(mAdapter.getCount());
            showToast(String.format(mContext.getResources().getString(R.string.hide_file_restore_success), data.path));
		}
    }
	
    /**
     * Sends a broadcast carrying ACTION_INTENT_REFRESH.
     */
    public void refreshBroadCast(){ 
        Intent intent = new Intent(); 
        intent.setAction(ACTION_INTENT_REFRESH); 
        sendBroadcast(intent);
    }
    
    @Override 
    public void onResume() { 
        super.onResume(); 
        // Lets image work run again after onPause stopped it.
        mImageResizer.setExitTasksEarly(false);
    } 
	
	@Override
	public void onPause() {
		super.onPause();
        // Hides the progress bar, so it does not stay visible after the load is interrupted.
        onLoadListViewDataFinish();
		// Stops pending image work early and flushes the cache while the screen is not visible.
		mImageResizer.setExitTasksEarly(true);
        mImageResizer.flushCache();
	}


	// do refresh
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result for request 3 that carries is_refresh reloads the whole list.
		if (requestCode == 3) {
			if (data != null) {
	    		// A child without the flag keeps an earlier refresh for the caller.
	    		if (data.getBooleanExtra("is_refresh", false)) {
	    			isRefresh = true;
	    			Log.v(TAG, "onActivityResult");
	    			asyncLoadData();
	    		}
	    	}
		}else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        final int id = item.getItemId();
        switch (id) {
        case android.R.id.home:
            // RESULT_CANCELED is sent even after changes; the caller has to read the is_refresh
            // extra added to the launch intent.
            setResult(Activity.RESULT_CANCELED, getIntent().putExtra("is_refresh", isRefresh));
            finish();
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }
    @Override
	public void onBackPressed() {
		// The result is set before finishing, because a result set after finish() is not
		// delivered.
		setResult(Activity.RESULT_CANCELED, getIntent().putExtra("is_refresh", isRefresh));
		finish();
		super.onBackPressed();
	}
    
    public void onLoadListViewDataStart(){
    	((ProgressBar)findViewById(R.id.progress_bar)).setVisibility(View.VISIBLE);
    }
    
    public void onLoadListViewDataFinish(){
    	((ProgressBar)findViewById(R.id.progress_bar)).setVisibility(View.GONE);
    }

	public void updateSelectAllBtn() {
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.remove_all_btn:
				removeHideList();
				break;
		}
	}
}
