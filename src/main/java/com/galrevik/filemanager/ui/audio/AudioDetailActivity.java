/*
 * Shows the music files of one group, chosen by intent extras, and lets the user select them and
 * run file operations on them from a bottom bar. asyncLoadData runs the query off the main thread:
 * group type 4 is queried through MusicFolders and any other type through MusicGroup. When
 * filtering is on, hidden paths are dropped, and each remaining file becomes a
 * MyAudioDetailListViewItem. Every change to the selection goes through updateBarState, which
 * starts or ends the selection action mode, syncs the select-all state, updates the bottom bar and
 * puts the count in the title. mIsRefresh collects whether any file changed, and it is sent back
 * to the caller as "file_changed" on back or up.
 */
package com.galrevik.filemanager.ui.audio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.adapter.ListViewCustomAdapter;
import com.galrevik.filemanager.broadcast.TBroadcastSender;
import com.galrevik.filemanager.common.CopyPathHelper;
import com.galrevik.filemanager.common.IntentBuilder;
import com.galrevik.filemanager.core.TFile;
import com.galrevik.filemanager.datacenter.music.MusicFolders;
import com.galrevik.filemanager.datacenter.music.MusicGroup;
import com.galrevik.filemanager.entities.BaseFile;
import com.galrevik.filemanager.entities.MusicVo;
import com.galrevik.filemanager.entities.listviewitem.AudioDetailListViewItem;
import com.galrevik.filemanager.entities.listviewitem.ListViewCustomItem;
import com.galrevik.filemanager.infoc.TInfoc;
import com.galrevik.filemanager.sql.HideFileManager;
import com.galrevik.filemanager.ui.FileOperator;
import com.galrevik.filemanager.ui.TSelectActionModeCallback;
import com.galrevik.filemanager.ui.ViewHub;
import com.galrevik.filemanager.ui.activities.BaseActivity;
import com.galrevik.filemanager.ui.customview.DocumentBottomBar;
import com.galrevik.filemanager.ui.customview.MusicBottomBar;
import com.galrevik.filemanager.ui.customview.OnAnimatorEndListener;
import com.galrevik.filemanager.ui.customview.TListView;
import com.galrevik.filemanager.ui.hiden.TCommonHidenActivity;
import com.galrevik.filemanager.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class AudioDetailActivity extends BaseActivity {
	protected static final String TAG = AudioDetailActivity.class.getSimpleName();
	
	private Context mContext;
	private TListView mListView;
	private ListViewCustomAdapter mAdapter;
	public Handler mHandler = new Handler();
	private String mTitle;
	private MusicBottomBar mBarLayout;
	private long mGroupId;
	private int mGroupType;
	/**
	 * Set after a copy, move, delete or rename, or when a child screen reports a change;
	 * checkAndSetResult returns it to the caller.
	 */
	private boolean mIsRefresh = false;
	/**
	 * Comes from the "filter_hiden" extra; while true, files the hide manager matches are left out
	 * of the list.
	 */
	private boolean mIsFilterHideFile = true; 
	/**
	 * When false, long-press selection and the hide-list menu entry are not offered, and each list
	 * item is built with this flag.
	 */
	private boolean mOperable = true; 
	/**
	 * Non-null only while the selection action mode is showing; its callback's onDone resets it to
	 * null.
	 */
	private ActionMode mMode;
	private TSelectActionModeCallback mModeCallback;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_audio_detail);

		// initActionBar runs while mAdapter is still null, so updateActionBar(0) sets the bare
		// group name with no count.
		initActionBar();
		// Must run before initView, which reads mOperable to decide whether to attach the
		// long-click listener.
		initParam();
		initView();
	}
	
	
	private void initActionBar(){
		ActionBar bar = getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setIcon(R.drawable.home_button_music);
		updateActionBar(0);
	}
	
	private void initParam() {
		if(this.getIntent() != null) {
			mIsFilterHideFile = this.getIntent().getBooleanExtra("filter_hiden", true);
			mOperable = this.getIntent().getBooleanExtra("music_operable", true);
		}
	}

	private void initView() {
		mAdapter = new ListViewCustomAdapter();
		mListView = (TListView) findViewById(R.id.listview_audio_detail);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AudioDetailListViewItem item = (AudioDetailListViewItem) parent.getItemAtPosition(position);
				item.onClick(view);
			}
		});
		if(mOperable) {
			mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					// Items come from asyncLoadData as MyAudioDetailListViewItem, so this cast
					// holds. Returning true consumes the press, so no normal click follows.
					MyAudioDetailListViewItem item = (MyAudioDetailListViewItem) parent.getItemAtPosition(position);
					boolean newChecked = !item.isSelected();
					item.setChecked((ImageView) view.findViewById(R.id.cb_music), newChecked);
					item.onCheckBoxClick(newChecked, item.getData());
					return true;
				}
			});
		}
		
		mBarLayout = (MusicBottomBar)findViewById(R.id.bottom_tool_bar);
		mBarLayout.setParams(mOnBottomBarListener, new FileOperator(this), CopyPathHelper.FileType.MUSIC);
	}
	
	@Override
	public void onBackPressed() {
		// The result must be set before finish() so the caller receives it.
		checkAndSetResult();
		this.finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	private void checkAndSetResult() {
		Log.v(TAG, "onBackPressed mIsRefresh:" + mIsRefresh);
        Intent intent = new Intent();     
        // The result code is always RESULT_OK; this boolean tells the caller whether it needs to
        // reload.
        intent.putExtra("file_changed", mIsRefresh); 
        setResult(RESULT_OK, intent); 		
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onStop() {
		showDaisyBar(false);
		super.onStop();
	}	
	@Override 
	protected void onDestroy() {
	    super.onDestroy();
	}
	
	/**
	 * 处理子页面返回结果
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 reports changes through the "file_changed" extra. Request 5 is the hide-list
		// screen started from the menu, and any RESULT_OK from it counts as a change.
		if(requestCode == 1 && data != null) {
			boolean isFileChanged = data.getBooleanExtra("file_changed", false);
			if (isFileChanged) {
				setDataChanged(true);
				mIsRefresh = true;
			}			
		} else if(requestCode == 5) {
			if(resultCode == RESULT_OK) {
				setDataChanged(true);
				mIsRefresh = true;
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// A read-only view offers only refresh.
		if(mOperable) {
			ViewHub.addOverflowItems(menu, R.string.refresh, R.string.menu_hide_list);
		} else {
			ViewHub.addOverflowItems(menu, R.string.refresh);
		}
		return true;
	}	
	
	/**
	 * 获取所有选中的文件
	 */
	public ArrayList<BaseFile> getSelectedFiles() {
		// Gathers the music file of each selected item, in adapter order.
		List<ListViewCustomItem> items = mAdapter.getSelectedItems();
		ArrayList<BaseFile> files = new ArrayList<BaseFile>();
		for (ListViewCustomItem tmp : items) {
			AudioDetailListViewItem audioItem = (AudioDetailListViewItem) tmp;
			BaseFile music = audioItem.getMusic();
			files.add(music);
		}
		return files;
	}
	
	/**
	 * 移除listviewitem
	 * @param file
	 */
	private void deleteListViewItem(TFile file) {
		// Finds the first item whose path equals the deleted file's path, animates it out, and
		// removes it from the adapter only when the animation ends.
		List<ListViewCustomItem> items = mAdapter.getData();
		for(ListViewCustomItem tmp : items) {
			AudioDetailListViewItem audioItem = (AudioDetailListViewItem) tmp;
			BaseFile music = audioItem.getMusic();
			if(music.getPath().equals(file.getPath())) {
				final ListViewCustomItem item = tmp;
				mListView.removeItemPos(mAdapter.getPos(item), new OnAnimatorEndListener() {
					@Override
					public void onAnimatorEnd() {
						mAdapter.remove(item);
						mAdapter.notifyDataSetChanged();
						int selectedSize = mAdapter.getSelectedItems().size();
						updateBarState(selectedSize, mAdapter.getCount());
					}
				});
				// Only the first matching path is handled.
				break;
			}
		}
		// This runs before the animation ends, so the counts still include the item. The callback
		// above counts again after removal, for example from 5 items down to 4.
		int selectedSize = mAdapter.getSelectedItems().size();
		updateBarState(selectedSize, mAdapter.getCount());
	}	
	
	/**
	 * 底部的工具栏
	 */
	DocumentBottomBar.OnOperatorListener mOnBottomBarListener = new DocumentBottomBar.OnOperatorListener() {
		@Override
		public List<BaseFile> getSelectedFile() {
			return getSelectedFiles();
		}
		@Override
		public void onSelectAll() {
			// Toggles the selection: 3 of 5 selected makes all 5 selected, while 5 of 5 clears
			// them. An empty list, 0 of 0, clears.
			int selectedNum = mAdapter.getSelectedItems().size();
			int total = mAdapter.getCount();
			AudioDetailActivity.this.onSelectAll(selectedNum != total);
		}
		@Override
		public void onCopyFinish(int copyedNum) {
			if(canHandleEvent() && copyedNum > 0) {
				mIsRefresh = true;
				asyncLoadData(false);
			}
		}
		
		@Override
		public void onMoveFinish(int movedNum) {
			if(canHandleEvent() && movedNum > 0) {
				mIsRefresh = true;
				asyncLoadData(false);
			}
		}
		
		@Override
		public void onDeleteFile(TFile file, boolean deleteSuc) {
			if(canHandleEvent() && deleteSuc) {
				deleteListViewItem(file);
			}
		}
		
		@Override
		public void onDeleteFinish(int deleteNum) {
			// Only the flag is set here, because each deleted item was already removed through
			// onDeleteFile.
			if(canHandleEvent() && deleteNum > 0) {
				mIsRefresh = true;
			}
		}

		@Override
		public void onSetRingtoneFinish() {
			// Reloads the list and broadcasts a change tagged with this activity's hashCode, but
			// leaves mIsRefresh unchanged.
			asyncLoadData(false);
			TBroadcastSender.audioFileChanged(mContext, AudioDetailActivity.this.hashCode());
		}

		@Override
		public void onRenameFinish(String newPath) {
			mIsRefresh = true;
			asyncLoadData(false);
			TBroadcastSender.audioFileChanged(mContext, AudioDetailActivity.this.hashCode());
		}

		@Override
		public void onCompressFinish(String zipName) {
			// Clears the selection once compression is done.
			AudioDetailActivity.this.onSelectAll(false);
		}
	};
	
	class MyAudioDetailListViewItem extends AudioDetailListViewItem {
		public MyAudioDetailListViewItem(Context mContext, MusicVo music) {
			super(mContext, music, AudioDetailActivity.this.mGroupType, AudioDetailActivity.this.mOperable);
		}
		
		@Override
		public void onCheckBoxClick(boolean isChecked, MusicVo music) {
			// The item's checked state has already been changed when this runs, so the adapter's
			// count includes it.
			int selectedSize = mAdapter.getSelectedItems().size();
			Log.i("ListFragment", "选择文件为："+selectedSize);
			updateBarState(selectedSize, mAdapter.getCount());
		}

		@Override
		public void onClick(View view) {
			int selectedSize = mAdapter.getSelectedItems().size();
			// While any item is selected, a tap toggles this item; otherwise it opens the file.
			// super.onClick runs in both cases.
			final boolean isCheckedState = selectedSize != 0;
			if(isCheckedState) {
				mChecked = !mChecked;
				setChecked((ImageView) view.findViewById(R.id.cb_music), mChecked);
				onCheckBoxClick(mChecked, mData);
			} else {
				IntentBuilder.openFile(AudioDetailActivity.this, mData);
			}
			super.onClick(view);
		}
		
	}
	
	
	/**
	 * Sets every item to the same state, then counts the selection again from the adapter instead
	 * of assuming all or none.
	 */
	public void onSelectAll(boolean isAllChecked) {
		int total = mAdapter.getCount();
		for (int i = 0; i < total; i++) {
			AudioDetailListViewItem item = (AudioDetailListViewItem) mAdapter.getItem(i);
			item.setSelected(isAllChecked);
		}
		mAdapter.notifyDataSetChanged();
		int selectedSize = mAdapter.getSelectedItems().size();
		updateBarState(selectedSize, total);
	}
	
	private void updateBarState(int selectedSize, int total) {
		setTopBarSelectedNum(selectedSize);
		// Select-all is on only when every item is selected, and also when both counts are 0.
		setSelectAllState(selectedSize == total);
		mBarLayout.setSelectNum(selectedSize, total);
		updateActionBar(total);
	}
	
	private void updateActionBar(int total) {
		ActionBar bar = getSupportActionBar();
		// The name is read again from "group_name" on each call and shown with the count, such as
		// "Rock (12)".
		mTitle = getIntent().getStringExtra("group_name");
		if(mAdapter != null) {
			bar.setTitle(mTitle + " (" + total + ")");
		} else {
			bar.setTitle(mTitle);
		}		
	}
	
	
	@Override
	protected boolean isDataEmpty() {
		return mAdapter.isEmpty();
	}	
	@Override
	protected void asyncLoadData(boolean isUseCache) {
		Intent intent = getIntent();
		// Group type and id are read again on every load and default to 0 when missing.
		mGroupType = intent.getIntExtra("group_type", 0);
		mGroupId = intent.getLongExtra("group_id", 0);

		// Clears the selection first so that no stale selection outlasts the reload.
		onSelectAll(false);
		new TAsyncTask<Object, Void, List<ListViewCustomItem>>() {
			@Override
			protected List<ListViewCustomItem> doInBackground(Object... params) {
				// Cancellation is checked both before and after the query, which may take a while.
				if(isCancelled()) {
					Log.w(TAG, "doInBackground activity is stop");
					return null;
				}
				List<MusicVo> musicList;
				// 分组类型 4 按文件夹查询
				if(mGroupType == 4) {
					musicList = new MusicFolders().queryMusicFileData(mContext, mGroupId, -1, -1);
				} else {
					musicList = MusicGroup.getInstance().queryMusicFileData(mContext, mGroupType, mGroupId, -1, -1);
				}
				// A null query result returns null, and onPostExecute then clears the adapter.
				if(musicList == null) {
					return null;
				} else if(isCancelled()) {
					Log.w(TAG, "doInBackground activity is stop");
					return null;
				}
				
				HideFileManager hideMgr = new HideFileManager();
				List<ListViewCustomItem> musicItemList = new ArrayList<ListViewCustomItem>();
				for(MusicVo music : musicList) {
					// The 1 passed here is the same value sent as "type" when the hide-list screen
					// is opened.
					if(mIsFilterHideFile && hideMgr.isHideFuzzyMatching(mContext, music.getPath(), 1)) {
						continue;
					}
					AudioDetailListViewItem item = new MyAudioDetailListViewItem(AudioDetailActivity.this, music);
					musicItemList.add(item);
				}
				return musicItemList;
			}
			
			
			protected void onPreExecute() {
				showDaisyBar(true);
			}
			
			@Override
			protected void onPostExecute(List<ListViewCustomItem> result) {
				super.onPostExecute(result);
				if(isCancelled() || !canHandleEvent()) {
					return;
				}

				if(result == null) {
					mAdapter.clear();
				} else {
					mAdapter.setData(result);
				}

				showDaisyBar(false);
				mAdapter.notifyDataSetChanged();
				// Only the title count is refreshed here; the selection was already cleared before
				// the load.
				updateActionBar(mAdapter.getCount());
			}
			
		}.execute();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		if (item.getItemId() == android.R.id.home) {
			checkAndSetResult();
			this.finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		} else if (item.getTitle().equals(StringUtils.getStr(mContext, R.string.refresh))) {
			onSelectAll(false);
			asyncLoadData(false);
			TInfoc.onEvent("music_manul_refresh");
		} else if(item.getTitle().equals(StringUtils.getStr(mContext, R.string.menu_hide_list))) {
			Intent it = new Intent(this, TCommonHidenActivity.class);
			it.putExtra("type", 1);
			// Request code 5 is handled in onActivityResult, which marks the data as changed.
			startActivityForResult(it, 5);
				
		}else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	private void setTopBarSelectedNum(int num) {
		// Finishing the mode runs onDone, which nulls mMode and mModeCallback.
		if(num == 0) {
			if (mMode != null) {
				mMode.finish();
			}
		} else {
			if (mMode == null) {
				// The action mode is created only on the first selection and reused while it stays
				// open.
				mModeCallback = new TSelectActionModeCallback(getBaseContext(), getMenuInflater()) {
					@Override
					protected void onSelectAll(boolean selected) {
						AudioDetailActivity.this.onSelectAll(selected);
						super.onSelectAll(selected);
					}
					@Override
					protected void onDone() {
						// The fields are nulled before onSelectAll(false) is called. The resulting
						// setTopBarSelectedNum(0) therefore finds no mode and does not finish it a
						// second time.
						AudioDetailActivity.this.mMode = null;
						AudioDetailActivity.this.mModeCallback = null;
						// If the mode is dismissed while items are still selected, the selection
						// is cleared so the list matches.
						if(mAdapter.getSelectedNum() > 0) {
							AudioDetailActivity.this.onSelectAll(false);
						}
						super.onDone();
					}
				};
				mMode = startSupportActionMode(mModeCallback);
			}
			// The title is filled with the count through the actionbar_selected_num format string.
			String title = String.format(getString(R.string.actionbar_selected_num), num);
			mMode.setTitle(title);
		}
	}

	private void setSelectAllState(boolean isAll) {
		// Does nothing when no action mode is open.
		if (mModeCallback != null) {
			mModeCallback.setSelectAll(isAll);
		}
	}
}
