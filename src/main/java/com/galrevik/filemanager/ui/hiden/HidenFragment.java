/*
 * Lists the media folders of one type (1 music, 2 video, 3 documents, 4 pictures, from the "type"
 * argument) with whether each is hidden, and lets the user open a folder, hide or restore it, or
 * restore all of them. asyncLoadData picks a DataLoader for the type and queries folders on a
 * background task. It then builds one item per folder, with a cover file for pictures and video
 * and a hidden flag from HideFileManager, binds them, and reselects the last opened path. Changes
 * are reported to the host activity through setResult(RESULT_OK). setImageLoader must be called
 * before onResume, because onResume and onPause dereference the ImageResizer.
 */
package com.galrevik.filemanager.ui.hiden;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.adapter.ListViewCustomAdapter;
import com.galrevik.filemanager.common.Utils;
import com.galrevik.filemanager.datacenter.BaseMediaFolder;
import com.galrevik.filemanager.datacenter.doc.DocumentFolders;
import com.galrevik.filemanager.datacenter.music.MusicFolders;
import com.galrevik.filemanager.datacenter.picture.PictureFolders;
import com.galrevik.filemanager.datacenter.video.VideoFolders;
import com.galrevik.filemanager.entities.BaseFile;
import com.galrevik.filemanager.entities.Pic;
import com.galrevik.filemanager.entities.Video;
import com.galrevik.filemanager.entities.listviewitem.ListViewCustomItem;
import com.galrevik.filemanager.imageloader.ImageResizer;
import com.galrevik.filemanager.model.PicModel;
import com.galrevik.filemanager.model.VideoModel;
import com.galrevik.filemanager.sql.HideFileManager;
import com.galrevik.filemanager.ui.IFragmentDataRefresh;
import com.galrevik.filemanager.ui.TBaseFragment;
import com.galrevik.filemanager.ui.ViewHub;
import com.galrevik.filemanager.ui.audio.AudioDetailActivity;
import com.galrevik.filemanager.ui.docs.DocsDetailActivity;
import com.galrevik.filemanager.ui.hidelist.HideListActivity;
import com.galrevik.filemanager.ui.pic.PicThumbActivity;
import com.galrevik.filemanager.ui.video.VideoThumbActivity;
import com.galrevik.filemanager.utils.StringUtils;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

public class HidenFragment extends TBaseFragment implements IFragmentDataRefresh {
	private static final String TAG = HidenFragment.class.getSimpleName();
	/**
	 * Argument keys read in initParam; REQUEST_CODE is used to open the hide list screen.
	 */
	private final static String KEY_TYPE = "type";
	private final static String KEY_SELECTED_PATH = "selected_path";
	private static final int REQUEST_CODE = 5;
	
