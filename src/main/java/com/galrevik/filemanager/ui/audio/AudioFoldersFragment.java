/*
 * Lists the audio folders reported by MusicFolders, minus those recorded as hidden, and lets the
 * user multi-select folders and hide them. A background task fills the shared adapter and pushes
 * its item count to the host AudioActivity. The activity can also ask for a reload through its
 * data-change listener. Long-pressing or selecting items opens a support action mode whose one
 * action hides the chosen folders: it stores their paths, drops them from the adapter and
 * broadcasts a change. Change broadcasts from other senders, received between onStart and onStop,
 * trigger a reload.
 */
package com.galrevik.filemanager.ui.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.adapter.ListViewCustomAdapter;
import com.galrevik.filemanager.broadcast.TBroadcastSender;
import com.galrevik.filemanager.datacenter.music.MusicFolders;
import com.galrevik.filemanager.entities.listviewitem.AudioFoldersListViewItem;
import com.galrevik.filemanager.entities.listviewitem.ListViewCustomItem;
import com.galrevik.filemanager.sql.HideFileManager;
import com.galrevik.filemanager.ui.TBaseFragment;
import com.galrevik.filemanager.ui.ViewHub;
import com.galrevik.filemanager.ui.hiden.TCommonHidenActivity;
import com.galrevik.filemanager.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 音频
 */

public class AudioFoldersFragment extends TBaseFragment{
	protected static final String TAG = AudioFoldersFragment.class.getSimpleName();
	private Context mContext;

	private ListView mListView;
	private ListViewCustomAdapter mAdapter;
	private ActionMode mMode;
	private AudioActivity aty;

