/*
 * Shows the recordings returned by CallRecRender as a selectable list. A tap opens a recording,
 * and a long press selects it. A MusicBottomBar runs file operations on the selected entries.
 * asyncLoadData clears all selections, queries on a background task, and swaps the adapter
 * contents on the UI thread. Whenever the selection or item count changes, updateBarState pushes
 * both numbers to the host AudioActivity and the bottom bar. Operations that change files trigger
 * a reload and a broadcast tagged with this fragment's hash code, and a receiver registered
 * between onStart and onStop reloads on such broadcasts from other senders.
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
import com.galrevik.filemanager.datacenter.music.CallRecRender;
import com.galrevik.filemanager.entities.BaseFile;
import com.galrevik.filemanager.entities.MusicVo;
import com.galrevik.filemanager.entities.listviewitem.ListViewCustomItem;
import com.galrevik.filemanager.entities.listviewitem.RecordListViewItem;
import com.galrevik.filemanager.listener.ActionBarListener;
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

public class RecordFragment extends TBaseFragment implements ActionBarListener {
	protected final static String TAG = RecordFragment.class.getSimpleName();

	private Context mContext;
	private AudioActivity aty;
	private View mView;
	private TListView mListView;
	private ListViewCustomAdapter mAdapter;
	private MusicBottomBar mBarLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mContext = getActivity().getBaseContext();
		mAdapter = new ListViewCustomAdapter();
		// The cast throws ClassCastException unless the host is an AudioActivity, so this fragment
		// can only live in that activity.
		aty = (AudioActivity) getActivity();
		mView = initView(inflater, container);

		aty.setOnDataChangeListener(new AudioActivity.OnDataChanageListener() {
			@Override
			public void onDataChange(boolean immediate) {
				// An immediate request reloads now; otherwise the data is only marked as changed
				// and nothing is loaded here.
				if (immediate)
					asyncLoadData(false);
				else
					setDataChanged(true);
			}
		});

		setHasOptionsMenu(true);
		return mView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		ViewHub.addOverflowItems(menu, R.string.refresh, R.string.menu_hide_list);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		// The menu item is matched by its title against the localized hide-list string, the same
		// resource used when the overflow items are added, so both places must stay in step.
		if (item.getTitle().equals(StringUtils.getStr(mContext, R.string.menu_hide_list))) {
			Intent intent = new Intent(getActivity(), TCommonHidenActivity.class);
			intent.putExtra("type", 1);
			// The result is delivered to the activity, not this fragment, because
			// startActivityForResult is called on getActivity().
			getActivity().startActivityForResult(intent, 5);
			ret = true;
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	private View initView(LayoutInflater inflater, ViewGroup container) {
		View v = inflater.inflate(R.layout.listview_music, container, false);
		mListView = (TListView) v.findViewById(R.id.listview_music);
		mListView.setAdapter(mAdapter);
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

				// The cast holds because getSongListViewItem builds only MyRecordListViewItem
				// rows. The new state is the opposite of isSelected(): an unselected row becomes
				// checked. onCheckBoxClick then refreshes the counts. Returning true consumes the
				// event, so onItemClick does not also run.
				MyRecordListViewItem item = (MyRecordListViewItem) parent.getItemAtPosition(position);
				boolean checked = item.isSelected();
				item.setChecked((ImageView) view.findViewById(R.id.cb_music), item.isSelected() ? (checked = false) : (checked = true));
				item.onCheckBoxClick(checked, item.getData());

				return true;
			}
		});
		mBarLayout = (MusicBottomBar) v.findViewById(R.id.bottom_tool_bar);
		// The bar reports back through mOnBottomBarListener and treats the selection as music-type
		// files.
		mBarLayout.setParams(mOnBottomBarListener, new FileOperator(getActivity()), CopyPathHelper.FileType.MUSIC);
		return v;

	}

	/**
	 * Callbacks from the bottom bar after each operation. Copy, move and rename reload the list,
	 * while delete removes rows in place. Most also broadcast the change, and most are ignored
	 * when canHandleEvent() is false.
	 */
	DocumentBottomBar.OnOperatorListener mOnBottomBarListener = new DocumentBottomBar.OnOperatorListener() {

		@Override
		public void onSelectAll() {
			// Toggles select-all. With 3 of 5 selected, it passes true and selects all. With 5 of
			// 5, or 0 of 0 on an empty list, it passes false and clears.
			int selectedNum = mAdapter.getSelectedItems().size();
			int count = mAdapter.getCount();
			RecordFragment.this.onSelectAll(selectedNum != count);
		}

		@Override
		public void onCopyFinish(int copyedNum) {
			if (canHandleEvent() && copyedNum > 0) {
				asyncLoadData(false);
				TBroadcastSender.audioFileChanged(mContext, RecordFragment.this.hashCode());
			}
		}

		@Override
		public List<BaseFile> getSelectedFile() {
			return getSelectedFiles();
		}

		@Override
		public void onDeleteFile(TFile file, boolean state) {
			// Only a successful delete (state true) removes its row, and it does so without a
			// reload.
			if (canHandleEvent() && state) {
				deleteListViewItem(file);
			}
		}

		@Override
		public void onDeleteFinish(int deleteNum) {
			if (canHandleEvent() && deleteNum > 0) {
				TBroadcastSender.audioFileChanged(mContext, RecordFragment.this.hashCode());
			}
		}

		@Override
		public void onSetRingtoneFinish() {
			RecordFragment.this.onSelectAll(false);
			TBroadcastSender.audioFileChanged(mContext, RecordFragment.this.hashCode());
		}

		@Override
		public void onRenameFinish(String newpath) {
			asyncLoadData(false);
			TBroadcastSender.audioFileChanged(mContext, RecordFragment.this.hashCode());
		}

		@Override
		public void onCompressFinish(String path) {
			RecordFragment.this.onSelectAll(false);
		}

		@Override
		public void onMoveFinish(int movedNum) {
			if (canHandleEvent() && movedNum > 0) {
				asyncLoadData(false);
				TBroadcastSender.audioFileChanged(mContext, RecordFragment.this.hashCode());
			}
		}
	};

	/**
	 * Each selected item is cast to RecordListViewItem, so every adapter row must be one.
	 */
	private ArrayList<BaseFile> getSelectedFiles() {
		List<ListViewCustomItem> items = mAdapter.getSelectedItems();
		ArrayList<BaseFile> music = new ArrayList<BaseFile>();
		for (ListViewCustomItem item : items) {
			RecordListViewItem lvItem = (RecordListViewItem) item;
			BaseFile vo = lvItem.getData();
			music.add(vo);
		}
		return music;
	}

	/**
	 * Finds the first row whose path equals the deleted file's path and animates it out. The
	 * adapter entry is removed only in the animation callback, so the counts are pushed now and
	 * pushed again after removal. If no path matches, only the immediate bar update runs.
	 */
	private void deleteListViewItem(TFile file) {
		List<ListViewCustomItem> items = mAdapter.getData();
		for (final ListViewCustomItem item : items) {
			RecordListViewItem lvItem = (RecordListViewItem) item;
			BaseFile vo = lvItem.getData();
			if (vo.getPath().equals(file.getPath())) {
				mListView.removeItemPos(mAdapter.getPos(item), new OnAnimatorEndListener() {

					@Override
					public void onAnimatorEnd() {
						mAdapter.remove(item);
						mAdapter.notifyDataSetChanged();
						int num = mAdapter.getSelectedItems().size();
						updateBarState(num, mAdapter.getCount());
					}
				});
				break;
			}
		}

		int num = mAdapter.getSelectedItems().size();
		updateBarState(num, mAdapter.getCount());

	}

	/**
	 * The selected count is read back from the adapter afterwards rather than assumed to be 0 or
	 * count.
	 */
	private void onSelectAll(boolean isAllChecked) {
		int count = mAdapter.getCount();
		for (int pos = 0; pos < count; pos++) {
			RecordListViewItem item = (RecordListViewItem) mAdapter.getItem(pos);
			item.setSelected(isAllChecked);
		}
		mAdapter.notifyDataSetChanged();
		int selectedNum = mAdapter.getSelectedItems().size();
		updateBarState(selectedNum, count);
	}

	/**
	 * The row type of this list; its callbacks reach into the fragment's adapter to keep the bar
	 * counts current.
	 */
	class MyRecordListViewItem extends RecordListViewItem {

		public MyRecordListViewItem(Context mContext, MusicVo music) {
			super(mContext, music);
		}

		@Override
		public void onCheckBoxClick(boolean isChecked, MusicVo vo) {
			int num = mAdapter.getSelectedItems().size();
			updateBarState(num, mAdapter.getCount());
		}

		@Override
		public void onClick(View v) {
			// Selection mode is on while at least one row is selected. In that mode a tap toggles
			// this row's check instead of opening the file. super.onClick runs in both cases.
			boolean isCheckedState = mAdapter.getSelectedItems().size() != 0;
			if (isCheckedState) {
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

	@Override
	protected boolean isDataEmpty() {
		return mAdapter.isEmpty();
	}

	@Override
	protected void asyncLoadData(boolean isUseCache) {
		// Selections are cleared first so the bar shows zero before the old rows are replaced.
		onSelectAll(false);
		new TAsyncTask<Object, Void, List<ListViewCustomItem>>() {

			@Override
			protected List<ListViewCustomItem> doInBackground(Object... params) {
				// Cancellation is checked only once, before the query starts.
				if (isCancelled()) {
					Log.w(TAG, "doInBackground activity is stop");
					return null;
				}

				return getSongListViewItem(mContext);
			}

			@Override
			protected void onPreExecute() {
				showDaisyBar(true);
			};

			@Override
			protected void onPostExecute(List<ListViewCustomItem> result) {
				super.onPostExecute(result);
				// A result that arrives after cancellation, or while events cannot be handled, is
				// dropped without touching the adapter.
				if (isCancelled())
					return;
				if (!canHandleEvent())
					return;

				// A null result comes from a cancelled background step and empties the list.
				if (result == null)
					mAdapter.clear();
				else
					mAdapter.setData(result);

				mAdapter.notifyDataSetChanged();
				showDaisyBar(false);
				aty.updateActionBarCount(1, mAdapter.getCount());
				// The empty view is set after the data so the recording-folder tip appears when
				// nothing was found.
				ViewHub.setEmptyView(mContext, mListView, R.string.empty_tip_recording_folder);
			}
		}.execute();
	}

	/**
	 * A fresh CallRecRender is built on each load.
	 */
	private List<ListViewCustomItem> getSongListViewItem(Context mContext) {
		CallRecRender rr = new CallRecRender(mContext);
		List<MusicVo> songsFileList = rr.getRecordings(-1, -1);
		List<ListViewCustomItem> itemList = new ArrayList<ListViewCustomItem>();
		// A null list from getRecordings gives an empty list rather than null.
		if (songsFileList != null) {
			for (int pos = 0; pos < songsFileList.size(); ++pos) {
				MyRecordListViewItem item = new MyRecordListViewItem(mContext, songsFileList.get(pos));
				itemList.add(item);
			}
		}
		return itemList;
	}

	/**
	 * Select-all is on when num equals count, which includes the empty case of 0 and 0.
	 */
	public void updateBarState(int num, int count) {
		aty.setTopBarSelectedNum(num);
		aty.setSelectAllState(num == count);
		aty.updateActionBarCount(1, count);
		mBarLayout.setSelectNum(num, count);
	}

	private BroadcastReceiver mFileChangedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A missing extra yields -1, which is treated as another sender.
			int hashCode = intent.getIntExtra(TBroadcastSender.EXTRA_SENDER_HASHCODE, -1);

			// Broadcasts sent by this fragment itself are ignored
			if (TBroadcastSender.ACTION_AUDIO_FILE_CHANGED.equals(action) && hashCode != RecordFragment.this.hashCode()) {
				Log.d(TAG, "RecordFragment\u6536\u5230\u97f3\u4e50\u6587\u4ef6\u6539\u53d8\u5e7f\u64ad\uff0c\u91cd\u65b0\u5237\u65b0\u6570\u636e");
				asyncLoadData(false);
			}
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter(TBroadcastSender.ACTION_AUDIO_FILE_CHANGED);
		// Registration here pairs with unregistration in onStop. unregisterReceiver throws on a
		// receiver that is not registered, so the two must stay matched.
		aty.registerReceiver(mFileChangedReceiver, filter);
	}

	@Override
	public void onStop() {
		super.onStop();
		aty.unregisterReceiver(mFileChangedReceiver);
		// The loading bar is hidden when the fragment stops.
		showDaisyBar(false);
	}

	@Override
	public void onDoneClick() {
		// Done clears the selection only when something is selected, avoiding a needless redraw
		// and bar update.
		if (mAdapter.getSelectedNum() > 0)
			onSelectAll(false);
	}

	@Override
	public void onSelectAllClick(boolean isSelcted) {
		// The action bar's select-all control maps directly onto the same path as the bottom bar's
		// toggle.
		onSelectAll(isSelcted);
	}
}
