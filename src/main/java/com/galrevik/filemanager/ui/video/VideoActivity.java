/*
 * Hosts two video pages chosen from the action bar's list navigation, both shown in
 * R.id.fragment_container: position 0 shows every video as thumbnails and position 1 shows video
 * folders. The getters create a fragment, or reuse one while restoring, and hand it a change
 * listener, a data loader and the shared thumbnail loader. Fragments report item counts and
 * selection changes back through the listener. Counts are kept per page in mSpinnerCount and shown
 * as "(n)" beside the navigation. A nonzero selection opens an action mode whose select-all and
 * done buttons are forwarded to the current fragment.
 */
package com.galrevik.filemanager.ui.video;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.cache.CacheManager;
import com.galrevik.filemanager.cache.DocCache;
import com.galrevik.filemanager.datacenter.video.VideoFolders;
import com.galrevik.filemanager.entities.Video;
import com.galrevik.filemanager.imageloader.ImageLoaderFactory;
import com.galrevik.filemanager.imageloader.ImageResizer;
import com.galrevik.filemanager.infoc.TInfoc;
import com.galrevik.filemanager.listener.ActionBarListener;
import com.galrevik.filemanager.listener.OnFragmentChangeListener;
import com.galrevik.filemanager.model.VideoModel;
import com.galrevik.filemanager.ui.IFragmentDataRefresh;
import com.galrevik.filemanager.ui.TSelectActionModeCallback;
import com.galrevik.filemanager.ui.activities.BaseActivity;
import com.galrevik.filemanager.utils.StringUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class VideoActivity extends BaseActivity {
	private static final int PAGE_ALL = 0;
	private static final int PAGE_FOLDER = 1;
	/**
	 * Page currently shown; saved under "position" and read back when restoring.
	 */
	private int curPosition = PAGE_ALL;
	private ImageResizer mImageResizer;
	/**
	 * Kept from onCreate so the getters know whether the fragment manager already holds a restored
	 * fragment.
	 */
	private Bundle savedInstanceState;
	private Fragment curFragment;
	private ActionMode mMode;
	private Context mContext;
	private TSelectActionModeCallback mModeCallback;

	/**
	 * Last item count reported for each navigation position, indexed by position, so positions 0
	 * to 3 fit.
	 */
	public int[] mSpinnerCount = new int[4];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.savedInstanceState = savedInstanceState;
		setContentView(R.layout.fragment_base_activity);
		mContext = getBaseContext();
		// 显示缩略图
		mImageResizer = ImageLoaderFactory.getInstance().getPictureThumbsLoader(this,
				ImageLoaderFactory.PICTURE_THUMBS);

		// On restore the fragment manager has already re-added the old fragment, so resumeFragment
		// only reattaches listeners and loaders to it without a transaction; the action bar is
		// then built with the saved page selected.
		if (savedInstanceState != null) {
			curPosition = savedInstanceState.getInt("position");
			resumeFragment(curPosition);
			initActionBar(curPosition);
		} else {
			// Default page will be PAGE_ALL
			initActionBar(curPosition);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("position", curPosition);

		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		// Home closes the screen; the refresh item is recognised by its localized title rather
		// than an id and asks for an uncached, immediate reload.
		if (item.getItemId() == android.R.id.home) {
			finish();
			ret = true;
		} else if (item.getTitle().equals(StringUtils.getStr(mContext, R.string.refresh))) {
			// 通知当前显示的fragment刷新
			notifyFragmentRefresh(false, true);
			ret = true;
			TInfoc.onEvent("video_manul_refresh");
		} else {
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	@Override
	public void onBackPressed() {
		// Back on the folder page returns to the all-videos page instead of closing.
		if (curPosition != PAGE_ALL) {
			getSupportActionBar().setSelectedNavigationItem(PAGE_ALL);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * 通知fragment刷新
	 */
	private void notifyFragmentRefresh(boolean isUseCache, boolean immediate) {
		if (curFragment != null) {
			// curFragment must implement IFragmentDataRefresh, or this cast throws.
			IFragmentDataRefresh refresh = (IFragmentDataRefresh) curFragment;
			refresh.notifyDataRefresh(isUseCache, immediate);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for request codes 1 and 5 carry a flag under different keys; when it is set, the
		// current page reloads without cache and not immediately. Other codes, or a null data
		// intent, go to super.
		if (requestCode == 1 && data != null) {
			boolean fileIsChanged = data.getBooleanExtra("file_changed", false);
			if (fileIsChanged) {
				notifyFragmentRefresh(false, false);
			}
		} else if (requestCode == 5 && data != null) {
			boolean fileIsChanged = data.getBooleanExtra("is_refresh", false);
			if (fileIsChanged) {
				notifyFragmentRefresh(false, false);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private VideoThumbFragment getVideoThumbFragment() {
		VideoThumbFragment mVideoThumbFrag;

		// The restored fragment is reused only while restoring and only when the saved page is
		// this one. switchFragment updates curPosition after calling this, so when a restored
		// folder page switches to all videos curPosition is still 1 and a new fragment is built.
		if (savedInstanceState != null && curPosition == PAGE_ALL) {
			mVideoThumbFrag = (VideoThumbFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		} else {
			mVideoThumbFrag = new VideoThumbFragment();
		}

		mVideoThumbFrag.setOnFragmentChangeListener(new OnFragmentChangeListener() {

			@Override
			public void setTopBarSelectedNum(int selectNum) {
				VideoActivity.this.setTopBarSelectedNum(selectNum);
			}

			@Override
			public void updateActionBarNum(int fileNum) {
				VideoActivity.this.updateActionBarCount(PAGE_ALL, fileNum);
			}

			@Override
			public void onSelectAll(boolean selectAll) {
				if (mModeCallback != null) {
					mModeCallback.setSelectAll(selectAll);
				}
			}
		});

		mVideoThumbFrag.setDataLoader(new VideoThumbFragment.DataLoader() {

			@Override
			public Map<String, List<Video>> getData(int start, int limit, boolean noCache) {
				Map<String, List<Video>> map;
				DocCache cache = CacheManager.getInstance().getDocCache();
				map = cache.getVideos();
				// The cached map is returned as is whenever present, whatever start and limit are;
				// it is reloaded and cached again only when missing or when noCache is true.
				if (map == null || noCache) {
					VideoModel videoModel = new VideoModel(mContext);
					map = videoModel.getVideoList(start, limit, true);
					cache.putVideos(map);
				}
				return map;
			}
		});

		mVideoThumbFrag.setImageLoader(mImageResizer);
		return mVideoThumbFrag;
	}

	public VideoFolderFragment getVideoFolderFragment() {
		VideoFolderFragment mVideoFolderFragment;

		if (savedInstanceState != null && curPosition == PAGE_FOLDER) {
			mVideoFolderFragment = (VideoFolderFragment) getSupportFragmentManager().findFragmentById(
					R.id.fragment_container);
		} else {
			mVideoFolderFragment = new VideoFolderFragment();
		}

		mVideoFolderFragment.setOnFragmentChangeListener(new OnFragmentChangeListener() {

			@Override
			public void setTopBarSelectedNum(int selectNum) {
			}

			@Override
			public void updateActionBarNum(int fileNum) {
				VideoActivity.this.updateActionBarCount(PAGE_FOLDER, fileNum);
			}

			@Override
			public void onSelectAll(boolean selectAll) {
			}
		});

		mVideoFolderFragment.setDataLoader(new VideoFolderFragment.DataLoader() {

			@Override
			public List<VideoFolders.FolderData> getData() {
				// Folder data is not cached; every call queries VideoModel again.
				VideoModel videoModel = new VideoModel(mContext);
				List<VideoFolders.FolderData> list = videoModel.getFolders();
				return list;
			}
		});

		mVideoFolderFragment.setImageLoader(mImageResizer);
		return mVideoFolderFragment;
	}

	private void initActionBar(int position) {
		ActionBar actionBar = getSupportActionBar();

		actionBar.setDisplayHomeAsUpEnabled(true);

		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		actionBar.setDisplayShowTitleEnabled(false);

		String[] arr = getResources().getStringArray(R.array.nav_list_video);
		List<String> navList = Arrays.asList(arr);

		ArrayAdapter<String> navAdapter = new ArrayAdapter<String>(this, R.layout.sherlock_spinner_item,
				android.R.id.text1, navList);
		navAdapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);

		actionBar.setListNavigationCallbacks(navAdapter, new ActionBar.OnNavigationListener() {

			@Override
			public boolean onNavigationItemSelected(int position, long itemId) {
				switchFragment(position);
				// Restores the count remembered for the page being shown.
				updateActionBarCount(position, mSpinnerCount[position]);
				return false;
			}
		});

		actionBar.setSelectedNavigationItem(position);
	}

	private void switchFragment(int position) {
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();

		switch (position) {
		case PAGE_ALL:
			VideoThumbFragment videoThumbFrag = getVideoThumbFragment();
			transaction.replace(R.id.fragment_container, videoThumbFrag);
			curFragment = videoThumbFrag;
			TInfoc.onEvent("open_video_all");
			break;
		case PAGE_FOLDER:
			VideoFolderFragment videoFolderFragment = getVideoFolderFragment();
			transaction.replace(R.id.fragment_container, videoFolderFragment);
			curFragment = videoFolderFragment;
			TInfoc.onEvent("open_video_folder");
			break;
		}

		// curPosition changes only after commit is called; a position other than 0 or 1 still
		// commits a transaction with no replace and is stored.
		transaction.commit();

		curPosition = position;
	}

	private void resumeFragment(int position) {
		// No transaction here: the fragment is taken from the container through the getters, wired
		// up and recorded as current.
		switch (position) {
		case PAGE_ALL:
			VideoThumbFragment videoThumbFrag = getVideoThumbFragment();
			curFragment = videoThumbFrag;
			TInfoc.onEvent("open_video_all");
			break;
		case PAGE_FOLDER:
			VideoFolderFragment videoFolderFragment = getVideoFolderFragment();
			curFragment = videoFolderFragment;
			TInfoc.onEvent("open_video_folder");
			break;
		}
	}

	private void setTopBarSelectedNum(int selectedNum) {

		// A count of zero ends the action mode, and a first nonzero count starts it. Every nonzero
		// count updates the mode's title with the number; for example, 3 selected gives the
		// actionbar_selected_num string formatted with 3.
		if (selectedNum == 0) {
			if (mMode != null) {
				mMode.finish();
			}
		} else {
			if (mMode == null) {
				mModeCallback = new TSelectActionModeCallback(mContext, getMenuInflater()) {
					protected void onSelectAll(boolean selectAll) {
						notifySelectAll(selectAll);
						super.onSelectAll(selectAll);
					};

					protected void onDone() {
						// Clearing both fields lets the next selection start a new action mode.
						mMode = null;
						mModeCallback = null;
						notifyDone();
						super.onDone();
					};
				};
				mMode = startSupportActionMode(mModeCallback);
			}

			String title = String.format(getString(R.string.actionbar_selected_num), selectedNum);
			mMode.setTitle(title);
		}
	}

	private void notifySelectAll(boolean selectAll) {
		if (curFragment instanceof ActionBarListener) {
			((ActionBarListener) curFragment).onSelectAllClick(selectAll);
		}
	}

	private void notifyDone() {
		if (curFragment instanceof ActionBarListener) {
			((ActionBarListener) curFragment).onDoneClick();
		}
	}

	private void setActionBarCount(int count) {
		TextView text = (TextView) findViewById(android.R.id.text2);
		// text2 may be absent from the view tree, in which case the count is not shown.
		if (text != null) {
			text.setText("(" + count + ")");
		}
	}

	private void updateActionBarCount(int position, int count) {
		// The count is stored before it is displayed; for example, the folder page reporting 7
		// sets mSpinnerCount[1] to 7 and shows "(7)".
		mSpinnerCount[position] = count;
		setActionBarCount(count);
	}

	protected void onDestroy() {
		// Closes the cache of the thumbnail loader that both fragments were given.
		mImageResizer.closeCache();
		mImageResizer = null;
		super.onDestroy();
	};
}
