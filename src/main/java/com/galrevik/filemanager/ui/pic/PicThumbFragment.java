/*
 * Shows a picture collection in a pinned-header list and opens a tapped thumbnail in an embedded
 * ImageBrowserFragment, with zoom animations into the gallery and back out. asyncLoadData resets a
 * PageDataLoader, whose AsyncTask asks the pluggable IDataLoader for pictures and fills
 * PicListViewAdapter on the UI thread. Selection changes from the adapter and from the
 * DocumentBottomBar callbacks go through updateBarState, which keeps the bottom bar and the host's
 * OnFragmentChangeListener in step. In pick mode, chosen pictures are returned to the calling
 * activity as MediaStore content URIs and the activity finishes. setImageLoader and setDataLoader
 * must be called before onActivityCreated, and asyncLoadData must run before onStop, because
 * pageLoader is only created there.
 */
package com.galrevik.filemanager.ui.pic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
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

import com.galrevik.filemanager.PinnedHeaderListView.PinnedHeaderListView;
import com.galrevik.filemanager.R;
import com.galrevik.filemanager.common.CopyPathHelper;
import com.galrevik.filemanager.core.TFile;
import com.galrevik.filemanager.entities.BaseFile;
import com.galrevik.filemanager.entities.Pic;
import com.galrevik.filemanager.imagebrower.ImageBrowserFragment;
import com.galrevik.filemanager.imageloader.ImageResizer;
import com.galrevik.filemanager.imageloader.Utils;
import com.galrevik.filemanager.listener.ActionBarListener;
import com.galrevik.filemanager.listener.OnFragmentChangeListener;
import com.galrevik.filemanager.ui.FileOperator;
import com.galrevik.filemanager.ui.IFragmentDataRefresh;
import com.galrevik.filemanager.ui.TBaseFragment;
import com.galrevik.filemanager.ui.ViewHub;
import com.galrevik.filemanager.ui.customview.DocumentBottomBar;
import com.galrevik.filemanager.ui.customview.TImageView;
import com.galrevik.filemanager.ui.hiden.TCommonHidenActivity;
import com.galrevik.filemanager.utils.StringUtils;

import java.util.List;
import java.util.Map;

