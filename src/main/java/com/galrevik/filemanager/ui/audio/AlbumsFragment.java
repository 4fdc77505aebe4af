/*
 * Fills a list with one row per album group read from MusicGroup. Rows are built in a background
 * task and handed to the adapter only in onPostExecute. The list is reloaded in three cases: when
 * the activity signals an immediate data change, and when another screen broadcasts an audio file
 * change while this page is started. A tapped row hands its group id and name to the activity,
 * which opens the detail screen.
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
import android.widget.ListView;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.adapter.ListViewCustomAdapter;
import com.galrevik.filemanager.broadcast.TBroadcastSender;
import com.galrevik.filemanager.datacenter.music.MusicGroup;
import com.galrevik.filemanager.entities.listviewitem.AlbumsListViewItem;
import com.galrevik.filemanager.entities.listviewitem.ListViewCustomItem;
import com.galrevik.filemanager.ui.TBaseFragment;
import com.galrevik.filemanager.ui.ViewHub;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the album groups of the songs with the number of songs in each (music page 1). Tapping
 * an album opens its songs in AudioDetailActivity through the activity.
 */
public class AlbumsFragment extends TBaseFragment {
	protected static final String TAG = AlbumsFragment.class.getSimpleName();
	/** The MusicGroup group type of albums, also passed on to the detail screen. */
	private static final int GROUP_TYPE_ALBUM = 1;
	private ListViewCustomAdapter mAdapter;
	private ListView mListView;
	private Context mContext;
	private AudioActivity aty;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext = getActivity().getBaseContext();
		mAdapter = new ListViewCustomAdapter();
		// The cast fails unless the host is AudioActivity; aty is used for the data-change
		// listener, for the detail screen and for registering the receiver.
		aty = (AudioActivity) getActivity();
		View contentView = initView(inflater, container);
		// An immediate change reloads now. Otherwise the data is only flagged as changed for a
		// later reload.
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
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Refresh is handled by the activity.
		ViewHub.addOverflowItems(menu, R.string.refresh);
	}

	private View initView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.listview_music, container, false);
		mListView = (ListView) view.findViewById(R.id.listview_music);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Every row is an AlbumsListViewItem built in getAlbumListViewItem, so this cast
				// holds.
				AlbumsListViewItem item = (AlbumsListViewItem) parent.getItemAtPosition(position);
				item.onClick(view);
				MusicGroup.GroupData group = item.getGroup();
				// The group's description is passed on as the group name of the detail screen.
				aty.startAudioDetailActivity(group.mId, GROUP_TYPE_ALBUM, group.mDescription);
			}
		});
		return view;
	}

	@Override
	protected boolean isDataEmpty() {
		return mAdapter.isEmpty();
	}

	@Override
	protected void asyncLoadData(boolean isUseCache) {
		new TAsyncTask<Object, Void, List<ListViewCustomItem>>() {
			@Override
			protected void onPreExecute() {
				showDaisyBar(true);
			}

			@Override
			protected List<ListViewCustomItem> doInBackground(Object... params) {
				// A task cancelled before its work starts skips the query and returns null, and a
				// null result clears the list.
				if (isCancelled()) {
					Log.w(TAG, "doInBackground activity is stop");
					return null;
				}
				return getAlbumListViewItem(mContext);
			}

			@Override
			protected void onPostExecute(List<ListViewCustomItem> result) {
				super.onPostExecute(result);
				// Nothing is touched when the task was cancelled or canHandleEvent() reports
				// false, so a late result does not update the views; in that case the progress bar
				// is left for onStop to hide.
				if (isCancelled() || !canHandleEvent()) {
					return;
				}
				if (result == null) {
					mAdapter.clear();
				} else {
					mAdapter.setData(result);
				}
				mAdapter.notifyDataSetChanged();
				showDaisyBar(false);
				ViewHub.setEmptyView(mContext, mListView, R.string.empty_tip_music);
			}
		}.execute();
	}

	/**
	 * One row per album; an empty list when there are none or the songs cannot be read.
	 */
	private List<ListViewCustomItem> getAlbumListViewItem(Context ctx) {
		// queryGroups may return null. Both null and an empty result give an empty list, so the
		// task's result is null only on the cancelled path.
		List<MusicGroup.GroupData> groups = MusicGroup.getInstance().queryGroups(ctx, GROUP_TYPE_ALBUM);
		List<ListViewCustomItem> itemList = new ArrayList<ListViewCustomItem>();
		if (groups != null) {
			for (MusicGroup.GroupData group : groups) {
				itemList.add(new AlbumsListViewItem(mContext, group));
			}
		}
		return itemList;
	}

	/**
	 * Another screen changed audio files: the albums and their counts are read again. Broadcasts
	 * this fragment sent itself are skipped.
	 */
	private BroadcastReceiver mFileChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without the sender extra reads -1 and is handled like one from another
			// sender.
			int senderHashCode = intent.getIntExtra(TBroadcastSender.EXTRA_SENDER_HASHCODE, -1);
			if (TBroadcastSender.ACTION_AUDIO_FILE_CHANGED.equals(intent.getAction())
					&& senderHashCode != AlbumsFragment.this.hashCode()) {
				Log.d(TAG, "audio files changed, reloading the albums");
				asyncLoadData(false);
			}
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		// Paired with the unregister in onStop.
		aty.registerReceiver(mFileChangedReceiver,
				new IntentFilter(TBroadcastSender.ACTION_AUDIO_FILE_CHANGED));
	}

	@Override
	public void onStop() {
		super.onStop();
		// The receiver is unregistered on every stop, so it hears no file changes while the page
		// is stopped. showDaisyBar(false) hides the progress bar in case a load is still running.
		aty.unregisterReceiver(mFileChangedReceiver);
		showDaisyBar(false);
	}
}
