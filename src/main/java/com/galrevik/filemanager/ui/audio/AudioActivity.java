/*
 * Hosts the audio pages in a FragmentTab. switchFragment is the path for a page change and keeps
 * the following in step with the page on screen: mCurrentPos, the row count shown in the action
 * bar, the music tabs that may add to the options menu, and the logged event. Pages call back
 * through public methods: updateActionBarCount for counts, setTopBarSelectedNum and
 * setSelectAllState for the selection mode, and setOnDataChangeListener for reloads. The selection
 * mode's select-all and done buttons go, through ActionBarListener, to whichever page is current
 * when they are pressed.
 */
package com.galrevik.filemanager.ui.audio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.infoc.TInfoc;
import com.galrevik.filemanager.listener.ActionBarListener;
import com.galrevik.filemanager.ui.TSelectActionModeCallback;
import com.galrevik.filemanager.ui.activities.BaseActivity;
import com.galrevik.filemanager.ui.customview.FragmentTab;
import com.galrevik.filemanager.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 音乐功能 父级界面
 *
 * The music screen, started from the home screen. Its four pages are chosen in the action bar's
 * page list: 0 music (MusicFragment, with the songs, albums, artists and years tabs), 1 recordings,
 * 2 ringtones and 3 music folders. The pages report their row counts (shown next to the page
 * name), drive the selection action mode, and register to hear when the data changed: the
 * refresh item, or a screen started from here that reports a change, reloads them all.
 */
public class AudioActivity extends BaseActivity implements ActionBar.OnNavigationListener {
	private static final String TAG = AudioActivity.class.getSimpleName();

	private static final int PAGE_MUSIC = 0;

	/**
	 * The index matches mClz and the R.array.audio entries; position 1 logs "open_recordings".
	 */
	private static final String[] pageDesc = new String[] { "music", "recordings", "ringtones", "music_folders" };

