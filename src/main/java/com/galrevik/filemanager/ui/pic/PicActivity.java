/*
 * Shows pictures on three pages chosen from an action-bar list spinner: all pictures grouped by
 * day, screenshots, and picture folders. Picking a spinner item calls switchFragment, which builds
 * or reuses that page's fragment and wires it with a data loader, a count listener and the shared
 * thumbnail loader. It then swaps the fragment into the container, while curPosition and
 * curFragment track the shown page, with the position kept across rotation in the saved state.
 * Fragments report item counts, stored per page in mSpinnerCount and shown beside the spinner, and
 * selection counts, which open, retitle or finish a selection action mode whose callbacks go back
 * to the current fragment. In pick mode, any result from a started activity is passed through and
 * this activity finishes.
 */
package com.galrevik.filemanager.ui.pic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.cache.CacheManager;
import com.galrevik.filemanager.cache.DocCache;
import com.galrevik.filemanager.datacenter.picture.PictureFolders;
import com.galrevik.filemanager.entities.Pic;
import com.galrevik.filemanager.imageloader.ImageLoaderFactory;
import com.galrevik.filemanager.imageloader.ImageResizer;
import com.galrevik.filemanager.infoc.TInfoc;
import com.galrevik.filemanager.listener.ActionBarListener;
import com.galrevik.filemanager.listener.OnBottomBarClickListener;
import com.galrevik.filemanager.listener.OnFragmentChangeListener;
import com.galrevik.filemanager.model.PicModel;
import com.galrevik.filemanager.ui.IFragmentDataRefresh;
import com.galrevik.filemanager.ui.TSelectActionModeCallback;
import com.galrevik.filemanager.ui.activities.BaseActivity;
import com.galrevik.filemanager.utils.StringUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class PicActivity extends BaseActivity {
	private static final String TAG = PicActivity.class.getSimpleName();
	private static final int PAGE_ALL = 0;
	private static final int PAGE_SCREEN = 1;
	private static final int PAGE_FOLDER = 2;

	/**
	 * Index of the shown page, one of the PAGE_ constants, which also serve as spinner positions
	 * and mSpinnerCount indexes.
	 */
	private int curPosition = PAGE_ALL;
	private Fragment curFragment;
	/**
	 * Non-null only after recreation; the fragment getters then look up the restored fragment
	 * instead of building one.
	 */
	private Bundle savedInstanceState = null;
	private ImageResizer mImageResizer;
	private Context mContext;
	/**
	 * Last item count reported by each page, indexed by PAGE_ constant, so switching pages shows
	 * that page's count at once (zero until the page reports).
	 */
	private int[] mSpinnerCount = new int[3];
	private TSelectActionModeCallback mModeCallback;
	/**
	 * The running selection action mode, or null when none is open; setTopBarSelectedNum starts it
	 * lazily and its onDone clears it.
	 */
	private ActionMode mMode;
	/**
	 * Read from the launching intent's picture_pick_mode extra; it changes how results are handled
	 * and is passed to the mode callback.
	 */
	private boolean mIsPickMode = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.savedInstanceState = savedInstanceState;

		if (getIntent() != null) {
			mIsPickMode = getIntent().getBooleanExtra(
					"picture_pick_mode", false);
		}
		
		setContentView(R.layout.fragment_base_activity);
		mContext = getBaseContext();
		// 获得从缓存加载的Imageloader对象
		mImageResizer = ImageLoaderFactory.getInstance()
				.getPictureThumbsLoader(this,
						ImageLoaderFactory.PICTURE_THUMBS);

		// On recreation the restored fragment is rewired first, so curFragment is set before the
		// spinner is rebuilt with the saved page selected.
		if (savedInstanceState != null) {
			curPosition = savedInstanceState.getInt("position");
			resumeFragment(curPosition);
			initActionBar(curPosition);
		} else {
			initActionBar(PAGE_ALL);
		}

		// In pick mode the caller gets RESULT_CANCELED with no data unless onActivityResult later
		// replaces it.
		if (mIsPickMode) {
			// set default result.
			setResult(RESULT_CANCELED, null);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("position", curPosition);// 重现当前位置
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed() {
		if (curFragment instanceof PicThumbFragment
				&& ((PicThumbFragment) curFragment).onBackPressed()) {
			// PicThumbFragment.onBackPressed has to resolve itself.
		} else {
			// From the screenshot or folder page, back returns to the all-pictures page through
			// the spinner, whose listener does the switch; only from that page does back leave the
			// activity.
			if (curPosition != PAGE_ALL) {
				ActionBar ab = getSupportActionBar();
				if (ab.getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST) {
					ab.setSelectedNavigationItem(PAGE_ALL);
				}
			} else {
				super.onBackPressed();
			}
		}
	}

	@Override
	protected void onDestroy() {
		mImageResizer.closeCache();
		mImageResizer = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean done = true;
		if (item.getItemId() == android.R.id.home) {
			if (curFragment instanceof PicThumbFragment
					&& ((PicThumbFragment) curFragment).onBackPressed()) {
				// PicThumbFragment.onBackPressed has to resolve itself.
			} else {
				finish();
			}
		} else if (item.getTitle().equals(
				StringUtils.getStr(mContext, R.string.refresh))) {
			notifyFragmentRefresh(false, true);
			TInfoc.onEvent("pic_manul_refresh");
		} else {
			done = super.onOptionsItemSelected(item);
		}
		return done;
	}

	private void notifyFragmentRefresh(boolean useCache, boolean immediate) {
		if (curFragment != null) {
			// The cast requires every page fragment to implement IFragmentDataRefresh.
			IFragmentDataRefresh dataRefresh = (IFragmentDataRefresh) curFragment;
			dataRefresh.notifyDataRefresh(useCache, immediate);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// In pick mode the child's result code and data go straight to this activity's caller,
		// whatever the request code, and the activity closes.
		if (mIsPickMode) {
			setResult(resultCode, data);
			PicActivity.this.finish();
		} else if (requestCode == 1 && data != null) {
			// 如果是资源库已更改才更新ui。
			boolean isFileChanged = data.getBooleanExtra("file_changed", false);
			// When a file change is reported, the page reloads from the source without the cache,
			// but not at once.
			if (isFileChanged) {
				notifyFragmentRefresh(false, false);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * 初始化actionbar,包括标题栏和actionbar="(*)"各变量赋值
	 */
	private void initActionBar(int position) {

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		actionBar.setDisplayShowTitleEnabled(false);

		actionBar.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.top_bar));
		String[] arr = getResources().getStringArray(R.array.nav_list_pic);
		List<String> res = Arrays.asList(arr);
		// 对spinner赋值
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.sherlock_spinner_item,
				android.R.id.text1, res);
		adapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
		// The listener switches the page and redisplays that page's stored count; it returns
		// false, so the event counts as not handled.
		actionBar.setListNavigationCallbacks(adapter,
				new ActionBar.OnNavigationListener() {
					@Override
					public boolean onNavigationItemSelected(int position,
							long itemId) {
						switchFragment(position);
						updateActionBarCount(position,
								mSpinnerCount[position]);
						return false;
					}
				});
		// Puts the spinner on the given page, which after rotation is the saved one.
		actionBar.setSelectedNavigationItem(position);

	}

	/**
	 * 获得文件夹fragment
	 * 
	 * @return 返还fragment
	 */
	private PicFolderFragment getPicFolderFragment() {
		PicFolderFragment mPicFolderFrag = null;
		// The fragment in the container is taken only when recreating and the saved page is this
		// one; otherwise a new fragment gets the intent's extras as its arguments.
		if (savedInstanceState != null && curPosition == PAGE_FOLDER) {
			mPicFolderFrag = (PicFolderFragment) getSupportFragmentManager()
					.findFragmentById(R.id.fragment_container);
		}
		if (mPicFolderFrag == null) {
			mPicFolderFrag = new PicFolderFragment();
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				mPicFolderFrag.setArguments(bundle);
			}
		}
		mPicFolderFrag
				.setOnFragmentChangeListener(new OnFragmentChangeListener() {
					@Override
					public void updateActionBarNum(int filenum) {
						updateActionBarCount(PAGE_FOLDER, filenum);
					}

					@Override
					public void setTopBarSelectedNum(int selectNum) {
					}

					@Override
					public void onSelectAll(boolean selectAll) {
					}
				});
		// Folder data is read fresh from a new PicModel on each call; no cache is used.
		mPicFolderFrag.setDataLoader(new PicFolderFragment.DataLoader() {
			@Override
			public List<PictureFolders.FolderData> getData() {
				PicModel model = new PicModel(mContext);
				List<PictureFolders.FolderData> data = model.getFolders();
				return data;
			}
		});
		mPicFolderFrag.setImageLoader(mImageResizer);
		return mPicFolderFrag;
	}

	/**
	 * 获得全部图片fragment
	 * 
	 * @return 返还fragment
	 */
	private PicThumbFragment getPicThumbFragment() {
		PicThumbFragment mPicThumbFrag = null;
		if (savedInstanceState != null && curPosition == PAGE_ALL) {
			mPicThumbFrag = (PicThumbFragment) getSupportFragmentManager()
					.findFragmentById(R.id.fragment_container);
		}
		if (mPicThumbFrag == null) {
			mPicThumbFrag = new PicThumbFragment();
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				mPicThumbFrag.setArguments(bundle);

			}
		}
		mPicThumbFrag.setDataLoader(new PicThumbFragment.IDataLoader() {

			@Override
			public Map<String, List<Pic>> getData(int start, int limit,
					boolean noUseCache) {
				// The shared DocCache holds the by-day map, which is rebuilt from PicModel and
				// stored back when it is absent or the caller asks to skip the cache. A cached map
				// is returned as is, whatever start and limit are asked for.
				DocCache cache = CacheManager.getInstance().getDocCache();
				Map<String, List<Pic>> data = cache.getPics();

				if (data == null || noUseCache) {
					PicModel model = new PicModel(mContext);
					data = model.getPicByDay(start, limit, true);
					cache.putPics(data);
				}

				return data;
			}

			@Override
			public int getDataType() {
				return TYPE_ALL;
			}
		});

		// Of the three pages, only this one forwards select-all changes into the action mode.
		mPicThumbFrag
				.setOnFragmentChangeListener(new OnFragmentChangeListener() {

					@Override
					public void updateActionBarNum(int filenum) {
						updateActionBarCount(PAGE_ALL, filenum);
					}

					@Override
					public void setTopBarSelectedNum(int selectNum) {
						PicActivity.this.setTopBarSelectedNum(selectNum);
					}

					@Override
					public void onSelectAll(boolean selectAll) {
						if (mModeCallback != null) {
							mModeCallback.setSelectAll(selectAll);
						}
					}
				});
		mPicThumbFrag.setImageLoader(mImageResizer);
		return mPicThumbFrag;
	}

	/**
	 * 图片截取fragment
	 */
	private PicThumbFragment getScreenCapFragment() {
		PicThumbFragment mScreenCapFrag = null;
		if (savedInstanceState != null && curPosition == PAGE_SCREEN) {
			mScreenCapFrag = (PicThumbFragment) getSupportFragmentManager()
					.findFragmentById(R.id.fragment_container);
		}
		if (mScreenCapFrag == null) {
			mScreenCapFrag = new PicThumbFragment();
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				mScreenCapFrag.setArguments(bundle);
			}
		}

		// Screenshots always come fresh from PicModel, and noUseCache has no effect here.
		mScreenCapFrag.setDataLoader(new PicThumbFragment.IDataLoader() {
			@Override
			public Map<String, List<Pic>> getData(int start, int limit,
					boolean noUseCache) {
				PicModel model = new PicModel(mContext);
				Map<String, List<Pic>> data = model.getScreenCapsByDay(start,
						limit);
				return data;
			}

			@Override
			public int getDataType() {
				return TYPE_PIC_FROM_SCREENSHOT;
			}
		});
		mScreenCapFrag
				.setOnFragmentChangeListener(new OnFragmentChangeListener() {
					@Override
					public void updateActionBarNum(int filenum) {
						updateActionBarCount(PAGE_SCREEN, filenum);
					}

					@Override
					public void setTopBarSelectedNum(int selectNum) {
						PicActivity.this.setTopBarSelectedNum(selectNum);
					}

					@Override
					public void onSelectAll(boolean selectAll) {
					}
				});
		mScreenCapFrag.setImageLoader(mImageResizer);
		return mScreenCapFrag;
	}

	/**
	 * Bottom-bar clicks reach the current fragment only if it implements OnBottomBarClickListener.
	 */
	public void onClick(View v) {
		if (curFragment instanceof OnBottomBarClickListener) {
			OnBottomBarClickListener listener = (OnBottomBarClickListener) curFragment;
			listener.onClick(v);
		}
	}

	private void setTopBarSelectedNum(int selectedNum) {
		// A count of zero ends the action mode; its onDone then clears mMode and mModeCallback and
		// tells the fragment.
		if (selectedNum == 0) {
			if (mMode != null) {
				mMode.finish();
			}
		} else {
			// The mode is created once per selection session, and later counts only retitle it.
			// Example: with three items selected, the title is the actionbar_selected_num format
			// filled with 3.
			if (mMode == null) {
				mModeCallback = new TPicSelectActionModeCallBack(
						getBaseContext(), getMenuInflater(), mIsPickMode) {
					@Override
					protected void onDone() {
						// Clearing both fields lets the next non-zero count start a new mode.
						mMode = null;
						mModeCallback = null;
						notifyDone();
						super.onDone();
					}

					@Override
					public void onOpen() {
						notifyOpen();
						super.onOpen();
					}

					@Override
					protected void onSelectAll(boolean selectAll) {
						notifySelectAll(selectAll);
						super.onSelectAll(selectAll);
					}

				};

				mMode = startSupportActionMode(mModeCallback);
			}
			String title = String.format(
					getString(R.string.actionbar_selected_num), selectedNum);
			mMode.setTitle(title);
		}
	}

	/**
	 * fragmeng切换
	 * 
	 * @param position
	 */
	private void switchFragment(int position) {
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		// A position outside the three pages commits an empty transaction and leaves curFragment
		// unchanged.
		switch (position) {
		case PAGE_ALL:
			PicThumbFragment picThumbFrag = getPicThumbFragment();
			transaction.replace(R.id.fragment_container, picThumbFrag);
			curFragment = picThumbFrag;
			TInfoc.onEvent("open_pic_all");
			break;
		case PAGE_SCREEN:
			PicThumbFragment screenCapFrag = getScreenCapFragment();
			transaction.replace(R.id.fragment_container, screenCapFrag);
			curFragment = screenCapFrag;
			TInfoc.onEvent("open_pic_screenshot");
			break;
		case PAGE_FOLDER:
			PicFolderFragment picFolderFrag = getPicFolderFragment();
			transaction.replace(R.id.fragment_container, picFolderFrag);
			curFragment = picFolderFrag;
			TInfoc.onEvent("open_pic_folder");
			break;
		}
		transaction.commit();
		// curPosition changes only after the getter has run, so the getter still compares against
		// the page being left. Example: after a rotation on the screenshot page, picking all
		// pictures builds a new fragment instead of taking the screenshot fragment from the
		// container.
		curPosition = position;
	}

	/**
	 * 根据旋转屏之前相应的记录位置显示相应的fragment
	 */
	private void resumeFragment(int position) {
		// There is no transaction here, because the fragment manager has already put the restored
		// fragment back in the container. The getters only find it and reattach the loaders and
		// listeners, which a recreated fragment does not keep.
		switch (position) {
		case PAGE_ALL:
			PicThumbFragment picThumbFrag = getPicThumbFragment();
			curFragment = picThumbFrag;
			TInfoc.onEvent("open_pic_all");
			break;
		case PAGE_SCREEN:
			PicThumbFragment screenCapFrag = getScreenCapFragment();
			curFragment = screenCapFrag;
			TInfoc.onEvent("open_pic_screenshot");
			break;
		case PAGE_FOLDER:
			PicFolderFragment picFolderFrag = getPicFolderFragment();
			curFragment = picFolderFrag;
			TInfoc.onEvent("open_pic_folder");
			break;
		}
	}

	private void notifySelectAll(boolean isSelectAll) {
		if (curFragment instanceof ActionBarListener) {
			ActionBarListener listener = (ActionBarListener) curFragment;
			listener.onSelectAllClick(isSelectAll);
		}
	}

	private void notifyDone() {

		if (curFragment instanceof ActionBarListener) {
			ActionBarListener listener = (ActionBarListener) curFragment;
			listener.onDoneClick();
		}
	}

	private void notifyOpen() {
		// Only thumbnail pages react when the action mode opens.
		if (curFragment instanceof PicThumbFragment) {
			((PicThumbFragment) curFragment).onPickMultipleFinish();
		}
	}

	private void setActionBarCount(int count) {
		// The view is looked up across the whole activity, and when none exists the count is not
		// shown. Example: 12 is shown as (12).
		TextView fileNum = (TextView) findViewById(android.R.id.text2);
		if (fileNum != null) {
			fileNum.setText("(" + count + ")");
		}
	}

	private void updateActionBarCount(int position, int count) {
		// The count is stored for the given page but shown whatever page is current.
		mSpinnerCount[position] = count;
		setActionBarCount(count);
	}
}
