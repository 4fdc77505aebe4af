/*
 * Shows videos, which a DataLoader returns grouped in a map of lists, in a ListView through
 * VideoListViewAdapter, and lets the user select them and run delete, copy, move, compress and
 * rename from a DocumentBottomBar. Loads run on an AsyncTask inside PageDataLoader, which is
 * created on the first asyncLoadData call. Each selection change goes through updateBarState,
 * which pushes the counts to the bottom bar and to the optional OnFragmentChangeListener.
 * Operations that change files call markFileChange, so the host activity ends with RESULT_OK and a
 * "file_changed" extra. setImageLoader must be called before onCreateView, because the adapter is
 * built with the resizer and onResume and onPause use it.
 */
package com.galrevik.filemanager.ui.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ListView;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.common.CopyPathHelper;
import com.galrevik.filemanager.core.TFile;
import com.galrevik.filemanager.entities.BaseFile;
import com.galrevik.filemanager.entities.Video;
import com.galrevik.filemanager.imageloader.ImageResizer;
import com.galrevik.filemanager.listener.ActionBarListener;
import com.galrevik.filemanager.listener.OnFragmentChangeListener;
import com.galrevik.filemanager.ui.FileOperator;
import com.galrevik.filemanager.ui.IFragmentDataRefresh;
import com.galrevik.filemanager.ui.TBaseFragment;
import com.galrevik.filemanager.ui.ViewHub;
import com.galrevik.filemanager.ui.customview.DocumentBottomBar;
import com.galrevik.filemanager.ui.hiden.TCommonHidenActivity;
import com.galrevik.filemanager.utils.StringUtils;

import java.util.List;
import java.util.Map;

public class VideoThumbFragment extends TBaseFragment implements ActionBarListener, IFragmentDataRefresh {
    protected static final String TAG = VideoThumbFragment.class.getSimpleName();

    private DocumentBottomBar mBarLayout;
    private ImageResizer mImageResizer;
    private ListView mListView;
    /**
     * Read from the "video_operable" argument and true by default; it decides whether rows can be
     * selected and whether the hide-list menu item appears.
     */
    private boolean mOperable = true;

    private View mContentView;

    private VideoListViewAdapter mAdapter;
    private OnFragmentChangeListener mOnFragmentChangeListener;