	private Context mContext;
	private View mContentView;
	private ListView mListView;
	private ListViewCustomAdapter mAdapter;
	private ImageResizer mImageResizer;
	private int mType;
	private String mSelectedPath;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.hiden_fragment, container, false);
		
		// The activity's base context, used for queries, resources and the items' contexts.
		mContext = getActivity().getBaseContext();
		
		initCache();
		initView();
		// When no arguments are given, mType stays 0, and getDataLoader throws on the first load.
		initParam();
		initActionBar();
		setHasOptionsMenu(true);
		
		return mContentView;
	}
	
	private void initActionBar() {
    	ActionBar actionBar = getActionBarActivity().getSupportActionBar();
    	actionBar.setDisplayHomeAsUpEnabled(true);
    	actionBar.setTitle(R.string.title_hide_list_activity);
	}
	
	private ActionBarActivity getActionBarActivity() {
		Activity activity = getActivity();
		// Any host that is not an ActionBarActivity makes the fragment throw as soon as the action
		// bar is set up.
		if (!(activity instanceof ActionBarActivity)) {
			throw new RuntimeException("not actionbar activity");
		}
		
		return (ActionBarActivity) activity;
	}
	
	private void initParam() {
		Bundle args = getArguments();
		if (args != null) {
			mSelectedPath = args.getString(KEY_SELECTED_PATH);
			mType = args.getInt(KEY_TYPE);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Adds the refresh and hide list entries to the overflow menu.
		ViewHub.addOverflowItems(menu, R.string.refresh, R.string.menu_hide_list);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		String hideListString = StringUtils.getStr(mContext, R.string.menu_hide_list);
		// The item is matched by its title text, not by an id.
		if (item.getTitle().equals(hideListString)) {
			Intent intent = new Intent(getActivity(), HideListActivity.class);
			// The hidden list of this screen's type.
			intent.putExtra(HideListActivity.KEY_TYPE, mType);
			// Started through the host activity, so the result reaches the activity's
			// onActivityResult rather than this fragment's; the activity hands a restore back here.
			getActionBarActivity().startActivityForResult(intent, REQUEST_CODE);
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		// Request 2 comes from a folder opened in MyFolderListViewItem.onClick: a changed child
		// marks the data for reload, and otherwise the folder that was opened is selected again.
		case 2:
			if (checkNeedReloadData(intent)) {
				Log.d(TAG, "reload data");
				setDataChanged(true);
			} else {
				mAdapter.selected(mSelectedPath);
				mAdapter.notifyDataSetChanged();
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}
	
	private void initCache() {
		
	}
	
	@Override
    public void onResume() { 
        super.onResume(); 
        // Throws if setImageLoader has not been called yet.
        mImageResizer.setExitTasksEarly(false);
    } 
	
	@Override
	public void onPause() {
		super.onPause();
        mImageResizer.setExitTasksEarly(true);
        mImageResizer.flushCache();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		// Hides the progress bar so it does not stay visible when a load is cut short.
		showProgressBar(false);
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		// After this mAdapter is null, so any later call that uses it would fail.
		mAdapter.clear();
		mAdapter = null;
		mListView.setAdapter(null);
		super.onDestroy();
	}
	
	private boolean checkNeedReloadData(Intent intent) {
		// A missing intent or a missing "file_changed" extra means no reload.
		return intent != null && intent.getBooleanExtra("file_changed", false);
	}
	
	/**
	 * Maps mType to a loader whose getData queries that type's folders and converts them; for
	 * example, type 3 uses DocumentFolders.queryFolders(false).
	 */
	private DataLoader getDataLoader() {
		DataLoader dataloader = null;
		switch (mType) {
		case 1:
			dataloader = new DataLoader() {
				@Override
				public List<BaseMediaFolder> getData() {
					List<MusicFolders.FolderData> folderList = new MusicFolders().queryFolders(getActivity());
					return new ToBaseMediaFolder<MusicFolders.FolderData>().convert(folderList);
				}
			};
			break;
		case 2:
			dataloader = new DataLoader() {
				@Override
				public List<BaseMediaFolder> getData() {
					List<VideoFolders.FolderData> folderList = new VideoModel(mContext).getFolders();
					return new ToBaseMediaFolder<VideoFolders.FolderData>().convert(folderList);
				}
			};
			break;
		case 3:
			dataloader = new DataLoader() {
				@Override
				public List<BaseMediaFolder> getData() {
					List<DocumentFolders.FolderData> folderList = new DocumentFolders(mContext).queryFolders(false);
					return new ToBaseMediaFolder<DocumentFolders.FolderData>().convert(folderList);
				}
			};
			break;
		case 4:
			dataloader = new DataLoader() {
				@Override
				public List<BaseMediaFolder> getData() {
					List<PictureFolders.FolderData> folderList = new PicModel(mContext).getFolders();
					return new ToBaseMediaFolder<PictureFolders.FolderData>().convert(folderList);
				}
			};
			break;
		default:
			// Any other type, including 0 when no arguments were given, makes the load fail.
			throw new InvalidParameterException("invalide type!!!");
		}
		
		return dataloader;
	}
	
	public void setImageLoader(ImageResizer imageResizer) {
		mImageResizer = imageResizer;
	}
	
	/**
	 * Casts each folder entry to BaseMediaFolder, so a folder type that is not a BaseMediaFolder
	 * throws ClassCastException.
	 */
	class ToBaseMediaFolder<TFolderData> {
		public List<BaseMediaFolder> convert(List<TFolderData> srcList) {
			// A null or empty list gives null, which asyncLoadData turns into an empty result.
			if (srcList == null || srcList.isEmpty()) {
				return null;
			}
			
			List<BaseMediaFolder> dstList = new ArrayList<BaseMediaFolder>();
			for (TFolderData data : srcList) {
				dstList.add((BaseMediaFolder)data);
			}
			
			return dstList;
		}
	}
	
	public interface DataLoader {
		List<BaseMediaFolder> getData();
	}

	@Override
	protected boolean isDataEmpty() {
		return mAdapter.isEmpty();
	}
	
	@Override
	protected void asyncLoadData(boolean useCache) {
		new TAsyncTask<Void, Void, List<ListViewCustomItem>>(){
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				
				showProgressBar(true);
			}
			
			@Override
			protected List<ListViewCustomItem> doInBackground(Void... params) {
				// Cancellation is checked before the query, after it, and before each folder, and
				// returns null so onPostExecute clears the list.
				if (isCancelled()) {
					return null;
				}
				
				List<ListViewCustomItem> result = new ArrayList<ListViewCustomItem>();

				DataLoader dataloader = getDataLoader();
				List<BaseMediaFolder> folderList = dataloader.getData();
				// No folders gives an empty list, so the adapter is bound with nothing and the
				// empty view shows.
				if (folderList == null) {
					return result;
				}
				if (isCancelled()) {
					return null;
				}
				
				// One HideFileManager is used for every folder in this load.
				HideFileManager hideMgr = new HideFileManager();
				for (BaseMediaFolder f : folderList) {
					if (isCancelled()) {
						return null;
					}

					BaseFile firstFile = null;
					// Only pictures (4) and video (2) get a cover file; music and documents pass
					// null.
					if (mType == 4) {
						PictureFolders modelPic = new PictureFolders(mContext);
						Pic pic = modelPic.getFolderCoverPic(f.mId);
						firstFile = pic;
					} else if (mType == 2) {
						VideoFolders videoModel = new VideoFolders(mContext);
						Video video = videoModel.getFolderCoverVideo(f.mId);
						firstFile = video;
					}
					
					// The hidden flag is looked up by folder path and type.
					boolean isHided = hideMgr.isHide(mContext, f.mFolderPath, mType);
					HidenListViewItem item = new MyFolderListViewItem(mContext, f, firstFile, isHided);
					
					result.add(item);
				}
				
				return result;
			}
			
			@Override
			protected void onPostExecute(List<ListViewCustomItem> result) {
				super.onPostExecute(result);
				// If the fragment can no longer handle events, the adapter and list are left
				// untouched.
				if (!canHandleEvent()) {
        			return;
        		}
				
				if (result == null) {
					mAdapter.clear();
				} else {
					mAdapter.setData(result);
				}

				// Reselects the last opened folder and scrolls to the position that selected
				// returns.
				if (!Utils.strEmpty(mSelectedPath)) {
					int pos = mAdapter.selected(mSelectedPath);
					mListView.setSelection(pos);
				}
				
				// Empty here, so the title keeps the text set in initActionBar.
				updateActionBarTitle(mAdapter.getCount());
				
				mAdapter.notifyDataSetChanged();
				showProgressBar(false);
				// The empty view is set after binding, so its tip shows only when the bound list
				// is empty.
				ViewHub.setEmptyView(mContext, mListView, R.string.empty_tip_hiden_folder);
			}
		}.execute();
	}

	protected void updateActionBarTitle(int count) {
	}

	/**
	 * Folder item that opens the matching detail screen for mType and applies hide and restore
	 * actions for the folder path.
	 */
	class MyFolderListViewItem extends HidenListViewItem {
		public MyFolderListViewItem(Context context, BaseMediaFolder folder, Object obj, boolean isHided) {
			super(context, folder, mImageResizer, obj, isHided);
		}
		
		@Override
		public void onClick(View v) {
			Intent intent = null;
			// Each case passes filter_hiden false and an operable flag of false; the music case
			// also passes group_type 4.
			switch (mType) {
	        case 3:
	        	intent = new Intent(mContext, DocsDetailActivity.class);
            	intent.putExtra("group_id", mFolder.mId);
                intent.putExtra("group_name", mFolder.mFolderName);
                intent.putExtra("filter_hiden", false);
                intent.putExtra("doc_operable", false);
	        	break;
	        case 4:
	        	intent = new Intent(mContext, PicThumbActivity.class);
	        	intent.putExtra("filter_hiden", false);
	        	intent.putExtra(PicThumbActivity.KEY_DOCUMENT_DATA, mFolder);
	            intent.putExtra("picture_operable", false);
				break;
	        case 2:
	        	intent = new Intent(mContext, VideoThumbActivity.class);
	        	intent.putExtra("filter_hiden", false);
	        	intent.putExtra(VideoThumbActivity.KEY_DOCUMENT_DATA, mFolder);
	            intent.putExtra("video_operable", false);
				break;
	        case 1:
	        	intent = new Intent(mContext, AudioDetailActivity.class);
	            intent.putExtra("group_id", mFolder.mId);
	            intent.putExtra("group_type", 4);
	            intent.putExtra("group_name", mFolder.mFolderName);
	            intent.putExtra("filter_hiden", false);
	            intent.putExtra("music_operable", false);
	        	break;
			}
			
			// Started from the fragment with request 2, so the result comes back to this
			// fragment's onActivityResult.
			startActivityForResult(intent, 2);
			getActionBarActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			
			// Remembered so that onActivityResult and the next load can select this folder again.
			mSelectedPath = mFolder.mFolderPath;
			super.onClick(v);
		}

		@Override
		public void onSelected(View v) {
			// Toggles this item's selection.
			setSelected(v, !isSelected());
			super.onSelected(v);
		}

		@Override
		public boolean isEqual(Object identity) {
			// The identity is compared as text with the folder path; String.valueOf turns a null
			// identity into "null" rather than throwing.
			String path = String.valueOf(identity);
			return path.equals(mFolder.mFolderPath);
		}

		@Override
		public void onHide(String filePath) {
			// After hiding, the remembered path is cleared and every selection is dropped, so the
			// next load does not reselect this folder.
			HideFileManager.addHideFileByPath(mContext, filePath, mType);
            getActivity().setResult(Activity.RESULT_OK);
            showToast(String.format(mContext.getResources().getString(R.string.hide_file_success), filePath));
            mSelectedPath = null;
            mAdapter.disableAllSelect();
            mAdapter.notifyDataSetChanged();
		}
		
		/**
		 * Removes the hide entry for this path and tells the host through setResult; the list
		 * itself is not reloaded here.
		 */
		public void onRestore(String filePath) {
			HideFileManager.removeHideFile(mContext, filePath, mType);
            getActivity().setResult(Activity.RESULT_OK);
            showToast(String.format(mContext.getResources().getString(R.string.hide_file_restore_success), filePath));
		}

		public boolean isHided() {
			return mIsHided;
		}
	}
	
	private void initView() {
        Button removeAllBtn = (Button)mContentView.findViewById(R.id.remove_all_btn);
        removeAllBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				restoreHideList();
			}
		});
        
		mListView = (ListView) mContentView.findViewById(R.id.listview);
		mAdapter = new ListViewCustomAdapter();
		mListView.setAdapter(mAdapter);
	}
	
	private void restoreHideList() {
        List<ListViewCustomItem> hideList = mAdapter.getData();
        // Acts only when at least one listed folder is hidden; it removes every hide of this type,
        // then reloads so each item's flag is read again.
        if (hideList.size() > 0 && hasHideFolder(hideList)) {
            getActivity().setResult(Activity.RESULT_OK);
            HideFileManager.removeAll(mContext, mType);
            showToast(String.format(mContext.getResources().getString(R.string.hide_file_restore_success), ""));
            asyncLoadData(false);
        }
    }
	
	private boolean hasHideFolder(List<ListViewCustomItem> hideList) {
		boolean hasHide = false;
		for (ListViewCustomItem item : hideList) {
			// The cast holds because asyncLoadData only builds MyFolderListViewItem objects.
			MyFolderListViewItem folderItem = (MyFolderListViewItem) item;
			if (folderItem.isHided()) {
				hasHide = true;
				break;
			}
		}
		
		return hasHide;
	}
	
	private void showProgressBar(boolean blShow){
    	ProgressBar bar = (ProgressBar) mContentView.findViewById(R.id.progress_bar);
    	// The bar is looked up on each call from the inflated content view.
    	bar.setVisibility(blShow?View.VISIBLE:View.GONE);
	}

	@Override
	public void notifyDataRefresh(boolean useCache, boolean immediate) {
		// immediate reloads now; otherwise the data is only marked as changed.
		if (immediate) {
			asyncLoadData(useCache);
		} else {
			setDataChanged(true);
		}
	}
}
