/*
 * Lists audio files in a selectable list inside AudioActivity, with a bottom bar for file
 * operations and action-bar counters that follow the selection. asyncLoadData runs
 * getSongListViewItem in the background, which reads songs from the document cache or queries
 * MusicGroup. It then sorts them by the saved music sort preference and, on a fresh query, drops
 * hidden files. Each selection change ends in updateBarState, which sends the counts to the
 * activity and the bottom bar. File operations reported through mOnBottomBarListener reload the
 * list and broadcast ACTION_AUDIO_FILE_CHANGED tagged with this fragment's hashCode, and
 * mFileChangedReceiver (registered from onStart to onStop) reloads only on broadcasts from other
 * senders. onCreateView must run first, since it sets aty, mAdapter and mBarLayout, which the
 * other methods use without null checks.
 */
package com.galrevik.filemanager.ui.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.adapter.ListViewCustomAdapter;
import com.galrevik.filemanager.broadcast.TBroadcastSender;
import com.galrevik.filemanager.cache.CacheManager;
import com.galrevik.filemanager.cache.DocCache;
import com.galrevik.filemanager.common.CopyPathHelper;
import com.galrevik.filemanager.common.IntentBuilder;
import com.galrevik.filemanager.common.SpConfig;
import com.galrevik.filemanager.core.TFile;
import com.galrevik.filemanager.datacenter.music.MusicGroup;
import com.galrevik.filemanager.entities.BaseFile;
import com.galrevik.filemanager.entities.MusicVo;
import com.galrevik.filemanager.entities.listviewitem.ListViewCustomItem;
import com.galrevik.filemanager.entities.listviewitem.SongsListViewItem;
import com.galrevik.filemanager.listener.ActionBarListener;
import com.galrevik.filemanager.sql.HideFileManager;
import com.galrevik.filemanager.ui.FileOperator;
import com.galrevik.filemanager.ui.FileSortDialogFragment;
import com.galrevik.filemanager.ui.TBaseFragment;
import com.galrevik.filemanager.ui.ViewHub;
import com.galrevik.filemanager.ui.activities.BaseActivity;
import com.galrevik.filemanager.ui.customview.DocumentBottomBar;
import com.galrevik.filemanager.ui.customview.MusicBottomBar;
import com.galrevik.filemanager.ui.customview.OnAnimatorEndListener;
import com.galrevik.filemanager.ui.customview.TListView;
import com.galrevik.filemanager.ui.hiden.TCommonHidenActivity;
import com.galrevik.filemanager.utils.FileUtils;
import com.galrevik.filemanager.utils.SortMethod;
import com.galrevik.filemanager.utils.SortType;
import com.galrevik.filemanager.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class SongsFragment extends TBaseFragment implements ActionBarListener {
	protected static final String TAG = SongsFragment.class.getSimpleName();
	private TListView mListView;
	private ListViewCustomAdapter mAdapter;
	private MusicBottomBar mBarLayout;
	private Context mContext;
	/**
	 * Host activity cast from getActivity() in onCreateView; updateBarState, onStart and onStop
	 * call it directly, so they depend on onCreateView having run.
	 */
	private AudioActivity aty;
	private View mView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext = getActivity().getBaseContext();
		mAdapter = new ListViewCustomAdapter();

		aty = (AudioActivity) getActivity();
		mView = initView(inflater, container);
		aty.setOnDataChangeListener(new AudioActivity.OnDataChanageListener() {
			@Override
			public void onDataChange(boolean immediate) {
				// An immediate change reloads now. Otherwise the data is just marked as changed.
				if (immediate) {
					asyncLoadData(false);
				} else {
					setDataChanged(true);//标记数据已改变
				}
			}
		});
		// Without this flag onCreateOptionsMenu is never called for this fragment.
		setHasOptionsMenu(true);
		return mView;
	}

	@Override
	public void onDoneClick() {
		// Clears the selection only when something is selected, so pressing Done with nothing
		// chosen skips the redraw and bar update.
		if (mAdapter.getSelectedNum() > 0) {
			onSelectAll(false);
		}
	}

	@Override
	public void onSelectAllClick(boolean isCheck) {
		onSelectAll(isCheck);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// onOptionsItemSelected tells these items apart by their title text rather than by id, so
		// the titles must match the same string resources.
		ViewHub.addOverflowItems(menu, R.string.refresh,
				R.string.menu_sort_text, R.string.menu_hide_list);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		String menuTitle = item.getTitle().toString();
		if (menuTitle.equals(StringUtils.getStr(aty, R.string.menu_sort_text))) {
			FileSortDialogFragment dialog = new FileSortDialogFragment();
			// The preference holds an index into SortType.values(); a stored index outside that
			// range would throw ArrayIndexOutOfBoundsException here.
			SortType sortType = SortType.values()[SpConfig
					.getMusicSortMethod(mContext)];
			boolean isDesc = SpConfig.getMusicSortOrder(mContext);
			SortMethod sortMethod = new SortMethod(sortType, isDesc);
			dialog.setSortMethod(sortMethod);
			dialog.setListener(new FileSortDialogFragment.Listener() {
				@Override
				public void onDescClick(SortMethod sortMethod) {
					sortFile(sortMethod);
					SpConfig.setMusicSortOrder(mContext, true);
					SpConfig.setMusicSortMethod(mContext,
							sortMethod.getSortType());
				}

				@Override
				public void onAscClick(SortMethod sortMethod) {
					sortFile(sortMethod);
					SpConfig.setMusicSortOrder(mContext, false);
					SpConfig.setMusicSortMethod(mContext,
							sortMethod.getSortType());
				}
			});
			((BaseActivity) getActivity()).showDialogFragment(dialog);
		} else if (item.getTitle().equals(
				StringUtils.getStr(mContext, R.string.menu_hide_list))) {
			Intent intent = new Intent(getActivity(),
					TCommonHidenActivity.class);
			intent.putExtra("type", 1);
			// Started from the activity, not the fragment, so the result with request code 5 goes
			// to the activity's onActivityResult.
			getActivity().startActivityForResult(intent, 5);
		} else {
			consumed = super.onOptionsItemSelected(item);
		}

		return consumed;
	}

	/**
	 * Re-sorts the songs already in the adapter without querying again, and builds fresh item
	 * objects, so any selection is lost.
	 */
	private void sortFile(final SortMethod sortMethod) {
		new TAsyncTask<Object, Void, List<ListViewCustomItem>>() {

			@Override
			protected List<ListViewCustomItem> doInBackground(Object... params) {
				if (isCancelled()) {
					return null;
				}
				List<ListViewCustomItem> dataList = new ArrayList<ListViewCustomItem>();
				List<ListViewCustomItem> datas = mAdapter.getData();
				if (datas == null) {
					return null;
				}
				if (isCancelled()) {
					return null;
				}
				List<MusicVo> data = new ArrayList<MusicVo>();
				for (ListViewCustomItem item : datas) {
					// The cast holds because both this method and getSongListViewItem fill the
					// adapter only with MySongsListViewItem.
					MySongsListViewItem sItem = (MySongsListViewItem) item;
					data.add(sItem.getData());
				}
				FileUtils.sortFiles(mContext, data, sortMethod);
				for (MusicVo f : data) {
					dataList.add(new MySongsListViewItem(mContext, f));
				}
				return dataList;
			}

			@Override
			protected void onPostExecute(List<ListViewCustomItem> result) {
				if (!canHandleEvent()) {
					return;
				}
				mAdapter.setData(result);
				mAdapter.notifyDataSetChanged();
				// The new items start unselected, so the bars drop the old selection too.
				updateBarState(mAdapter.getSelectedItems().size(), mAdapter.getCount());
				super.onPostExecute(result);
			}

		}.execute();

	}

	private View initView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.listview_music, container, false);
		mListView = (TListView) view.findViewById(R.id.listview_music);
		mListView.setAdapter(mAdapter);

        // The item's own onClick decides whether a tap opens the song or toggles its selection.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListViewCustomItem item = (ListViewCustomItem) parent.getItemAtPosition(position);
                item.onClick(view);
            }
        });
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press toggles the row whether or not select mode is on, so it is how the
                // first item gets selected; returning true consumes the event so no plain click
                // follows.
                MySongsListViewItem item = (MySongsListViewItem) parent.getItemAtPosition(position);
                boolean infoCheckState = !item.isSelected();
                item.setChecked((ImageView) view.findViewById(R.id.cb_music), infoCheckState);
                item.onCheckBoxClick(infoCheckState, item.getData());
                return true;
            }
        });

		mBarLayout = (MusicBottomBar) view.findViewById(R.id.bottom_tool_bar);
		mBarLayout.setParams(mOnBottomBarListener,
				new FileOperator(getActivity()), CopyPathHelper.FileType.MUSIC);
		return view;
	}

	/**
	 * Non-static inner class so item callbacks can reach mAdapter and updateBarState of this
	 * fragment.
	 */
	class MySongsListViewItem extends SongsListViewItem {

		public MySongsListViewItem(Context context, MusicVo data) {
			super(context, data);
		}

		@Override
		public void onCheckBoxClick(boolean isChecked, MusicVo data) {
			int selectNum = mAdapter.getSelectedItems().size();
			updateBarState(selectNum, mAdapter.getCount());
		}

		@Override
		public void onClick(View v) {
			// Select mode means at least one item is selected. For example, with 2 songs selected,
			// tapping a third toggles it and the bars show 3 instead of the song opening.
			boolean selectMode = mAdapter.getSelectedItems().size() != 0;
			if (selectMode) {
				mChecked = !mChecked;
				setChecked((ImageView) v.findViewById(R.id.cb_music), mChecked);
				onCheckBoxClick(mChecked, mData);
			} else {
				IntentBuilder.openFile(getActivity(), mData);
				Log.v(TAG, "path:" + mData.getPath());
			}
			super.onClick(v);
		}
	}

	/**
	 * Collects the songs behind the selected rows; the bottom bar gets them through
	 * getSelectedFile for its operations.
	 */
	public ArrayList<BaseFile> getSelectedFiles() {
		List<ListViewCustomItem> items = mAdapter.getSelectedItems();
		ArrayList<BaseFile> files = new ArrayList<BaseFile>();

		for (ListViewCustomItem item : items) {
			SongsListViewItem songsItem = (SongsListViewItem) item;
			BaseFile song = songsItem.getSong();
			files.add(song);
		}
		return files;
	}

	/**
	 * Finds the first row whose song path equals the deleted file's path and animates it out; the
	 * row is removed from the adapter only when the animation ends.
	 */
	private void deleteListViewItem(TFile file) {
		List<ListViewCustomItem> items = mAdapter.getData();
		for (final ListViewCustomItem item : items) {
			SongsListViewItem songsItem = (SongsListViewItem) item;
			BaseFile song = songsItem.getSong();
			if (song.getPath().equals(file.getPath())) {
				mListView.removeItemPos(mAdapter.getPos(item),
						new OnAnimatorEndListener() {
							@Override
							public void onAnimatorEnd() {
								mAdapter.remove(item);
								mAdapter.notifyDataSetChanged();
								// The selected count is reported as 0 after a removal, whatever
								// was selected before.
								updateBarState(0, mAdapter.getCount());
							}
						});
				// Only the first row with a matching path is removed.
				break;
			}
		}
	}

	public void onSelectAll(boolean isAll) {
		if (mAdapter == null) {
			return;
		}
		// Sets the flag on every item, then reads the count back from the adapter, so the bars
		// show what the adapter actually reports.
		int totalNum = mAdapter.getCount();
		for (int i = 0; i < totalNum; i++) {
			SongsListViewItem data = (SongsListViewItem) mAdapter.getItem(i);
			data.setSelected(isAll);
		}
		mAdapter.notifyDataSetChanged();
		int selectNum = mAdapter.getSelectedItems().size();
		updateBarState(selectNum, totalNum);
	}

	public boolean isAllselected() {
		return mAdapter == null ? false : mAdapter.isAllSelected();
	}

	@Override
	protected boolean isDataEmpty() {
		return mAdapter == null || mAdapter.isEmpty();
	}

	@Override
	protected void asyncLoadData(final boolean isUseCache) {
		// Any selection is cleared before reloading, because the reload replaces all item objects.
		onSelectAll(false);
		new TAsyncTask<Object, Void, List<ListViewCustomItem>>() {

			@Override
			protected void onPreExecute() {
				showDaisyBar(true);
			}

			@Override
			protected List<ListViewCustomItem> doInBackground(Object... params) {
				if (isCancelled()) {
					Log.w(TAG, "doInBackground activity is stop");
					return null;
				}
				// isUseCache false forces getSongListViewItem to query instead of reading the
				// cache.
				return getSongListViewItem(mContext, !isUseCache);
			}

			@Override
			protected void onPostExecute(List<ListViewCustomItem> result) { // 参数是doInBackground的返回值
				super.onPostExecute(result);
				if (isCancelled()) {
					Log.w(TAG, "doInBackground activity is stop");
					return;
				}
				if (!canHandleEvent()) {
					return;
				}

				// A null result empties the list rather than keeping stale rows.
				if (result == null) {
					mAdapter.clear();
				} else {
					mAdapter.setData(result);
				}
				mAdapter.notifyDataSetChanged();

				showDaisyBar(false);
				// A fresh list starts with nothing selected, so the selected count is 0.
				aty.updateActionBarCount(0, mAdapter.getCount());
				ViewHub.setEmptyView(mContext, mListView,
						R.string.empty_tip_music);
			}
		}.execute();
	}

	/**
	 * Reads the cached songs unless noUseCache is set or the cache is empty, in which case it
	 * queries MusicGroup. toUseCache records the source, because hidden files are filtered only
	 * after a fresh query. The filtered list is then written back to the cache, so later cached
	 * reads are already filtered. Example: a query returns 10 songs and 2 match hidden paths, so 8
	 * rows are returned and those 8 replace the 10 in the cache.
	 */
	private List<ListViewCustomItem> getSongListViewItem(Context ctx,
			boolean noUseCache) {
		DocCache cache = CacheManager.getInstance().getDocCache();
		List<MusicVo> data = cache.getSongs();
		boolean toUseCache = true;
		if (data == null || noUseCache) {// 缓存获取失败或只允许从数据库取
			data = MusicGroup.getInstance().queryMusicFileData(ctx, 0, -1L, -1,
					-1);
			// The raw query result is cached here and replaced by the filtered list after the
			// loop.
			cache.putSongs(data);
			toUseCache = false;
		}
		List<ListViewCustomItem> dataList = new ArrayList<ListViewCustomItem>();
		if (data == null) {
			return dataList;
		}
		SortType sortType = SortType.values()[SpConfig
				.getMusicSortMethod(mContext)];
		boolean isDesc = SpConfig.getMusicSortOrder(mContext);
		FileUtils.sortFiles(mContext, data, new SortMethod(sortType, isDesc));
		HideFileManager hideFileManager = null;
		List<MusicVo> dataAfterFilter = null;
		if(!toUseCache){
			hideFileManager = new HideFileManager();
			dataAfterFilter = new ArrayList<MusicVo>();
		}
		
		for (int i = 0; i < data.size(); i++) {
			MusicVo song = data.get(i);
			if (toUseCache) {
				SongsListViewItem item = new MySongsListViewItem(mContext, song);
				dataList.add(item);
			} else {
				// Kind 1 is passed for this list's hidden-file lookup; matching songs get no row
				// and stay out of the cached list.
				if (hideFileManager.isHideFuzzyMatching(mContext,
						song.getPath(), 1)) {
					continue;
				}
				SongsListViewItem item = new MySongsListViewItem(mContext, song);
				dataList.add(item);
				dataAfterFilter.add(song);
			}
		}
		if (!toUseCache) {
			Log.d(TAG,"music没使用缓存，保存过滤结果");
			cache.putSongs(dataAfterFilter);
		}
		return dataList;
	}

	/**
	 * Select-all shows as checked when selectNum equals totalNum, which includes an empty list (0
	 * of 0).
	 */
	public void updateBarState(int selectNum, int totalNum) {
		aty.setTopBarSelectedNum(selectNum);
		aty.setSelectAllState(selectNum == totalNum);
		aty.updateActionBarCount(0, totalNum);
		mBarLayout.setSelectNum(selectNum, totalNum);
	}


	/**
	 * Operations that change files on disk reload the list and broadcast with this fragment's
	 * hashCode, so its own receiver ignores the echo.
	 */
	DocumentBottomBar.OnOperatorListener mOnBottomBarListener = new DocumentBottomBar.OnOperatorListener() {

		@Override
		public List<BaseFile> getSelectedFile() {
			return getSelectedFiles();
		}

		@Override
		public void onSelectAll() {
			int selectNum = mAdapter.getSelectedItems().size();
			int totalNum = mAdapter.getCount();
			// Acts as a toggle: with 3 of 5 selected it selects all 5, and with 5 of 5 it clears
			// them.
			SongsFragment.this.onSelectAll(selectNum != totalNum);

		}

		@Override
		public void onCopyFinish(int successCopyNum) {
			if (canHandleEvent() && successCopyNum > 0) {
				asyncLoadData(false);
				TBroadcastSender.audioFileChanged(mContext, SongsFragment.this.hashCode());
			}

		}

		@Override
		public void onDeleteFile(TFile file, boolean deleteSuc) {
			if (canHandleEvent() && deleteSuc) {
				// Each file deleted successfully removes its row at once, without a full reload.
				deleteListViewItem(file);
			}
		}

		@Override
		public void onDeleteFinish(int successDelNum) {
			if (canHandleEvent()) {
				// Rows were already removed one by one in onDeleteFile, so only other listeners
				// are told here.
				TBroadcastSender.audioFileChanged(mContext, SongsFragment.this.hashCode());
			}
		}

		@Override
		public void onSetRingtoneFinish() {
			SongsFragment.this.onSelectAll(false);
			TBroadcastSender.audioFileChanged(mContext, SongsFragment.this.hashCode());
		}

		@Override
		public void onRenameFinish(String newDirPath) {
			asyncLoadData(false);
			TBroadcastSender.audioFileChanged(mContext, SongsFragment.this.hashCode());
		}

		@Override
		public void onCompressFinish(String compressPath) {
			SongsFragment.this.onSelectAll(false);

		}

		@Override
		public void onMoveFinish(int successMoveNum) {
			if (canHandleEvent() && successMoveNum > 0) {
				asyncLoadData(false);
				TBroadcastSender.audioFileChanged(mContext, SongsFragment.this.hashCode());
			}
		}
	};

	private BroadcastReceiver mFileChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// -1 is the fallback when the extra is missing, so such broadcasts are not treated as
			// this fragment's own unless its hashCode is -1.
			int senderHashCode = intent.getIntExtra(
					TBroadcastSender.EXTRA_SENDER_HASHCODE, -1);
			if (TBroadcastSender.ACTION_AUDIO_FILE_CHANGED.equals(action)) {
				if (senderHashCode != SongsFragment.this.hashCode()) {
					Log.d(TAG, "SongsFragment收到音乐文件改广播，重新刷新数据");
					asyncLoadData(false);
				}
			}

		}
	};

	@Override
	public void onStart() {
		super.onStart();
		IntentFilter intentFilter = new IntentFilter(
				TBroadcastSender.ACTION_AUDIO_FILE_CHANGED);
		// Registered here and unregistered in onStop, so the list only reloads from broadcasts
		// while the fragment is started.
		aty.registerReceiver(mFileChangedReceiver, intentFilter);
	}

	@Override
	public void onStop() {
		super.onStop();
		aty.unregisterReceiver(mFileChangedReceiver);
		// Hides the progress bar in case a load was still running when the fragment stopped.
		showDaisyBar(false);
	}

}