    /**
     * Called on a background thread with the next offset, a count and a no-cache flag; a null or
     * empty map is treated as having no videos.
     */
    public interface DataLoader {
        public Map<String, List<Video>> getData(int offset, int count, boolean noUseCache);
    }
    private DataLoader dataLoader;
    private PageDataLoader mPageLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPicCache();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.video_thumb_frg, container, false);
        initParam();
        initListView();
        setHasOptionsMenu(true);// add menu on action bar
        return mContentView;
    }

    /**
     * Must run before initListView, because the adapter's selectable flag is copied from mOperable
     * there; without arguments the default of true stays.
     */
    private void initParam() {
        Bundle args = getArguments();
        if (args != null) {
            mOperable = args.getBoolean("video_operable", true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,MenuInflater inflater) {
        // Refresh is always offered; the hidden-list entry is added only when the list is
        // operable.
        if(mOperable){
            ViewHub.addOverflowItems(menu, R.string.refresh, R.string.menu_hide_list);
        }else{
            ViewHub.addOverflowItems(menu, R.string.refresh);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items are told apart by their title text, not by id, so this match depends on the string
        // that ViewHub.addOverflowItems was given; any other item, refresh included, goes to the
        // base class.
        if (item.getTitle().equals(StringUtils.getStr(getContext(), R.string.menu_hide_list))) {
            Intent it = new Intent(getActivity(), TCommonHidenActivity.class);
            it.putExtra("type", 2);
            // Request code 5 is the value onActivityResult checks to recognise the return from
            // this screen.
            startActivityForResult(it, 5);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful return marks the host's result and only flags the data as changed instead
        // of loading at once; any other request code goes to the base class.
        if (5 == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                markFileChange();
                setDataChanged(true);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Returns the activity's base context, or null once the fragment is detached; the callers in
     * this class pass that null on.
     */
    public Context getContext() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            return activity.getBaseContext();
        }
        return null;
    }

    DocumentBottomBar.OnOperatorListener mOnBottomBarListener = new DocumentBottomBar.OnOperatorListener() {
        @Override
        public List<BaseFile> getSelectedFile() {
            return mAdapter.getSelectedFiles();
        }

        @Override
        public void onSelectAll() {
            // Works as a toggle: with 3 of 5 selected it selects all, with 5 of 5 it clears all,
            // and with 0 of 0 the counts are equal, so it clears.
            int selectedVideo = mAdapter.getSelectedNum();
            int totalVideo = mAdapter.getVideoNum();
            VideoThumbFragment.this.onSelectAll(selectedVideo != totalVideo);
        }

        @Override
        public void onDeleteFile(TFile file,boolean delete_success) {

        }

        @Override
        public void onDeleteFinish(final int deleteNum) {
            if(canHandleEvent()){
                // Only the rows currently on screen are walked. Each row is a ViewGroup holding
                // several video items, and only checked items (visible checkbox) are animated.
                // If none was animated, the list is updated at once.
                boolean isAnimator = false;
                for (int i = 0; i < mListView.getChildCount(); i++) {
                    ViewGroup listItem = (ViewGroup) mListView.getChildAt(i);
                    for (int j = 0; j < listItem.getChildCount(); j++) {
                        View view = listItem.getChildAt(j);
                        if (view != null) {
                            View checkBox = view.findViewById(R.id.checkbox);
                            if (checkBox != null) {
                                Log.v(TAG, "checkBox:" + checkBox + " checkBox:" + checkBox.getVisibility());
                                if (checkBox.getVisibility() == View.VISIBLE) {
                                    isAnimator = true;
                                    // Shrinks the checkbox's parent from full size to nothing
                                    // around its centre over 200 ms, speeding up as it goes.
                                    ScaleAnimation scaleAnimation = new ScaleAnimation(1 , 0 ,1, 0, Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
                                    scaleAnimation.setInterpolator(new AccelerateInterpolator());
                                    scaleAnimation.setDuration(200);
                                    scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {
                                        }
                                        @Override
                                        public void onAnimationRepeat(Animation animation) {
                                        }
                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            // Rows are removed only after the shrink ends, so the
                                            // views do not disappear before the animation has
                                            // played.
                                            if(deleteNum > 0){
                                                // 动画结束后再删除列表数据
                                                Log.v(TAG,"onAnimationEnd");
                                                removeDeletedRows();
                                            }
                                        }
                                    });
                                    ((View)(checkBox.getParent())).startAnimation(scaleAnimation);
                                }
                            }
                        }
                    }
                }
                // When deleteNum is zero neither path removes rows, although checked items may
                // still shrink.
                if (!isAnimator && deleteNum > 0) {
                    removeDeletedRows();
                }

            }
        }

        // Drops the selected entries, rebuilds and redraws the list, then reports 0 selected out
        // of the new total before telling the host that files changed.
        private void removeDeletedRows() {
            mAdapter.deleteSelectedFiles();
            //再强制刷新页面
            mAdapter.reloadData();
            mAdapter.notifyDataSetChanged();
            updateBarState(0 , mAdapter.getVideoNum());
            markFileChange();
        }

        @Override
        public void onCopyFinish(int copyedNum) {
            if(canHandleEvent()){
                if (copyedNum > 0) {
                    // asyncLoadData(false) becomes load(true), so after a copy the list is read
                    // again without the cache; a count of zero leaves the list as it is.
                    asyncLoadData(false);
                    markFileChange();
                }
            }
        }

        @Override
        public void onMoveFinish(int movedNum) {
            if(canHandleEvent()){
                if (movedNum > 0) {
                    asyncLoadData(false);
                    markFileChange();
                }
            }
        }

        @Override
        public void onCompressFinish(String compressedFileName) {
            // Compressing adds no row to this list, so only the selection is cleared.
            VideoThumbFragment.this.onSelectAll(false);
        }

        @Override
        public void onRenameFinish(String newName) {
            // Unlike copy and move, rename reloads and marks the change without checking
            // canHandleEvent.
            asyncLoadData(false);
            markFileChange();
        }
    };

    /**
     * Tells the host activity that files have changed.
     */
    private void markFileChange() {
        // getActivity() is null when the fragment is not attached, so the result is set only while
        // it is added.
        if (isAdded()) {
            Intent intent = new Intent();
            intent.putExtra("file_changed", true);
            getActivity().setResult(Activity.RESULT_OK, intent);
        }
    }

    private void updateActionBar() {
        if (mOnFragmentChangeListener != null) {
            mOnFragmentChangeListener.updateActionBarNum(mAdapter.getVideoNum());
        }
    }

    /**
     * The bar counts are read back from the adapter after the change, not worked out from the
     * flag.
     */
    private void onSelectAll(boolean selected) {
        mAdapter.setSelectAll(selected);
        mAdapter.notifyDataSetChanged();
        updateBarState(mAdapter.getSelectedNum(), mAdapter.getVideoNum());
    }

    /**
     * The all-selected flag sent to the listener comes from the adapter's own counts, not from
     * these arguments, while the bottom bar gets the arguments.
     */
    public void updateBarState(int selectNum, int totalNum) {
        if (mOnFragmentChangeListener != null) {
            mOnFragmentChangeListener.setTopBarSelectedNum(selectNum);
            mOnFragmentChangeListener.updateActionBarNum(totalNum);
            mOnFragmentChangeListener.onSelectAll(isAllSelected());
        }
        mBarLayout.setSelectNum(selectNum, totalNum);
    }

    private void initListView() {
        mListView = (ListView) mContentView.findViewById(R.id.listview_video);
        // A transparent selector keeps the list from drawing its default press highlight over the
        // video items.
        mListView.setSelector(new ColorDrawable(Color.TRANSPARENT));

        // mImageResizer is captured here, so it must already have been set through setImageLoader.
        mAdapter = new VideoListViewAdapter(getActivity(), mImageResizer);
        mAdapter.setSelectable(mOperable);
        mAdapter.setListener(new VideoListViewAdapter.Listener() {
            @Override
            public void onSelect(Video item) {
                updateBarState(mAdapter.getSelectedNum() , mAdapter.getVideoNum());
            }
        });
        mListView.setAdapter(mAdapter);

        mBarLayout = (DocumentBottomBar) mContentView.findViewById(R.id.bottom_tool_bar);
        mBarLayout.setParams(mOnBottomBarListener, new FileOperator(getActivity()), CopyPathHelper.FileType.VIDEO);
    }

    private void initPicCache() {
    }

    public void setImageLoader(ImageResizer imageLoader) {
        mImageResizer = imageLoader;
    }

    @Override
    public void onDoneClick() {
        // Selection is cleared only when something is selected, so a done click with nothing
        // selected does not redraw the list.
        if (mAdapter.getSelectedNum() > 0) {
            onSelectAll(false);
        }
    }

    @Override
    public void onSelectAllClick(boolean isSelectAll) {
        onSelectAll(isSelectAll);
    }

    @Override
    public void onResume() {
        super.onResume();
        mImageResizer.setExitTasksEarly(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Image work is told to finish early and the cache is flushed while paused; onResume
        // switches early exit off again.
        mImageResizer.setExitTasksEarly(true);
        mImageResizer.flushCache();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        // Stopping the loader makes any result that arrives later be dropped, and the progress bar
        // is hidden because that dropped result will not hide it.
        mPageLoader.stop();
        showDaisyBar(false);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The adapter is cleared and detached from the list so the destroyed fragment does not
        // keep the loaded videos.
        mAdapter.clear();
        mAdapter = null;
        mListView.setAdapter(null);
        super.onDestroy();
    }

    public void setOnFragmentChangeListener(OnFragmentChangeListener l) {
        mOnFragmentChangeListener = l;
    }

    public void setDataLoader(DataLoader l) {
        dataLoader = l;
    }

    @Override
    public void notifyDataRefresh(boolean isUseCache, boolean force) {
        // A forced refresh loads at once with the given cache choice; otherwise the data is only
        // flagged as changed.
        if (force) {
            asyncLoadData(isUseCache);
        } else {
            setDataChanged(true);
        }
    }

    @Override
    protected boolean isDataEmpty() {
        return mAdapter.isEmpty();
    }

    @Override
    protected void asyncLoadData(boolean isUseCache) {
        if (mPageLoader == null) {
            mPageLoader = new PageDataLoader();
        }
        // A load already running is not doubled; the call is simply ignored, and the selection is
        // left as it is.
        if (mPageLoader.isLoading()) {
            return;
        }
        onSelectAll(false);
        // resume resets the offset to 0 and clears the stop flag, and the cache flag is inverted
        // because load takes a no-cache flag: isUseCache true gives load(false).
        mPageLoader.resume();
        mPageLoader.load(!isUseCache);
    }

    class PageDataLoader {
        /**
         * Passed unchanged as the count argument to DataLoader.getData on every load.
         */
        private final static int LOAD_MAX_COUNT = -1;
        private boolean isStop = false;
        private boolean isLoading = false;
        /**
         * Offset for the next getData call: 0 means the result replaces the adapter's videos,
         * otherwise it is appended and this offset grows by the number added.
         */
        private int mLastIndex = 0;

        /**
         * 加载数据
         * @param noUseCache 是否不使用缓存
         */
        public void load(final boolean noUseCache) {
            // Set on the main thread before the task starts and cleared when the task ends or is
            // stopped, so only one task runs at a time.
            if (isLoading) {
                return;
            }
            isLoading = true;
            AsyncTask<Void, Void, Map<String, List<Video>>> task = new AsyncTask<Void, Void, Map<String, List<Video>>>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    showDaisyBar(true);
                }

                @Override
                protected Map<String, List<Video>> doInBackground(Void... params) {
                    // A stop that came before the work started skips the loader call;
                    // onPostExecute then sees isStop as well and leaves the list untouched.
                    if (isStop) {
                        isLoading = false;
                        return null;
                    }

                    Map<String, List<Video>> data = dataLoader.getData(mLastIndex, LOAD_MAX_COUNT, noUseCache);
                    // An empty map is turned into null so onPostExecute takes its no-data branch.
                    if (data == null || data.size() == 0) {
                        return null;
                    }
                    return data;
                }

                @Override
                protected void onPostExecute(Map<String, List<Video>> data) {
                    // A stopped load leaves the adapter and the progress bar as they are.
                    if (isStop) {
                        isLoading = false;
                        return;
                    }
                    // Cleared also when events cannot be handled, so a later load is not refused.
                    isLoading = false;
                    if (canHandleEvent()) {
                        if (data != null) {
                        	// Example: a first load whose setVideos returns 12 sets mLastIndex to
                        	// 12. Because asyncLoadData calls resume before every load, the offset
                        	// is 0 at each load started there, so that path always replaces the
                        	// list.
                        	if (0 == mLastIndex) {
                                mLastIndex = mAdapter.setVideos(data);
                            } else {
                                mLastIndex += mAdapter.addVideos(data);
                            }
                            mAdapter.reloadData();
                        } else {
                            // No data on a first page empties the adapter, so videos from an
                            // earlier load do not stay on screen and the empty view can show.
                            if (data == null && mLastIndex == 0) {
                                mAdapter.clear();
                            }
                        }
                        mAdapter.notifyDataSetChanged();
                        updateActionBar();
                        showDaisyBar(false);

                        // 设置空白页
                        ViewHub.setEmptyView(getContext(), mListView, R.string.empty_tip_video);
                    }
                }

            };
            task.execute();
        }

        /**
         * Only sets a flag; a running task is not cancelled, and its result is ignored when it
         * arrives.
         */
        public void stop() {
            isStop = true;
        }

        /**
         * Starts the next load from the first page.
         */
        public void resume() {
        	mLastIndex = 0;
            isStop = false;
        }

        public boolean isLoading() {
            return isLoading;
        }
    }

    /**
     * Compares the adapter's counts, so an empty list counts as all selected (0 of 0).
     */
    private boolean isAllSelected(){
        int selectedFiles = mAdapter.getSelectedNum();
        int totalFiles = mAdapter.getVideoNum();
        return selectedFiles == totalFiles;
    }

}
