/*
 * Shows the device's ringtones in a list, lets the user select rows and act on them through a
 * bottom bar, and keeps the top and bottom bar counts in step with the selection. asyncLoadData
 * clears the selection, queries ringtones off the main thread through RingtonesRender, drops paths
 * that HideFileManager reports as hidden, and fills the shared adapter with MyRingtonsListViewItem
 * rows. Row clicks, long clicks, select-all and deletions all end in updateBarState, which pushes
 * the selected and total counts to AudioActivity and MusicBottomBar. Changes made here are
 * announced through TBroadcastSender tagged with this fragment's hashCode, and the receiver
 * registered between onStart and onStop reloads only for broadcasts carrying a different sender
 * hash.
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
import com.galrevik.filemanager.common.CopyPathHelper;
import com.galrevik.filemanager.common.IntentBuilder;
import com.galrevik.filemanager.core.TFile;
import com.galrevik.filemanager.datacenter.music.RingtonesRender;
import com.galrevik.filemanager.entities.BaseFile;
import com.galrevik.filemanager.entities.MusicVo;
import com.galrevik.filemanager.entities.listviewitem.ListViewCustomItem;
import com.galrevik.filemanager.entities.listviewitem.RingtonsListViewItem;
import com.galrevik.filemanager.listener.ActionBarListener;
import com.galrevik.filemanager.sql.HideFileManager;
import com.galrevik.filemanager.ui.FileOperator;
import com.galrevik.filemanager.ui.TBaseFragment;
import com.galrevik.filemanager.ui.ViewHub;
import com.galrevik.filemanager.ui.customview.DocumentBottomBar;
import com.galrevik.filemanager.ui.customview.MusicBottomBar;
import com.galrevik.filemanager.ui.customview.OnAnimatorEndListener;
import com.galrevik.filemanager.ui.customview.TListView;
import com.galrevik.filemanager.ui.hiden.TCommonHidenActivity;
import com.galrevik.filemanager.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class RingtonsFragment extends TBaseFragment implements
		ActionBarListener {
	protected static final String TAG = RingtonsFragment.class.getSimpleName();
	private Context mContext;
	private ListViewCustomAdapter mAdapter;
	private View mView;
	private TListView mListView;
	private MusicBottomBar mBarLayout;
	private AudioActivity aty;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext = getActivity().getBaseContext();
		mAdapter = new ListViewCustomAdapter();
		// The host must be an AudioActivity; the cast fails for any other activity, and aty is
		// used later for bar updates and receiver registration.
		aty = (AudioActivity) getActivity();
		mView = initView(inflater, container);
		// An immediate change reloads at once; otherwise the change is only flagged through
		// setDataChanged for TBaseFragment to act on.
		aty.setOnDataChangeListener(new AudioActivity.OnDataChanageListener() {

			@Override
			public void onDataChange(boolean immediate) {
				if (immediate) {
					asyncLoadData(false);
				} else {
					setDataChanged(true);
				}
			}
		});
		setHasOptionsMenu(true);
		return mView;
	};

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		ViewHub.addOverflowItems(menu, R.string.refresh,
				R.string.menu_hide_list);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		// Overflow items are added by string resource, so the selected item is identified by
		// comparing its title text; refresh and anything else fall through to the base class.
		if (item.getTitle().equals(
				StringUtils.getStr(mContext, R.string.menu_hide_list))) {
			Intent intent = new Intent(getActivity(),
					TCommonHidenActivity.class);
			intent.putExtra("type", 1);
			// Starting through the activity means the result for request code 5 is delivered to
			// the activity's onActivityResult, not to this fragment.
			getActivity().startActivityForResult(intent, 5);
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	@Override
	public void onDoneClick() {
		// Nothing is cleared when no row is selected, so Done then leaves the list and bars
		// untouched.
		if (mAdapter.getSelectedNum() > 0) {
			onSelectAll(false);
		}
	}

	@Override
	public void onSelectAllClick(boolean selected) {
		onSelectAll(selected);
	}

	/**
	 * 初始化View。
	 * 
	 * @param inflater
	 * @param container
	 * @return
	 */
	private View initView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.listview_music, container, false);
		mListView = (TListView) view.findViewById(R.id.listview_music);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ListViewCustomItem item = (ListViewCustomItem) parent
						.getItemAtPosition(position);
				item.onClick(view);
			}
		});
		mListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> listView,
							View view, int index, long id) {
						// A long click flips the row's selection, redraws its check image, then
						// lets onCheckBoxClick recount; returning true consumes the event so
						// onItemClick does not also fire.
						MyRingtonsListViewItem item = (MyRingtonsListViewItem) listView
								.getItemAtPosition(index);
						boolean checked;
						if (item.isSelected()) {
							checked = false;
						} else {
							checked = true;
						}
						ImageView checkBox = (ImageView) view
								.findViewById(R.id.cb_music);
						item.setChecked(checkBox, checked);
						item.onCheckBoxClick(checked, item.getData());
						return true;
					}
				});

		mBarLayout = (MusicBottomBar) view.findViewById(R.id.bottom_tool_bar);
		// The bottom bar reports its operations back through mOnBottomBarListener and reads the
		// current selection from it.
		mBarLayout.setParams(mOnBottomBarListener, new FileOperator(
				getActivity()), CopyPathHelper.FileType.MUSIC);
		return view;
	}

	// 列表项选择状态改变时需要更新底部栏状态
	class MyRingtonsListViewItem extends RingtonsListViewItem {

		public MyRingtonsListViewItem(Context mContext, MusicVo music) {
			super(mContext, music);
		}

		@Override
		public void onCheckBoxClick(boolean isChecked, MusicVo music) {
			// The arguments are ignored; the counts are always recomputed from the adapter's
			// current selection.
			int selectedSize = mAdapter.getSelectedItems().size();
			updateBarState(selectedSize, RingtonsFragment.this.mAdapter.getCount());
		}

		@Override
		public void onClick(View view) {
			// Selection mode means at least one row is selected: a tap then toggles this row,
			// otherwise it opens the file; super.onClick runs in both cases.
			boolean isCheckedState = mAdapter.getSelectedItems().size() != 0;
			if (isCheckedState) {
				mChecked = !mChecked;
				ImageView checkBox = (ImageView) view.findViewById(R.id.cb_music);
				setChecked(checkBox, mChecked);
				onCheckBoxClick(mChecked, mData);
			} else {
				IntentBuilder.openFile(getActivity(),this.mData);
				Log.v(TAG, "path:" + mData.getPath());
			}
			super.onClick(view);

		}

	}

	/**
	 * Callbacks from the bottom bar; most reload or update only when canHandleEvent allows it, and
	 * those that change files notify other listeners with this fragment's hash.
	 */
	DocumentBottomBar.OnOperatorListener mOnBottomBarListener = new DocumentBottomBar.OnOperatorListener() {

		@Override
		public List<BaseFile> getSelectedFile() {
			return getSelectedFiles();
		}

		@Override
		public void onSelectAll() {
			// Toggles between all and none: with 3 of 5 selected every row becomes selected, with
			// 5 of 5 every row is cleared.
			int selectedNum = mAdapter.getSelectedItems().size();
			int total = mAdapter.getCount();
			RingtonsFragment.this.onSelectAll(selectedNum != total);
		}

		@Override
		public void onCopyFinish(int copyedNum) {
			// A copy that copied nothing neither reloads nor broadcasts.
			if (canHandleEvent()) {
				if (copyedNum > 0) {
					asyncLoadData(false);
					TBroadcastSender.audioFileChanged(mContext, RingtonsFragment.this.hashCode());
				}
			}
		}

		@Override
		public void onDeleteFile(TFile file, boolean deleteSuc) {
			if (canHandleEvent()) {
				if (deleteSuc) {
					// Rows are removed one by one as each file deletion reports success, so no
					// reload is needed afterwards.
					deleteListViewItem(file);
				}
			}
		}

		@Override
		public void onDeleteFinish(int deleteNum) {
			if (canHandleEvent()) {
				if (deleteNum > 0) {
					// Only other listeners are told; this list was already trimmed by
					// onDeleteFile.
					TBroadcastSender.audioFileChanged(mContext, RingtonsFragment.this.hashCode());
				}
			}
		}

		@Override
		public void onSetRingtoneFinish() {
			// Clearing the selection also refreshes both bars through updateBarState.
			RingtonsFragment.this.onSelectAll(false);
			TBroadcastSender.audioFileChanged(mContext, RingtonsFragment.this.hashCode());
		}

		@Override
		public void onRenameFinish(final String newPath) {
			// The renamed path is not used; the whole list is reloaded instead.
			asyncLoadData(false);
			TBroadcastSender.audioFileChanged(mContext, RingtonsFragment.this.hashCode());
		}

		@Override
		public void onCompressFinish(String path) {
			RingtonsFragment.this.onSelectAll(false);
		}

		@Override
		public void onMoveFinish(int movedNum) {
			if (canHandleEvent()) {
				if (movedNum > 0) {
					asyncLoadData(false);
					TBroadcastSender.audioFileChanged(mContext, RingtonsFragment.this.hashCode());
				}
			}

		}
	};

	/** 获取选中的文件 */
	private ArrayList<BaseFile> getSelectedFiles() {
		// Each selected row is cast to RingtonsListViewItem and its MusicVo is collected as a
		// BaseFile, in the adapter's selection order.
		List<ListViewCustomItem> items = mAdapter.getSelectedItems();
		ArrayList<BaseFile> files = new ArrayList<BaseFile>();
		for (ListViewCustomItem item : items) {
			RingtonsListViewItem musicItem = (RingtonsListViewItem) item;
			BaseFile music = musicItem.getData();
			files.add(music);
		}
		return files;
	}

	// 删除文件后更新adapter
	private void deleteListViewItem(TFile file) {
		List<ListViewCustomItem> items = mAdapter.getData();
		for (final ListViewCustomItem item : items) {
			RingtonsListViewItem ringtoneItem = (RingtonsListViewItem) item;
			BaseFile ringtone = ringtoneItem.getData();
			// Rows are matched by path, and only the first matching row is removed before the loop
			// stops.
			if (ringtone.getPath().equals(file.getPath())) {
				// The row leaves the adapter only when the removal animation ends, which is why
				// the counts are refreshed again inside the callback.
				mListView.removeItemPos(mAdapter.getPos(item),
						new OnAnimatorEndListener() {

							@Override
							public void onAnimatorEnd() {
								mAdapter.remove(item);
								mAdapter.notifyDataSetChanged();
								int selectedSize = mAdapter.getSelectedItems()
										.size();
								updateBarState(selectedSize,
										mAdapter.getCount());
							}
						});
				break;
			}
		}
		// This update runs before the animation finishes, so at this point the total still
		// includes the row being removed.
		int selectedSize = mAdapter.getSelectedItems().size();
		updateBarState(selectedSize, mAdapter.getCount());
	}

	/**
	 * 全选／取消全选。
	 * 
	 * @param isAllChecked
	 */
	private void onSelectAll(boolean isAllChecked) {
		// Every row gets the same selected state before a single notifyDataSetChanged redraws the
		// list.
		int total = mAdapter.getCount();
		for (int i = 0; i < total; i++) {
			RingtonsListViewItem item = (RingtonsListViewItem) mAdapter
					.getItem(i);
			item.setSelected(isAllChecked);
		}
		mAdapter.notifyDataSetChanged();
		int selectedSize = mAdapter.getSelectedItems().size();
		updateBarState(selectedSize, total);
	}

	public boolean isAllselected() {
		// mAdapter is created in onCreateView, so before that this reports false.
		return mAdapter == null ? false : mAdapter.isAllSelected();
	}

	@Override
	protected boolean isDataEmpty() {
		return mAdapter.isEmpty();
	}

	@Override
	protected void asyncLoadData(boolean isUseCache) {
		// The selection is cleared before reloading so stale selected rows do not survive into the
		// new data and the bars reset to zero.
		onSelectAll(false);
		new TAsyncTask<Object, Void, List<ListViewCustomItem>>() {
			@Override
			protected List<ListViewCustomItem> doInBackground(Object... params) {
				if (isCancelled()) {
					Log.w(TAG, "doInBackground activity is stop");
					return null;
				} else {
					return getSongListViewItem(mContext);
				}
			}

			@Override
			protected void onPreExecute() {
				showDaisyBar(true);
			}

			@Override
			protected void onPostExecute(List<ListViewCustomItem> result) {
				super.onPostExecute(result);
				if (isCancelled()) {
					Log.w(TAG, "doInBackground activity is stop");
				} else {
					// Results are applied only while the fragment can handle events; otherwise the
					// loaded list is discarded and the progress bar stays as it was.
					if (canHandleEvent()) {
						// A null result comes from a cancelled doInBackground and empties the
						// list.
						if (result == null) {
							mAdapter.clear();
						} else {
							mAdapter.setData(result);
						}
						mAdapter.notifyDataSetChanged();
						showDaisyBar(false);
						aty.updateActionBarCount(2,mAdapter.getCount());
						ViewHub.setEmptyView(mContext, mListView,
								R.string.empty_tip_ringtone_folder);
					}
				}
			}
		}.execute();
	}

	/**
	 * 查询铃声，过滤掉隐藏的文件后生成列表项。
	 * 
	 * @param ctx
	 * @return
	 */
	private List<ListViewCustomItem> getSongListViewItem(Context ctx) {
		RingtonesRender ringtones = new RingtonesRender(ctx);
		List<MusicVo> songsFileList = ringtones.getRingtones(-1, -1);
		List<ListViewCustomItem> itemList = new ArrayList<ListViewCustomItem>();
		// A null query result yields an empty list rather than null.
		if (songsFileList != null) {
			HideFileManager hideMgr = new HideFileManager();
			for (MusicVo music : songsFileList) {
				// Hidden ringtones are skipped, so the list and its count cover only visible
				// files.
				if (hideMgr.isHideFuzzyMatching(mContext, music.getPath(),
						1)) {
					continue;
				}

				MyRingtonsListViewItem item = new MyRingtonsListViewItem(
						mContext, music);
				itemList.add(item);
			}
		}
		return itemList;
	}

	/**
	 * 更新顶栏选中数、全选状态、计数以及底部栏状态
	 * 
	 * @param selectedNum
	 * @param totalNum
	 */

	private void updateBarState(int selectedNum, int totalNum) {
		aty.setTopBarSelectedNum(selectedNum);
		// With an empty list 0 equals 0, so the select-all state is reported as on.
		aty.setSelectAllState(selectedNum == totalNum);
		aty.updateActionBarCount(2, totalNum);
		mBarLayout.setSelectNum(selectedNum, totalNum);
	}

	private BroadcastReceiver mFileChangedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A broadcast without the sender extra gets -1, which is treated as coming from
			// another sender.
			int senderHashCode = intent.getIntExtra(TBroadcastSender.EXTRA_SENDER_HASHCODE, -1);
			if (TBroadcastSender.ACTION_AUDIO_FILE_CHANGED.equals(action)) {
				// Broadcasts sent by this fragment are ignored because it already reloaded or
				// updated its own list.
				if (senderHashCode != RingtonsFragment.this.hashCode()) {
					Log.d(TAG, "RingtonsFragment收到音乐文件改变广播，重新刷新数据");
					asyncLoadData(false);
				}
			}
		}

	};

	@Override
	public void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter(
				TBroadcastSender.ACTION_AUDIO_FILE_CHANGED);
		// Registration here is paired with the unregister in onStop, so updates arrive only while
		// the fragment is started.
		aty.registerReceiver(mFileChangedReceiver, filter);
	}

	@Override
	public void onStop() {
		super.onStop();
		aty.unregisterReceiver(mFileChangedReceiver);
		showDaisyBar(false);
	}
}
