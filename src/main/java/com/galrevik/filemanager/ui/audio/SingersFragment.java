/*
 * Lists music grouped by singer, loading the groups from MusicGroup off the main thread and
 * opening AudioActivity's detail screen for a tapped group. Rows can be checked, but selection
 * only feeds the top bar's selected count; there is no bottom bar or select-all handling here.
 * Data is reloaded when AudioActivity reports an immediate change, and while started, when another
 * sender broadcasts an audio file change.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.adapter.ListViewCustomAdapter;
import com.galrevik.filemanager.broadcast.TBroadcastSender;
import com.galrevik.filemanager.datacenter.music.MusicGroup;
import com.galrevik.filemanager.entities.listviewitem.ListViewCustomItem;
import com.galrevik.filemanager.entities.listviewitem.SingersListViewItem;
import com.galrevik.filemanager.ui.TBaseFragment;
import com.galrevik.filemanager.ui.ViewHub;

import java.util.ArrayList;
import java.util.List;

public class SingersFragment extends TBaseFragment {
	protected static final String TAG = "MusicListFragment";
	private ListViewCustomAdapter mAdapter;
	private ListView mListView;
	private Context mContext;
	private View contentView;
	private AudioActivity aty;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext = getActivity().getBaseContext();
		mAdapter = new ListViewCustomAdapter();
		// The host must be an AudioActivity; it is used for the detail screen, top bar count and
		// receiver registration.
		aty = (AudioActivity) getActivity();
		contentView = initView(inflater, container);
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
		return contentView;
	};

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		ViewHub.addOverflowItems(menu, R.string.refresh);
	}

	/**
	 * 初始化View。
	 * 
	 * @param inflater
	 * @param container
	 * @return
	 */
	private View initView(LayoutInflater inflater, ViewGroup container) {
		View musicDetailView = inflater.inflate(R.layout.listview_music,
				container, false);
		mListView = (ListView) musicDetailView.findViewById(R.id.listview_music);
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				SingersListViewItem item = (SingersListViewItem) parent
						.getItemAtPosition(position);
				// The item's own click handling runs first. The detail screen opens only outside
				// selection mode, where a tap just toggles the check mark.
				boolean isSelectMode = mAdapter.getSelectedItems().size() != 0;
				item.onClick(view);
				MusicGroup.GroupData group = item.getGroup();
				if (!isSelectMode) {
					// The group's id and description are handed to AudioActivity to open the
					// detail screen for that singer.
					aty.startAudioDetailActivity(group.mId, 2,group.mDescription);
				}
			}
		});
		return musicDetailView;
	}

	@Override
	protected boolean isDataEmpty() {
		return mAdapter.isEmpty();
	}

	@Override
	protected void asyncLoadData(boolean isUseCache) {
		// Unlike the ringtone list, the selection is not cleared first; setData replaces the rows,
		// so earlier check marks go with the old rows.
		new TAsyncTask<Object, Void, List<ListViewCustomItem>>() {
			@Override
			protected List<ListViewCustomItem> doInBackground(Object... params) {
				if (isCancelled()) {
					Log.w(TAG, "doInBackground activity is stop");
					return null;
				} else {
					return getMusicListViewItem(mContext);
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
					// Results are applied only while the fragment can handle events; a null result
					// from a cancelled load empties the list.
					if (canHandleEvent()) {
						if (result == null) {
							mAdapter.clear();
						} else {
							mAdapter.setData(result);
						}
						mAdapter.notifyDataSetChanged();
						showDaisyBar(false);
						ViewHub.setEmptyView(mContext, mListView,
								R.string.empty_tip_music);
					}
				}
			}
		}.execute();
	}

	/**
	 * 查询歌手分组，生成列表项。
	 * 
	 * @param ctx
	 * @return
	 */
	private List<ListViewCustomItem> getMusicListViewItem(Context ctx) {
		// A null group list yields an empty item list rather than null.
		List<MusicGroup.GroupData> groupData = MusicGroup.getInstance().queryGroups(ctx,2);
		List<ListViewCustomItem> itemList = new ArrayList<ListViewCustomItem>();

		if (groupData != null) {
			for (MusicGroup.GroupData music : groupData) {
				MySingersListViewItem item = new MySingersListViewItem(
						mContext, music);
				itemList.add(item);
			}
		}
		return itemList;
	}

	class MySingersListViewItem extends SingersListViewItem {

		public MySingersListViewItem(Context mContext, MusicGroup.GroupData music) {
			super(mContext, music);
		}

		// 处于选择状态时切换勾选，并更新顶部栏的选中数
		@Override
		public void onClick(View view) {
			// Selection mode means at least one group is already checked; outside it a tap leaves
			// the check mark alone and only the detail screen opens.
			boolean isCheckedState = mAdapter.getSelectedItems().size() != 0;
			// This is read before the toggle, so the count shown adds or drops this item.
			int selectedSize = mAdapter.getSelectedItems().size();
			if (isCheckedState) {
				mChecked = !mChecked;
				ImageView checkBox = (ImageView) view
						.findViewById(R.id.cb_music);
				setChecked(checkBox, mChecked);
				// With 2 groups checked, checking this one shows 3 and unchecking it shows 1.
				aty.setTopBarSelectedNum(mChecked ? selectedSize + 1 : selectedSize - 1);
			}
			super.onClick(view);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter(
				TBroadcastSender.ACTION_AUDIO_FILE_CHANGED);
		// Registration here is paired with the unregister in onStop, so reloads are triggered only
		// while the fragment is started.
		aty.registerReceiver(mFileChangedReceiver, filter);
	}

	@Override
	public void onStop() {
		super.onStop();
		aty.unregisterReceiver(mFileChangedReceiver);
		showDaisyBar(false);
	}

	private BroadcastReceiver mFileChangedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A broadcast without the sender extra gets -1, which is treated as coming from
			// another sender.
			int senderHashCode = intent.getIntExtra(TBroadcastSender.EXTRA_SENDER_HASHCODE, -1);
			if (TBroadcastSender.ACTION_AUDIO_FILE_CHANGED.equals(action)) {
				// Broadcasts tagged with this fragment's own hash are skipped.
				if (senderHashCode != SingersFragment.this.hashCode()) {
					Log.d(TAG, "SingersFragment收到音乐文件改变广播，重新刷新数据");
					asyncLoadData(false);
				}
			}
		}

	};
}
