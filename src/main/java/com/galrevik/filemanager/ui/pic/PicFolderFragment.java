/*
 * Shows the picture folders returned by an injected DataLoader as a list, leaving out any folder
 * whose path HideFileManager reports hidden under type 4, and giving each row its cover picture.
 * Loading runs in a TAsyncTask, and the rows are then handed to a ListViewCustomAdapter on the
 * main thread. Long-press or selection opens a support action mode with a hide action: it records
 * the selected paths under the same type 4 and removes those rows in place. Tapping a row opens
 * PicThumbActivity. A result flagged file_changed, or RESULT_OK from the hide-list screen, only
 * marks the data changed through setDataChanged. setDataLoader and setImageLoader must be called
 * before the fragment is shown, because loading and the lifecycle methods use both without checks.
 */
package com.galrevik.filemanager.ui.pic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.adapter.ListViewCustomAdapter;
import com.galrevik.filemanager.datacenter.picture.PictureFolders;
import com.galrevik.filemanager.entities.Pic;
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

public class PicFolderFragment extends TBaseFragment implements IFragmentDataRefresh {
	private final static String TAG = PicFolderFragment.class.getSimpleName();

	private Context mContext;
	private View mContentView;
	private ListView mListView;

	private ListViewCustomAdapter mAdapter;
	private ImageResizer mImageResizer;
	/**
	 * Read from the "picture_pick_mode" argument. In pick mode the hide-list menu item is left
	 * out, and the flag is forwarded to PicThumbActivity when a folder is opened.
	 */
	private boolean mIsPickMode=false;

	private OnFragmentChangeListener mOnFragmentChangeListener ;
	
	/**
	 * getData is called from doInBackground, so it must be set before any load and must work off
	 * the main thread.
	 */
	private DataLoader dataLoader;
	
	public interface DataLoader{
		/**
		 * 获取数据
		 * @return
		 */
		List<PictureFolders.FolderData> getData();
	}
	
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		if (bundle != null) {
			mIsPickMode = bundle.getBoolean("picture_pick_mode",false);
		}
		mContentView = inflater.inflate(R.layout.pic_folder_frg, container, false);

