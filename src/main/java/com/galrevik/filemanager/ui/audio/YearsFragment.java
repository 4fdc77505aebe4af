/*
 * Shows the audio groups returned by MusicGroup.queryGroups(context, 3) as a list, loading them on
 * a background task into a ListViewCustomAdapter. A reload is triggered when AudioActivity reports
 * an immediate data change, or when an audio-file-changed broadcast arrives from a sender other
 * than this fragment. onCreateView wires the adapter, list and data-change listener, and onStart
 * and onStop register and unregister the broadcast receiver as a pair. Row clicks go through
 * MyYearsListViewItem.onClick. While any item is selected it toggles that item's check mark and
 * updates the activity's top-bar count; otherwise it opens the detail screen.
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
import com.galrevik.filemanager.entities.listviewitem.YearsListViewItem;
import com.galrevik.filemanager.ui.TBaseFragment;
import com.galrevik.filemanager.ui.ViewHub;

import java.util.ArrayList;
import java.util.List;

/**
 * 音乐可视化展示界面之年份类型
 */
public class YearsFragment extends TBaseFragment {
   
    protected static final String TAG = "YearsFragment";
    private ListViewCustomAdapter mAdapter;
    private Context mContext;
    private ListView mListView;
    /**
     * Host activity, cast once in onCreateView. The receiver registration, the data-change
     * listener and the detail launch all go through it, so this fragment only works inside an
     * AudioActivity.
     */
    private AudioActivity aty;
    private View contentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mContext = getActivity().getBaseContext();
        mAdapter = new ListViewCustomAdapter();
        aty = (AudioActivity) getActivity();
        contentView = initView(inflater, container);
        // The listener is set each time the view is created. Immediate changes reload at once
        // without cache; other changes only mark the data as changed through setDataChanged(true).
        aty.setOnDataChangeListener(new AudioActivity.OnDataChanageListener() {

            @Override
            public void onDataChange(boolean immediately) {
                if (immediately) {
                    asyncLoadData(false);
                } else {
                    setDataChanged(true);
                }
            }

        });
        // Without this, onCreateOptionsMenu is not called and the refresh overflow entry never
        // appears.
        setHasOptionsMenu(true);
        return contentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        ViewHub.addOverflowItems(menu, R.string.refresh);
    }

    private View initView(LayoutInflater inflater, ViewGroup container) {
        View musicDetailView = inflater.inflate(R.layout.listview_music, container, false);
        mListView = (ListView)musicDetailView.findViewById(R.id.listview_music);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                MusicGroup.GroupData group;

                // The cast holds because getMusicListViewItem fills the adapter only with
                // MyYearsListViewItem, a subclass of YearsListViewItem.
                YearsListViewItem item = (YearsListViewItem) parent.getItemAtPosition(position);
                // Runs the selection toggle; the detail screen opens only outside selection mode.
                boolean isSelectMode = mAdapter.getSelectedItems().size() != 0;
                // This calls the override in MyYearsListViewItem, so in selection mode it flips
                // the check mark and updates the top-bar count.
                item.onClick(view);
                group = item.getGroup();
                if (!isSelectMode) {
                    // 3 is the same group type queried in getMusicListViewItem; the group's id and
                    // description identify the group to the detail screen.
                    aty.startAudioDetailActivity(group.mId, 3, group.mDescription);
                }
            }
            
        });
        return musicDetailView;
    }

    @Override
    protected boolean isDataEmpty() {
        // Judged from the adapter, so it reflects the last load that was applied, not the data
        // source itself.
        return mAdapter.isEmpty();
    }

    @Override
    protected void asyncLoadData(final boolean isUseCache) {
        
        // The query runs off the UI thread; onPreExecute shows the progress bar and onPostExecute
        // replaces the adapter contents.
        new TAsyncTask<Object, Void, List<ListViewCustomItem>> () {

            @Override
            protected List<ListViewCustomItem> doInBackground(Object... params) {
                List<ListViewCustomItem> list = null;
                // A cancelled task skips the query and hands null on.
                if (isCancelled())
                {
                    Log.w(TAG, "doInBackground activity is stop");
                }else{
                    list = getMusicListViewItem(mContext);
                }
                return list;
            }

            @Override
            protected void onPreExecute() {
                showDaisyBar(true);
            }

            @Override
            protected void onPostExecute(List<ListViewCustomItem> result) {
                super.onPostExecute(result);
                if (isCancelled())
                {
                    Log.w(TAG, "doInBackground activity is stop");
                }
                else {
                    // When canHandleEvent() is false the result is dropped, and neither the
                    // adapter nor the progress bar is touched here.
                    if (canHandleEvent()) {
                        // null can only come from the cancelled branch, because
                        // getMusicListViewItem always returns a list; it empties the adapter.
                        if (result == null) {
                            mAdapter.clear();
                        } else {
                            mAdapter.setData(result);
                        }
                        mAdapter.notifyDataSetChanged();
                        showDaisyBar(false);
                        // Set after the data so that an empty result shows the music empty tip.
                        ViewHub.setEmptyView(mContext, mListView,
                                R.string.empty_tip_music);
                    }
                }
            }

        }.execute();
    }
    
    /**
     * Runs on the background thread and returns an empty list rather than null when the query
     * yields null.
     */
    private List<ListViewCustomItem> getMusicListViewItem(Context context) {
        List<MusicGroup.GroupData> locMusicList = null;
        List<ListViewCustomItem> listItems = null;
        ListViewCustomItem item;
        locMusicList = MusicGroup.getInstance().queryGroups(context, 3);

        listItems = new ArrayList<ListViewCustomItem>();
        if (null != locMusicList) {
            for (MusicGroup.GroupData music : locMusicList) {
                // Wrapping each group as MyYearsListViewItem routes its clicks through this
                // fragment's selection logic.
                item = new MyYearsListViewItem(
                        mContext, music);
                listItems.add(item);
            }
        }
        return listItems;
    }
    
    private BroadcastReceiver mFileChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Reads as -1 when the extra is missing. A broadcast carrying this fragment's own
            // hashCode is skipped, so a change this fragment announced does not trigger its own
            // reload.
            int senderId = intent.getIntExtra(TBroadcastSender.EXTRA_SENDER_HASHCODE, -1);
            if (TBroadcastSender.ACTION_AUDIO_FILE_CHANGED.equals(action)
                    && senderId != YearsFragment.this.hashCode()) {
                Log.d(TAG, "YearsFragment收到音乐文件改变广播，重新刷新数据");
                asyncLoadData(false);

            }
        }

    };

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(TBroadcastSender.ACTION_AUDIO_FILE_CHANGED);
        // Paired with unregisterReceiver in onStop, so file-change broadcasts are handled only
        // while the fragment is started.
        aty.registerReceiver(mFileChangedReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Must match the onStart registration, because unregistering a receiver that is not
        // registered throws IllegalArgumentException. The progress bar is hidden too, since a load
        // still in flight may not finish here.
        aty.unregisterReceiver(mFileChangedReceiver);
        showDaisyBar(false);
    }

    /**
     * Row item whose click adds selection-mode handling before the base click behaviour runs.
     */
    class MyYearsListViewItem extends YearsListViewItem {
        public MyYearsListViewItem(Context cxt, MusicGroup.GroupData music) {
            super(cxt, music);
        }

        @Override
        public void onClick(View view) {
            int selectedSize;
            boolean isEditMode;
            // The count is read before mChecked flips, so the number passed to
            // setTopBarSelectedNum adds or drops this click's item.
            selectedSize = mAdapter.getSelectedItems().size();
            isEditMode = (selectedSize != 0);
            if(isEditMode){
                mChecked = !mChecked;
                setChecked((ImageView) view.findViewById(R.id.cb_music), mChecked);
                // With 2 items selected, checking a third sends 3 and unchecking one of the two
                // sends 1. When nothing is selected this block is skipped and only super.onClick
                // runs.
                aty.setTopBarSelectedNum(mChecked ? selectedSize + 1 : selectedSize - 1);
            }
            super.onClick(view);
        }
    }
}