	// 界面
	private Class<?>[] mClz = new Class<?>[] { MusicFragment.class, RecordFragment.class,
			RingtonsFragment.class, AudioFoldersFragment.class };
	// Fragment控件: the pages, each made when it is first shown
	private FragmentTab mFragmentTab;
	/** The music page, once it was shown. */
	private MusicFragment mMusicFragment;
	/**
	 * One row count per page, indexed by page position. Counts stored for hidden pages are shown
	 * when the page is switched to.
	 */
	private int[] mSpinnerCount = new int[mClz.length];
	// 编辑状态
	private ActionMode mMode;
	// 选择模式
	private TSelectActionModeCallback mModeCallback;
	// 监听
	private List<OnDataChanageListener> mOnDataChangeListener = new ArrayList<OnDataChanageListener>();
	// 当前页面位置
	private int mCurrentPos = PAGE_MUSIC;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// BaseActivity finishes a recreated screen of this kind, so there is nothing to restore.
		if (isFinishing()) {
			return;
		}
		setContentView(R.layout.activity_audio);
		mFragmentTab = new FragmentTab(this, findViewById(R.id.layout_base_parent), R.id.content_frame, mClz);
		// switchFragment runs before initActionBar. So when the list's selection later reports
		// page 0, mCurrentPos and the shown fragment already match, and onNavigationItemSelected
		// does not switch again.
		switchFragment(mCurrentPos);
		initActionBar(mCurrentPos);
	}

	// 初始化ActionBar
	private void initActionBar(int defaultPosition) {
		ActionBar bar = getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayShowTitleEnabled(false);
		bar.setIcon(R.drawable.home_button_music);

		// The list entries come from R.array.audio, whose order must match mClz.
		List<String> spinnerList = Arrays.asList(getResources().getStringArray(R.array.audio));
		ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(this, R.layout.sherlock_spinner_item,
				android.R.id.text1, spinnerList);
		listAdapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		bar.setListNavigationCallbacks(listAdapter, this);
		bar.setSelectedNavigationItem(defaultPosition);
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// The list reports the page shown at start too; it is on screen already.
		if (itemPosition != mCurrentPos || mFragmentTab.getCurrentFragment() == null) {
			switchFragment(itemPosition);
		}
		return true;
	}

	private void switchFragment(int pos) {
		mFragmentTab.onSwitch(pos);
		// mCurrentPos is set before updateMusicTabsMenu, which reads it to decide whether any
		// music tab may show its menu.
		mCurrentPos = pos;
		if (mFragmentTab.getCurrentFragment() instanceof MusicFragment) {
			// The reference is kept after the music page is hidden, so that updateMusicTabsMenu
			// can still turn its tabs' menus off from another page.
			mMusicFragment = (MusicFragment) mFragmentTab.getCurrentFragment();
		}
		updateMusicTabsMenu();
		// The page shows the last count stored for it, 0 until the page reports one.
		setActionBarCount(mSpinnerCount[pos]);
		TInfoc.onEvent("open_" + pageDesc[pos]);
	}

	/**
	 * The music page's tabs live in this activity's fragment manager, so hiding the music page
	 * does not hide them: while another page is shown, their options menus are turned off here
	 * (each page replaces the whole overflow menu), and the tab on screen gets its menu back when
	 * the music page returns.
	 */
	private void updateMusicTabsMenu() {
		MusicFragment musicFragment = mMusicFragment;
		if (musicFragment != null) {
			// Both fields are read straight from the music page and are null until it sets them;
			// the loop is then skipped.
			if (musicFragment.mFragmentPagerAdapter != null && musicFragment.mViewPager != null) {
				int current = musicFragment.mViewPager.getCurrentItem();
				// With the music page shown and tab 2 current, only tab 2 gets true. On any other
				// page every tab gets false.
				for (int i = 0; i < musicFragment.mFragmentPagerAdapter.getCount(); i++) {
					musicFragment.mFragmentPagerAdapter.getItem(i).setMenuVisibility(
							mCurrentPos == PAGE_MUSIC && i == current);
				}
			}
		}
		// Rebuilds the options menu so that the new menu visibility and the new page's items take
		// effect.
		supportInvalidateOptionsMenu();
	}

	@Override
	public void onBackPressed() {
		// Back from any page other than the first returns to page 0 instead of leaving the screen.
		if (mCurrentPos != PAGE_MUSIC) {
			// Both the spinner and the page are set, since switchFragment on its own does not move
			// the action bar's selection.
			getSupportActionBar().setSelectedNavigationItem(PAGE_MUSIC);
			switchFragment(PAGE_MUSIC);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else if (item.getTitle() != null
				&& item.getTitle().toString().equals(StringUtils.getStr(this, R.string.refresh))) {
			// Every page reloads now, not only the one on screen.
			notifyDataRefresh(true);
			TInfoc.onEvent("music_manul_refresh");
		} else {
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	/**
	 * 打开子级界面: the songs of one album (type 1), artist (2), year (3) or folder (4).
	 */
	public void startAudioDetailActivity(long groupId, int groupType, String groupName) {
		Intent intent = new Intent(this, AudioDetailActivity.class);
		intent.putExtra("group_id", groupId);
		intent.putExtra("group_type", groupType);
		intent.putExtra("group_name", groupName);

		// Request code 2 is treated by onActivityResult as the detail screen.
		startActivityForResult(intent, 2);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	/**
	 * 变化感应: the detail screen (2) and the jump-to folder screen (1) report a change with
	 * "file_changed", the hidden list (5) with RESULT_OK. A result arrives when this screen is
	 * already started again, so the pages reload at once.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result with code 2 and file_changed set to true reloads all pages. The same code
		// without the extra, or with a null intent as when the screen is left with back, reloads
		// nothing.
		if (requestCode == 2 || requestCode == 1) {
			if (data != null && data.getBooleanExtra("file_changed", false)) {
				notifyDataRefresh(true);
			}
		} else if (requestCode == 5) {
			if (resultCode == Activity.RESULT_OK) {
				notifyDataRefresh(true);
			}
		} else {
			// Other request codes go on to BaseActivity.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	// 设置Spinner的文字
	private void setActionBarCount(int count) {
		// text2 is looked up in the window on every call. If no such view is present, the count is
		// simply not shown.
		TextView text = (TextView) findViewById(android.R.id.text2);
		if (text != null) {
			// A count of 12 shows as "(12)".
			text.setText("(" + count + ")");
		}
	}

	/**
	 * Stores the row count of page pos (0 music, 1 recordings, 2 ringtones, 3 folders) and shows
	 * it when that page is on screen.
	 */
	public void updateActionBarCount(int pos, int count) {
		// pos must be 0 to 3, or the array access throws. For example, page 2 reporting 15 while
		// page 0 is shown only stores 15; switching to page 2 later shows "(15)".
		mSpinnerCount[pos] = count;
		if (mCurrentPos == pos) {
			setActionBarCount(count);
		}
	}

	//---------------------------------------------------------------------------------------------
	// Action Bar 多选模式
	//---------------------------------------------------------------------------------------------
	public void setTopBarSelectedNum(int num) {
		// 如果为0，应该关闭
		if (num == 0) {
			// A count of 0 ends the mode if one is open; with no mode open, nothing happens.
			if (mMode != null) {
				mMode.finish();
			}
			return;
		}

		// 如果为初始状态
		if (mMode == null) {
			// The first selection creates the callback and the mode. Later counts only change the
			// title of that same mode.
			mModeCallback = new TSelectActionModeCallback(getBaseContext(), getMenuInflater()) {

				@Override
				protected void onSelectAll(boolean isSelect) {
					AudioActivity.this.onSelectAll(isSelect);
					super.onSelectAll(isSelect);
				}

				@Override
				protected void onDone() {
					// Cleared before the page is told, so the page's setTopBarSelectedNum(0)
					// does not finish the ending mode again, and a new selection starts a fresh
					// mode.
					AudioActivity.this.mMode = null;
					AudioActivity.this.mModeCallback = null;
					AudioActivity.this.onDone();
					super.onDone();
				}
			};
			mMode = startSupportActionMode(mModeCallback);
		}

		// With num 3, the title is R.string.actionbar_selected_num formatted with 3.
		String title = String.format(getString(R.string.actionbar_selected_num), num);
		mMode.setTitle(title);
	}

	public void setSelectAllState(boolean isSelect) {
		// Null until the first selection opens the mode; the call is then ignored.
		if (mModeCallback != null) {
			mModeCallback.setSelectAll(isSelect);
		}
	}

	private void onSelectAll(boolean isSelect) {
		Fragment curFragment = mFragmentTab.getCurrentFragment();
		// Only pages implementing ActionBarListener take select-all; the music page passes it on
		// to its tab.
		if (curFragment instanceof ActionBarListener) {
			((ActionBarListener) curFragment).onSelectAllClick(isSelect);
		}
	}

	private void onDone() {
		// Done goes only to the page that is current at that moment.
		Fragment curFragment = mFragmentTab.getCurrentFragment();
		if (curFragment instanceof ActionBarListener) {
			((ActionBarListener) curFragment).onDoneClick();
		}
	}

	//---------------------------------------------------------------------------------------------
	// 数据变化监听
	//---------------------------------------------------------------------------------------------
	public interface OnDataChanageListener {
		/**
		 * @param immediate true: reload now; false: only mark the data stale, so that it reloads
		 *            when the page starts again
		 */
		public void onDataChange(boolean immediate);
	}

	/**
	 * Every call appends; each page registers when its view is made.
	 */
	public void setOnDataChangeListener(OnDataChanageListener onDataChanageListener) {
		mOnDataChangeListener.add(onDataChanageListener);
	}

	// 通知数据刷新
	private void notifyDataRefresh(boolean immediate) {
		Log.d(TAG, "notify " + mOnDataChangeListener.size() + " pages, immediate " + immediate);
		// Every call in this class passes true, so each page reloads at once rather than only
		// flagging its data as stale.
		for (OnDataChanageListener listener : mOnDataChangeListener) {
			listener.onDataChange(immediate);
		}
	}
}