		// The activity's base context is shared by the picture DAO, the hide lookups and every row
		// built in asyncLoadData.
		mContext = getActivity().getBaseContext();
		initCache();
		initListView();
		setHasOptionsMenu(true);
		return mContentView;
	}

	/**
	 * Throws when the host is not an ActionBarActivity. It is only called when a selection starts
	 * the action mode, so a wrong host fails at that point, not at creation.
	 */
	private ActionBarActivity getActionBarActivity() {
		Activity activity = getActivity();
		if (!(activity instanceof ActionBarActivity)) {
			throw new RuntimeException("not actionbar activity");
		}
		return (ActionBarActivity) activity;

	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	if (!mIsPickMode){
    		ViewHub.addOverflowItems(menu, R.string.refresh, R.string.menu_hide_list);
    	}else{
    		ViewHub.addOverflowItems(menu, R.string.refresh);
    	}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
		// The item is matched by comparing its title with the localized string, so the text passed
		// to addOverflowItems must be exactly the same resource.
		if (item.getTitle().equals(StringUtils.getStr(mContext, R.string.menu_hide_list))) {
			Intent intent = new Intent(getActivity(), TCommonHidenActivity.class);
			intent.putExtra("type", 4);
			// Request code 5 is matched in onActivityResult, where only RESULT_OK marks the list
			// for reload.
			startActivityForResult(intent, 5);
			ret = true;
		} else {
			ret = super.onOptionsItemSelected(item);
		}
        return ret;
    }

	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Code 2 comes from a row click. The result code is ignored, and only a true file_changed
		// extra in the returned data counts.
		case 2:
			if (checkNeedReloadData(data)) {
				Log.d(TAG, "reload data");
				// Marks the data stale instead of calling asyncLoadData here.
				setDataChanged(true);
			}
			break;
			case 5:
				if (resultCode == Activity.RESULT_OK) {
					setDataChanged(true);
					Log.d(TAG, "hide is changed");
				}
				break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	private void initCache() {

	}

	@Override public void onResume() {
		super.onResume();
		// mImageResizer must already be set through setImageLoader, or this dereference fails.
		mImageResizer.setExitTasksEarly(false); // 开启线程(如果加载图片)
	}

	@Override public void onPause() {
		super.onPause();
		// Pausing stops queued image work and writes pending bitmaps to disk, so a later resume
		// starts from a flushed cache.
		mImageResizer.setExitTasksEarly(true); // 关闭线程
		mImageResizer.flushCache(); // 将提交到Disk的Bitmap，flush到Disk
	}

	@Override public void onStart() {
		super.onStart();
	}

	@Override public void onStop() {
		// Hides the progress bar in case a load is still running when the fragment stops.
		showProgressBar(false);
		super.onStop();
	}

	@Override public void onDestroy() {
		// After this mAdapter is null, so isDataEmpty and updateActionBar must not run later.
		mAdapter.clear();
		mAdapter = null;
		mListView.setAdapter(null);
		super.onDestroy();
	}

	private boolean checkNeedReloadData(Intent data) {
		// A null intent, for example when the child finished without setResult, counts as no
		// change.
		return data != null && data.getBooleanExtra("file_changed", false);
	}
	

	public void setDataLoader(DataLoader dataLoader){
		this.dataLoader = dataLoader;
	}
	

	public void setImageLoader(ImageResizer imageLoader) {
		mImageResizer = imageLoader;
	}

	@Override protected boolean isDataEmpty() {
		return mAdapter.isEmpty();
	}

	@Override protected void asyncLoadData(boolean isUseCache) {
		
		
		// The DAO is created on the calling thread but used in the background to look up each
		// folder's cover picture.
		final PictureFolders dao = new PictureFolders(mContext);
		
		new TAsyncTask<Void, Void, List<ListViewCustomItem>>() {
			@Override protected void onPreExecute() {
				super.onPreExecute();
				showProgressBar(true);
			}

			@Override protected List<ListViewCustomItem> doInBackground(Void... params) {
				// Each cancellation check returns null, and onPostExecute treats a null result by
				// clearing the adapter.
				if (isCancelled()) {
					return null;
				}

				List<ListViewCustomItem> items = new ArrayList<ListViewCustomItem>();
				List<PictureFolders.FolderData> data = dataLoader.getData();
				// A null list from the loader becomes an empty list, so the adapter is set empty
				// and the empty view shows.
				if (data == null) {
					return items;
				} else {
					if (isCancelled()) {
						return null;
					}

					HideFileManager hideMgr = new HideFileManager();
					
					for(PictureFolders.FolderData folderData : data){
						if (isCancelled()) {
							return null;
						}
						
						// Type 4 is the same value hideSelectedFolders writes. For example, with
						// three folders and one hidden, two rows are built.
						if(!hideMgr.isHide(mContext, folderData.mFolderPath, 4))
						{
							Pic pic = dao.getFolderCoverPic(folderData.mId);
							PicFolderListViewItem item = new MyPicFolderListViewItem(mContext, folderData, pic);
							items.add(item);
						}
					}
					
					return items;
				}
			}

			@Override protected void onPostExecute(List<ListViewCustomItem> result) {
				super.onPostExecute(result);
				// If canHandleEvent() is false, the method returns before touching the adapter,
				// the action bar or the progress bar.
				if (!canHandleEvent()) {
					return;
				}

				if (result == null) {
					mAdapter.clear();
				} else {
					mAdapter.setData(result);
				}
				
				
				// Runs after setData or clear, so the count passed to the listener is the new row
				// count.
				updateActionBar();
				mAdapter.notifyDataSetChanged();
				showProgressBar(false);
				ViewHub.setEmptyView(mContext, mListView, R.string.empty_tip_pic_folder);

			}
		}.execute();
	}

	/**
	 * This is an inner class, so each row reaches the fragment's mImageResizer, mIsPickMode and
	 * mAdapter.
	 */
	class MyPicFolderListViewItem extends PicFolderListViewItem {

		public MyPicFolderListViewItem(Context context, PictureFolders.FolderData folder, Pic pic) {
			super(context, folder, mImageResizer, pic);
		}

		@Override public void onClick(View view) {
			Intent intent = new Intent(mContext, PicThumbActivity.class);
			// PicThumbActivity reads the folder back under this same key. The pick flag is only
			// added when true, because the activity defaults it to false.
			intent.putExtra(PicThumbActivity.KEY_DOCUMENT_DATA, mFolder);
			if (mIsPickMode){
				intent.putExtra("picture_pick_mode", true);
			}
			// Request code 2 is matched in onActivityResult.
			startActivityForResult(intent, 2);
			getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			
			super.onClick(view);
		}

		@Override public void onLongClick(View view) {
			// The long-click and selection paths both toggle this row, then pass the adapter's new
			// selected count to the action mode.
			setSelected(view, !isSelected());
			setTopBarSelectedNum(mAdapter.getSelectedNum());
			super.onLongClick(view);
		}

		@Override public void onSelected(View view) {
			setSelected(view, !isSelected());
			setTopBarSelectedNum(mAdapter.getSelectedNum());
			super.onSelected(view);
		}
	}


	private void initListView() {
		mListView = (ListView) mContentView.findViewById(R.id.listview_pic);
		mAdapter = new ListViewCustomAdapter();

		mListView.setAdapter(mAdapter);
	}

	private ActionMode mMode;

	/**
	 * Zero selected finishes the mode, and onDestroyActionMode then nulls mMode. Any other count
	 * starts the mode once and retitles it. For example, selecting two rows titles it with 2, and
	 * deselecting both finishes it.
	 */
	private void setTopBarSelectedNum(int num) {
		if (num == 0) {
			if (mMode != null) {
				mMode.finish();
			}
		} else {
			if (mMode == null) {
				ActionModeCallBack mode = new ActionModeCallBack();
				mMode = getActionBarActivity().startSupportActionMode(mode);
			}

			String title = String.format(getString(R.string.actionbar_selected_num), num);
			mMode.setTitle(title);
		}
	}

	private class ActionModeCallBack implements ActionMode.Callback {
		@Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework the menu built in onCreateActionMode needs no
			// update.
			return false;
		}

		@Override public void onDestroyActionMode(ActionMode mode) {
			// Ending the mode by any path clears every selection and sets mMode to null, so the
			// next selection starts a fresh mode.
			mAdapter.setSelectAll(false);
			mAdapter.notifyDataSetChanged();
			mMode = null;
		}

		@Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			menu.add(R.string.bt_hide);
			return true;
		}

		@Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			String title = item.getTitle().toString();
			boolean ret = false;

			if (title != null && (title.equals(StringUtils.getStr(mContext,R.string.bt_hide)))) {
				hideSelectedFolders();
				// Finishing after hiding runs onDestroyActionMode, which resets the selection
				// state on the remaining rows.
				mode.finish();
				ret = true;
			}
			return ret;
		}

	}

	private void hideSelectedFolders() {
		List<ListViewCustomItem> folders = mAdapter.getSelectedItems();
		List<String> paths = new ArrayList<String>();
		for (ListViewCustomItem f : folders) {
			// The cast holds because asyncLoadData fills the adapter only with
			// MyPicFolderListViewItem rows.
			PicFolderListViewItem data = (PicFolderListViewItem) f;
			PictureFolders.FolderData folder = data.getData();
			paths.add(folder.mFolderPath);
		}

		// The paths are stored under type 4 and the rows are deleted locally without a reload. The
		// next load still skips them through the isHide check.
		HideFileManager.addHideFileListByPath(mContext, paths, 4);
		mAdapter.deleteSelectedItems();
		mAdapter.notifyDataSetChanged();
		updateActionBar();
	}

	/**
	 * 显示加载条
	 *
	 * @param show
	 */
	private void showProgressBar(boolean show) {
		// The bar is looked up on each call, so this only works after onCreateView has set
		// mContentView.
		ProgressBar progressBar = (ProgressBar) mContentView.findViewById(R.id.progress_bar);
		progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	public void setOnFragmentChangeListener(OnFragmentChangeListener onFragmentChangeListener){
		mOnFragmentChangeListener = onFragmentChangeListener;
	}
	
	@Override public void notifyDataRefresh(boolean useCache, boolean immediate) {

		// When immediate is true the list reloads now; otherwise it is only marked changed, as
		// onActivityResult does.
		if(immediate)
			asyncLoadData(useCache);
		else
			setDataChanged(true);
	}

	protected void updateActionBar() {
		// The listener is optional. Without one, row-count changes are not reported.
		if(mOnFragmentChangeListener != null)
			mOnFragmentChangeListener.updateActionBarNum(mAdapter.getCount());
	}
}