public class PicThumbFragment extends TBaseFragment implements ActionBarListener,
        IFragmentDataRefresh, TImageView.AnimateZoomOutListener, TImageView.AnimateZoomInListener {

    protected static final String TAG = PicThumbFragment.class
            .getSimpleName();

    /**
     * Action bar navigation mode saved by animateInEnd before the gallery changes it, and restored
     * by animateOutEnd.
     */
    private int mActionBarNavMode = 0;
    /**
     * Action bar display options saved and restored together with mActionBarNavMode.
     */
    private int mActionBarOptions = 0;
    private PinnedHeaderListView mListView;
    private PicListViewAdapter mAdapter;
    private ImageResizer mImageResizer;
    private DocumentBottomBar mBarLayout;
    private OnFragmentChangeListener mOnFragmentChangeListener;
    private View mContentView;
    private IDataLoader dataLoader;
    private PageDataLoader pageLoader;
    /**
     * Read from the "picture_operable" argument; it decides whether the adapter allows selection
     * and whether the hide-list menu item is offered.
     */
    private boolean mOperable = true;
    /**
     * Read from the "picture_pick_mode" argument; in pick mode, opening a picture returns it to
     * the caller instead of zooming in.
     */
    private boolean mIsPickMode = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so that initListView can look up the list and the bottom bar after the activity is
        // created.
        mContentView = inflater.inflate(R.layout.pic_thumb_frg, container, false);
        return mContentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // initParam must run before initListView, since the adapter's selectability is taken from
        // mOperable.
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        initParam();
        initListView();
        startImageGallery();
    }

    private void initParam() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            mOperable = bundle.getBoolean("picture_operable", true);
            mIsPickMode = bundle.getBoolean("picture_pick_mode", false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The hide-list entry is only offered when pictures can be operated on and the screen is
        // not picking.
        if (mOperable && !mIsPickMode) {
            ViewHub.addOverflowItems(menu, R.string.refresh, R.string.menu_hide_list);
        } else {
            ViewHub.addOverflowItems(menu, R.string.refresh);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Menu items are told apart by comparing their titles with the localized strings, because
        // ViewHub adds them by string resource.
        if (item.getTitle().equals(StringUtils.getStr(getContext(),
                R.string.menu_hide_list))) {
            Intent it = new Intent(getActivity(), TCommonHidenActivity.class);
            it.putExtra("type", 4);
            // Request code 5 is the one onActivityResult treats as a change to the hidden list.
            startActivityForResult(it, 5);
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Returns the activity's base context, or null once the fragment is detached.
     */
    public Context getContext() {
        FragmentActivity activity = getActivity();
        return activity != null ? activity.getBaseContext() : null;
    }

    /**
     * Created lazily by startImageGallery, reused for every zoom, and dropped in onDestroy.
     */
    private ImageBrowserFragment mGalleryFragment;

    private void startImageGallery() {

        if (!canHandleEvent()) {
            return;
        }

        // Only the first call builds and attaches the gallery, so startZoomIn can call this before
        // every zoom without creating duplicates.
        if (mGalleryFragment == null) {
            mGalleryFragment = new ImageBrowserFragment();
            mGalleryFragment.setImageLoader(mImageResizer);
            mGalleryFragment.setAnimateInListener(this);
            mGalleryFragment.setAnimateOutListener(this);
            Bundle bundle = getArguments();
            if (bundle != null) {
                // The gallery receives the same arguments, so it sees the same operable and
                // pick-mode flags.
                mGalleryFragment.setArguments(bundle);
            }
            if (getActivity() != null) {
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_gallery, mGalleryFragment)
                        .commitAllowingStateLoss();
            }
        }
    }

    /**
     * Zooms the gallery back to the thumbnail of the picture now shown. When the picture has no
     * original id (-1), or the adapter cannot place it, the whole list is used as the target
     * instead.
     */
    public void startZoomOut() {
        long origId = mGalleryFragment.getCurrentOrigId();
        if (-1 == origId) {
            mGalleryFragment.zoomOut(mListView);
            return;
        }
        final int[] section = mAdapter
                .getPosition(origId);
        if (section == null) {
            mGalleryFragment.zoomOut(mListView);
            return;
        }

        // Indices 0, 1 and 3 of the adapter's position array identify the item view; indices 2 and
        // 4 give the row to scroll to.
        View view = mListView.findItemViewByTag(section[0],
                section[1], section[3]);
        if (view == null) {
            // The Handler is created on the calling UI thread, so the posted zoomOut calls run
            // there and not on the polling thread.
            final Handler handler = new Handler();
            mListView
                    .setSelection(section[2] + section[4] - 1);
            // Wait briefly for the list to lay out the target item, then fall back to the list itself
            Thread t = new Thread() {
                // Poll counter. The loop looks up the view at most seven times with six 5 ms
                // sleeps in between (count 0 to 5 pass the check and count 6 fails it), so the
                // fallback comes after about 30 ms.
                int count = 0;

                @Override
                public void run() {
                    while (true) {
                        final View view = mListView
                                .findItemViewByTag(section[0],
                                        section[1],
                                        section[3]);
                        if (view != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mGalleryFragment.zoomOut(view);
                                }
                            });
                            break;
                        }
                        if (count++ > 5) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mGalleryFragment.zoomOut(mListView);
                                }
                            });
                            break;
                        }
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            t.start();
        } else {
            mGalleryFragment.zoomOut(view);
        }
    }

    /**
     * Makes sure the gallery exists, then hands it the adapter's full picture list, the tapped
     * view as the animation origin, and the loader's type and folder id.
     */
    private void startZoomIn(View view, String initialImage, int type, long folderId) {
        startImageGallery();
        if (mGalleryFragment != null) {
            mGalleryFragment.zoomIn(mAdapter.getPicList(), view,
                    initialImage, type, folderId);
        }
    }

    /**
     * The loader is queried both by PageDataLoader and when a picture is opened, so it must be set
     * before either can happen.
     */
    public void setDataLoader(IDataLoader dataLoader) {
        this.dataLoader = dataLoader;
    }

    /**
     * The same resizer is shared by the adapter, the gallery and the pause/resume handling, so it
     * must be set before onActivityCreated.
     */
    public void setImageLoader(ImageResizer imageLoader) {
        mImageResizer = imageLoader;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request code 4 the result code is ignored, and only an intent carrying
        // file_changed=true counts as a change.
        if (4 == requestCode && data != null) {
            boolean isFileChanged = data.getBooleanExtra("file_changed", false);
            if (isFileChanged) {
                markFileChange();
                setDataChanged(true);
            }
        } else if (5 == requestCode) {
            // The hidden list counts as changed only on RESULT_OK; other result codes for request
            // 5 are dropped.
            if (resultCode == Activity.RESULT_OK) {
                markFileChange();
                setDataChanged(true);
                Log.d(TAG, "hide is changed");
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void initListView() {
        mListView = (PinnedHeaderListView) mContentView
                .findViewById(R.id.listview_pic);
        // A transparent selector removes the default row highlight, since selection is shown by
        // the adapter's own views.
        mListView.setSelector(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        mAdapter = new PicListViewAdapter(getContext(), mImageResizer);
        mAdapter.setSelectable(mOperable);
        mAdapter.setPicClickListener(new PicListViewAdapter.OnPicSelectListener() {
            @Override
            public void onSelect(Pic model) {
                // Before KitKat, onPickMultipleFinish returns nothing, so in pick mode a selection
                // is treated right away as a single pick.
                if (mIsPickMode && !Utils.hasKitKat()) {
                    onPickSinge(model);
                } else {
                    updateBarState(mAdapter.getSelectedNum(), mAdapter.getPicNum());
                }
            }

            @Override
            public void onOpen(Pic model, View openView) {
                // In pick mode, opening a picture returns it; otherwise it zooms into the gallery
                // from the tapped view.
                if (mIsPickMode) {
                    onPickSinge(model);
                } else {
                    int type = dataLoader.getDataType();
                    long folderId = dataLoader.getFolderId();
                    startZoomIn(openView, model.getPath(), type, folderId);
                }
            }
        });

        mBarLayout = (DocumentBottomBar) mContentView.findViewById(R.id.bottom_tool_bar);
        // The bottom bar works on the files returned by getSelectedFile and reports the outcome of
        // each operation through mOnBottomBarListener.
        mBarLayout.setParams(mOnBottomBarListener, new FileOperator(getActivity()), CopyPathHelper.FileType.PIC);
        mListView.setAdapter(mAdapter);
    }

    /**
     * After rename, move or copy, the list is reloaded through asyncLoadData(false), which becomes
     * load(true) and, in turn, getData(..., true).
     */
    DocumentBottomBar.OnOperatorListener mOnBottomBarListener = new DocumentBottomBar.OnOperatorListener() {

        @Override
        public void onDeleteFile(final TFile deletedFile, final boolean result) {
        }

        @Override
        public List<BaseFile> getSelectedFile() {
            return mAdapter.getSelectedFiles();
        }

        @Override
        public void onSelectAll() {
            // Acts as a toggle: with 3 of 5 selected it selects all; with 5 of 5 it clears the
            // selection.
            if (canHandleEvent()) {
                int selectednum = mAdapter.getSelectedNum();
                int picnum = mAdapter.getPicNum();
                PicThumbFragment.this.onSelectAll(selectednum != picnum);
            }
        }

        @Override
        public void onRenameFinish(String newPath) {
            // Selection is cleared before reloading so the bar does not keep counts for rows that
            // are about to be replaced.
            PicThumbFragment.this.onSelectAll(false);
            PicThumbFragment.this.asyncLoadData(false);
            PicThumbFragment.this.markFileChange();
        }

        @Override
        public void onMoveFinish(int finishNum) {
            // Reloads only when at least one file was actually moved.
            if (canHandleEvent() && finishNum > 0) {
                PicThumbFragment.this.asyncLoadData(false);
                PicThumbFragment.this.markFileChange();
            }
        }

        // Shrinks the item under each visible checkbox in the rows now on screen, and removes the
        // selected files from the adapter once an animation ends. If nothing on screen was
        // animated, the removal happens right away.
        @Override
        public void onDeleteFinish(final int finishNum) {
            if (canHandleEvent()) {
                int start = 0;
                boolean isAnimator = false;
                for (int i = 0; i < mListView.getChildCount(); i++) {
                    ViewGroup view = (ViewGroup) mListView.getChildAt(i);
                    for (int j = start; j < view.getChildCount(); j++) {
                        View view1 = view.getChildAt(j);
                        View checkBox = view1.findViewById(R.id.checkbox);
                        if (checkBox != null) {
                            Log.v(TAG, "checkBox:" + checkBox + " checkBox:" + checkBox.getVisibility());
                            if (checkBox.getVisibility() == View.VISIBLE) {
                                isAnimator = true;
                                // Scales from full size to zero about the view's own center (pivot
                                // 0.5, 0.5 relative to itself), over 200 ms with accelerating
                                // speed.
                                ScaleAnimation animation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f,
                                        Animation.RELATIVE_TO_SELF, 0.5f,
                                        Animation.RELATIVE_TO_SELF, 0.5f);
                                animation.setInterpolator(new AccelerateInterpolator());
                                animation.setDuration(200);

                                Animation.AnimationListener animationListener = new Animation.AnimationListener() {

                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        // The adapter is only touched when the delete operation
                                        // reports at least one finished file.
                                        if (finishNum > 0) {
                                            Log.v(TAG, "onAnimationEnd");
                                            mAdapter.deleteSelectedFiles();
                                            mAdapter.notifyDataSetChanged();
                                            updateBarState(0, mAdapter.getPicNum());
                                            markFileChange();
                                        }
                                    }
                                };
                                animation.setAnimationListener(animationListener);
                                ((View) checkBox.getParent()).startAnimation(animation);
                            }
                        }
                    }
                }
                // Without this branch the adapter would never be updated when no animation runs to
                // fire the end listener; this path does not check finishNum.
                if (!isAnimator) {
                    mAdapter.deleteSelectedFiles();
                    mAdapter.notifyDataSetChanged();
                    updateBarState(0, mAdapter.getPicNum());
                    markFileChange();

                }
            }
        }

        @Override
        public void onCopyFinish(int finishNum) {
            if (canHandleEvent() && finishNum > 0) {
                PicThumbFragment.this.asyncLoadData(false);
                PicThumbFragment.this.markFileChange();
            }
        }

        @Override
        public void onCompressFinish(String zipFilePath) {
            // Only the selection is cleared after compressing; the list is not reloaded.
            PicThumbFragment.this.onSelectAll(false);
        }

    };

    /**
     * Sets RESULT_OK with file_changed=true on the host activity; it needs the fragment to be
     * attached, because getActivity() is dereferenced directly.
     */
    private void markFileChange() {
        Intent it = new Intent();
        it.putExtra("file_changed", true);
        getActivity().setResult(Activity.RESULT_OK, it);
    }

    //bottombar部分的逻辑
    public void updateBarState(int selectItemNum, int totalItemNum) {
        // The host listener gets the selected count, the total count and whether everything is
        // selected.
        if (null != mOnFragmentChangeListener) {
            mOnFragmentChangeListener.setTopBarSelectedNum(selectItemNum);
            mOnFragmentChangeListener.updateActionBarNum(totalItemNum);
            mOnFragmentChangeListener.onSelectAll(isAllSelected());
        }
        // The bottom bar's counts are left untouched in pick mode.
        if (!mIsPickMode) {
            mBarLayout.setSelectNum(selectItemNum, totalItemNum);
        }
    }

    private void onSelectAll(boolean selectAll) {
        // The adapter reports whether the selection actually changed, and the list and the bars
        // are refreshed only then.
        if (mAdapter.setSelectAll(selectAll)) {
            mAdapter.notifyDataSetChanged();
            updateBarState(mAdapter.getSelectedNum(), mAdapter.getPicNum());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets image loading tasks run to completion again after onPause told them to exit early.
        mImageResizer.setExitTasksEarly(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // 暂停imageResizer
        mImageResizer.setExitTasksEarly(true);
        // Flushes the resizer's cache while the fragment is paused.
        mImageResizer.flushCache();

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        // Sets the stop flag so that a load still in flight discards its result; the progress bar
        // is hidden here because that path does not hide it.
        pageLoader.stop();
        showDaisyBar(false);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Empties the adapter and detaches it from the list; mAdapter is null from this point on.
        mAdapter.clear();
        mAdapter = null;
        mListView.setAdapter(null);
        mGalleryFragment = null;
    }

    public void setOnFragmentChangeListener(OnFragmentChangeListener onFragmentChangeListen) {
        mOnFragmentChangeListener = onFragmentChangeListen;
    }

    @Override
    public void onDoneClick() {
        // Clears the selection only if something is selected, which avoids a needless refresh.
        if (mAdapter.getSelectedNum() > 0) {
            onSelectAll(false);
        }

    }

    @Override
    public void onSelectAllClick(boolean isSelectAll) {
        onSelectAll(isSelectAll);
    }

    /**
     * Source of pictures for this fragment. The type constants are distinct bits (1, 2, 4), and
     * getFolderId returns -1 for loaders that do not override it.
     */
    public static abstract class IDataLoader {

        public final static int TYPE_ALL = 1;

        public final static int TYPE_PIC_FROM_FOLDER = 1 << 1;

        public final static int TYPE_PIC_FROM_SCREENSHOT = 1 << 2;

        public abstract int getDataType();

        public long getFolderId() {
            return -1;
        }

        /**
         * Returns pictures grouped under String keys for the adapter's setPics/addPics;
         * PageDataLoader passes its own "no cache" flag as the third argument.
         */
        public abstract Map<String, List<Pic>> getData(final int startIndex, final int loadCount, boolean useCache);
    }


    @Override
    public void notifyDataRefresh(boolean useCache, boolean flush) {
        if (flush) {
            asyncLoadData(false);
        } else {
            setDataChanged(true);
        }
    }

    @Override
    protected boolean isDataEmpty() {
        return mAdapter.isEmpty();
    }

    /**
     * 数据分页加载器
     *
     */
    class PageDataLoader {

        /**
         * Passed unchanged as the loadCount of every getData call.
         */
        private static final int LOAD_MAX_COUNT = -1;

        /**
         * Start index for the next getData call. At 0, a result replaces the adapter's content and
         * setPics' return value becomes the new index; otherwise addPics' count is added to it.
         */
        private  int mLastIndex = 0;
        /**
         * Set by stop and cleared by resume; checked both before fetching and before applying a
         * result.
         */
        private  boolean isStop = false;
        /**
         * Guards against overlapping loads; onPostExecute clears it on every one of its return
         * paths, including the stopped ones.
         */
        private  boolean isLoading = false;

        /**
         * Starts one background load unless one is already running; the fetch runs in
         * doInBackground and all adapter and UI updates run in onPostExecute.
         */
        public void load(final boolean noUseCache) {
            if (isLoading) {
                return;
            }
            isLoading=true;

            new AsyncTask<Void, Void, Map<String, List<Pic>>>() {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    showDaisyBar(true);
                }

                @Override
                protected Map<String, List<Pic>> doInBackground(Void... params) {
                    // Skips the fetch when already stopped; onPostExecute still runs and sees the
                    // stop flag.
                    if (isStop) {
                        isLoading=false;
                        return null;
                    }

                    Map<String, List<Pic>> data = dataLoader
                            .getData(mLastIndex, LOAD_MAX_COUNT, noUseCache);

                    // A null or empty map becomes null, so onPostExecute can treat both cases the
                    // same way.
                    if (data == null || data.size() == 0) {
                        return null;
                    }

                    return data;
                }

                @Override
                protected void onPostExecute(Map<String, List<Pic>> result) {
                    if (isStop) {
                        isLoading=false;
                        return;
                    }

                    // Results that come back after the fragment can no longer handle events are
                    // dropped, with no UI update.
                    if (!canHandleEvent()) {
                        isLoading=false;
                        return;
                    }


                    if (result != null) {
                        // Example: starting from index 0, a result makes setPics' return value the
                        // new index; a later load at a nonzero index adds addPics' count to it.
                        if (mLastIndex == 0) {
                            mLastIndex = mAdapter.setPics(result);
                        } else {
                            mLastIndex += mAdapter.addPics(result);
                        }
                    } else if (result == null && mLastIndex == 0) {
                        mAdapter.clear();
                    }

                    if (null != mOnFragmentChangeListener) {
                        mOnFragmentChangeListener.updateActionBarNum(mAdapter.getPicNum());
                    }

                    mAdapter.notifyDataSetChanged();

                    showDaisyBar(false);
                    // The empty view is set only after the load, so the empty tip is not shown
                    // while pictures are still being fetched.
                    ViewHub.setEmptyView(getContext(),
                            mListView, R.string.empty_tip_pic);
                    isLoading=false;
                    Log.d(TAG, "load finish");
                }
            }.execute();
        }

        public void stop() {
            isStop = true;
        }

        /**
         * Resets to the first page and clears the stop flag, so the next load replaces the list
         * instead of appending to it.
         */
        public void resume() {
            mLastIndex = 0;
            isStop = false;
        }

        public boolean isLoading() {
            return isLoading;
        }
    }

    @Override
    public void asyncLoadData(final boolean useCache) {

        if (pageLoader == null) {
            pageLoader = new PageDataLoader();
        }
        if (!pageLoader.isLoading()) {
            onSelectAll(false);
            pageLoader.resume();
            pageLoader.load(!useCache);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back first closes an open gallery by zooming out, and reports the event as consumed.
        if (mGalleryFragment != null && mGalleryFragment.isShow()) {
            startZoomOut();
            return true;
        }

        return false;
    }

    /**
     * Undoes animateInEnd: menus switch back, the saved navigation mode and display options are
     * restored, and the list reloads if the gallery asks for a refresh.
     */
    @Override
    public void animateOutEnd(final View view) {
        setMenuVisibility(true);
        mGalleryFragment.setMenuVisibility(false);
        ActionBar actionBar = ((ActionBarActivity) getActivity())
                .getSupportActionBar();
        actionBar.setNavigationMode(mActionBarNavMode);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.top_bar));
        actionBar.setDisplayOptions(mActionBarOptions);
        actionBar.show();

        // The reload happens once the animation has finished, so the list is not rebuilt while the
        // view is animating back to it.
        if (mGalleryFragment.isRefresh()) {
            asyncLoadData(false);
        }

    }

    @Override
    public void animateInEnd(View view) {

        if (getActivity() == null) {
            return;
        }

        setMenuVisibility(false);
        mGalleryFragment.setMenuVisibility(true);
        mGalleryFragment.getView()
                .setBackgroundColor(
                        getActivity().getResources().getColor(
                                R.color.gallery_bg));
        ActionBar actionBar = ((ActionBarActivity) getActivity())
                .getSupportActionBar();
        mActionBarNavMode = actionBar.getNavigationMode();
        mActionBarOptions = actionBar.getDisplayOptions();
        actionBar.setDisplayShowTitleEnabled(false);

        if (mActionBarNavMode != ActionBar.NAVIGATION_MODE_STANDARD) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }
        actionBar.setBackgroundDrawable(getActivity().getResources().getDrawable(
                R.color.image_browser_actionbar_bg));

        mGalleryFragment.switchSystemBarShowState();
    }

    /**
     * True whenever the counts are equal, including an empty list, where 0 == 0.
     */
    private boolean isAllSelected() {
        int selectItemNum = mAdapter.getSelectedNum();
        int totalItemNum = mAdapter.getPicNum();
        return selectItemNum == totalItemNum;
    }

    @SuppressLint("NewApi")
    public void onPickMultipleFinish() {
        if (Utils.hasKitKat()) {
            List<BaseFile> fileList = mAdapter.getSelectedFiles();
            if (fileList == null || fileList.isEmpty()) {
                return;
            }
            Intent data = new Intent();
            if (fileList.size() > 1) {
                ClipData clipData = null;
                for (BaseFile file : fileList) {
                    final Uri uri = ContentUris.withAppendedId(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            file.getOrigId());
                    Log.d(TAG, "pick: " + uri);
                    // The first URI creates the ClipData, and every later URI is added as another
                    // item.
                    if (clipData == null) {
                        clipData = new ClipData("tomi_image_pick",
                                new String[]{"image/*"}, new ClipData.Item(uri));
                    } else {
                        clipData.addItem(new ClipData.Item(uri));
                    }
                }
                data.setClipData(clipData);
            } else {
                BaseFile file = fileList.get(0);
                Uri uri = ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file.getOrigId());
                Log.d(TAG, "pick: " + uri);
                data.setData(uri);
            }
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        }
    }

    /**
     * Builds the content URI from the picture's MediaStore id, returns it as the result intent's
     * data with RESULT_OK, and finishes the host activity.
     */
    private void onPickSinge(Pic model) {
        final Uri uri = ContentUris.withAppendedId(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                model.getOrigId());
        Log.d(TAG, "pick: " + uri);
        Intent data = new Intent(null, uri);
        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().finish();
    }
}