	private View contentView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved){
		// The base context is kept for string lookups, hide queries and broadcasts made later from
		// callbacks and the background task.
		mContext = getActivity().getBaseContext();
		mAdapter = new ListViewCustomAdapter();
		// The fragment requires an AudioActivity host; any other host makes this cast throw a
		// ClassCastException.
		aty = ((AudioActivity)getActivity());
		contentView = initView(inflater, container);

		// An immediate change reloads at once; otherwise the fragment is only marked with
		// setDataChanged(true) and no load starts here.
		aty.setOnDataChangeListener(new AudioActivity.OnDataChanageListener() {
			@Override
			public void onDataChange(boolean isImmediate) {
				if(isImmediate){
					asyncLoadData(false);
				}else{
					setDataChanged(true);
				}
			}
		});
		setHasOptionsMenu(true);

		return contentView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		ViewHub.addOverflowItems(menu, R.string.refresh, R.string.menu_hide_list);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean result = true;
		// Menu items are matched by their shown title, so this must be the same string resource
		// passed to addOverflowItems; refresh and any other item fall through to the base class.
		if(item.getTitle().equals(StringUtils.getStr(mContext,R.string.menu_hide_list))){
			Intent intent = new Intent(getActivity(), TCommonHidenActivity.class);
			// Type 1 is the same hide category used with isHide and addHideFileListByPath below;
			// since the activity starts the request, result code 5 comes back to the activity, not
			// to this fragment.
			intent.putExtra("type", 1);
			getActivity().startActivityForResult(intent, 5);
		}else{
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * 初始化布局
	 * @param inflater
	 * @param container
	 * @return
	 */
	private View initView(LayoutInflater inflater, ViewGroup container){
		View contentView = inflater.inflate(R.layout.listview_music, container, false);
		mListView = (ListView)contentView.findViewById(R.id.listview_music);
		mListView.setAdapter(mAdapter);
		return contentView;
	}




	private class ActionModeCallBack implements android.support.v7.view.ActionMode.Callback{

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Ending the mode, by finish or by the user, clears every selection and nulls mMode so
			// that the next selection in setTopBarSelectedNum starts a fresh mode.
			mAdapter.setSelectAll(false);
			mAdapter.notifyDataSetChanged();
			mMode = null;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			menu.add(R.string.bt_hide);
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			String title = item.getTitle().toString();
			boolean result = false;
			// The single action added in onCreateActionMode is recognized by title; finishing the
			// mode afterwards runs onDestroyActionMode, which clears the selection.
			if(title != null && title.equals(StringUtils.getStr(mContext, R.string.bt_hide))){
				hideSelectedFolders();
				mode.finish();
				result = true;
			}

			return result;
		}
	}

	@Override
	protected boolean isDataEmpty(){
		return mAdapter.isEmpty();
	}

	@Override
	protected void asyncLoadData(boolean isRefresh){
		new TBaseFragment.TAsyncTask<Object, Void, List<ListViewCustomItem>>(){

			@Override
			protected List<ListViewCustomItem> doInBackground(Object... params) {

				List<ListViewCustomItem> datas = null;
				if(isCancelled()){
					Log.w(TAG,"doInBackground activity is stop");
				}else{
					datas = getAudioFolderListViewItem(mContext);
				}
				return datas;
			}

			@Override
			protected void onPreExecute() {
				AudioFoldersFragment.this.showDaisyBar(true);
			}

			@Override
			protected void onPostExecute(List<ListViewCustomItem> result) {
				super.onPostExecute(result);
				// Results are applied only if the task wasn't cancelled and canHandleEvent()
				// allows it; a null result, returned when the folder query gives null, empties the
				// list instead of leaving stale rows.
				if(!isCancelled() && canHandleEvent()){
					if(result == null){
						mAdapter.clear();
					}else{
						mAdapter.setData(result);
					}
					mAdapter.notifyDataSetChanged();
					showDaisyBar(false);
					// Index 3 is sent with the new count, the same pair hideSelectedFolders sends,
					// so the activity's count follows the adapter.
					aty.updateActionBarCount(3,mAdapter.getCount());

					ViewHub.setEmptyView(mContext, mListView, R.string.empty_tip_music_folder);
				}
			}
		}.execute();
	}

	/**
	 * 获取文件夹列表的子项，已隐藏的文件夹除外
	 * @param ctx
	 * @return
	 */
	private  List<ListViewCustomItem> getAudioFolderListViewItem(Context ctx){
		List<ListViewCustomItem> itemList = null;
		MusicFolders music = new MusicFolders();
		// A null query result makes this method return null, which onPostExecute treats as an
		// empty list.
		List<MusicFolders.FolderData> musicList = music.queryFolders(getActivity());
		if(musicList == null){
			return itemList;
		}

		itemList = new ArrayList<ListViewCustomItem>();
		HideFileManager hideMgr = new HideFileManager();
		for(MusicFolders.FolderData item : musicList){
			// Each folder is checked by its path with type 1, the value hideSelectedFolders
			// stores, so folders hidden there are left out of the next load.
			if(!hideMgr.isHide(mContext,item.mFolderPath,1)){
				ListViewCustomItem itemView = new MyAudioFoldersListViewItem(mContext, item);
				itemList.add(itemView);
			}
		}

		return itemList;
	}

	/**
	 * Binds list-item events to this fragment: a click opens the folder's detail screen in the
	 * activity, while long-click and selection toggle the item and update the action mode title.
	 */
	class MyAudioFoldersListViewItem extends AudioFoldersListViewItem{

		public MyAudioFoldersListViewItem(Context mContext,MusicFolders.FolderData music) {
			super(mContext,music);
		}

		@Override
		public void onClick(View view) {
			MusicFolders.FolderData data = super.getFolder();
			// Passes the folder id, the fixed value 4 and the folder name to the activity.
			aty.startAudioDetailActivity(data.mId, 4, data.mFolderName);
			super.onClick(view);
		}

		@Override
		public void onLongClick(View view) {
			this.handleSelected(view);
			super.onLongClick(view);

		}

		@Override
		public void onSelected(View view){
			handleSelected(view);
			super.onSelected(view);
		}

		private void handleSelected(View view){
			super.setSelected(view, !super.isSelected());
			// The count is read back from the adapter after the toggle, e.g. deselecting the last
			// checked item gives 0 and ends the action mode.
			setTopBarSelectedNum(mAdapter.getSelectedNum());
		}
	}

	/**
	 * Keeps the action mode in step with the selection count: 0 finishes any running mode, while
	 * any other count starts a mode if none is running and shows the count in its title.
	 */
	private void setTopBarSelectedNum(int num){
		if(num == 0){
			if(mMode != null){
				mMode.finish();
			}
		}else{
			if(mMode == null){
				ActionModeCallBack mode = new ActionModeCallBack();
				mMode = aty.startSupportActionMode(mode);
			}
			String str = String.format(getString(R.string.actionbar_selected_num), num);
			mMode.setTitle(str);
		}
	}

	private void hideSelectedFolders(){
		// Paths are gathered before deleteSelectedItems removes the items; the cast holds because
		// the adapter is filled only with MyAudioFoldersListViewItem objects from
		// getAudioFolderListViewItem.
		List<ListViewCustomItem> folders = mAdapter.getSelectedItems();
		List<String> paths = new ArrayList<String>();
		for(ListViewCustomItem f : folders){
			AudioFoldersListViewItem data = (AudioFoldersListViewItem) f;
			MusicFolders.FolderData folder = data.getData();
			paths.add(folder.mFolderPath);
		}
		HideFileManager.addHideFileListByPath(mContext, paths, 1);
		mAdapter.deleteSelectedItems();
		mAdapter.notifyDataSetChanged();
		aty.updateActionBarCount(3,mAdapter.getCount());
		// The fragment's own hashCode is sent as the sender id, so mFileChangedReceiver skips this
		// broadcast instead of reloading a list already updated here.
		TBroadcastSender.audioFileChanged(mContext, hashCode());
	}

	private BroadcastReceiver mFileChangedReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// A missing sender extra reads as -1 and is treated as coming from another sender.
			final int senderHashCode = intent.getIntExtra(TBroadcastSender.EXTRA_SENDER_HASHCODE,-1);
			if(TBroadcastSender.ACTION_AUDIO_FILE_CHANGED.equals(action)){
				if(senderHashCode != AudioFoldersFragment.this.hashCode()){
					Log.d(TAG,"AudioFoldersFragment收到音乐文件改变广播，重新刷新数据");
					asyncLoadData(false);
				}
			}
		}
	};

	@Override
	public void onStart(){
		super.onStart();
		final IntentFilter filter = new IntentFilter(TBroadcastSender.ACTION_AUDIO_FILE_CHANGED);
		// Registration here pairs with unregistration in onStop, so the two must stay balanced;
		// changes broadcast while the fragment is stopped are not seen by this receiver.
		aty.registerReceiver(mFileChangedReceiver, filter);
	}

	@Override
	public void onStop(){
		super.onStop();
		aty.unregisterReceiver(mFileChangedReceiver);
		// Hides the progress bar in case a load shown in onPreExecute is still running when the
		// fragment stops.
		showDaisyBar(false);
	}
}
