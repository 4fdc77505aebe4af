/*
 * Hosts PicThumbFragment for one folder, which arrives as FolderData under KEY_DOCUMENT_DATA. It
 * creates a thumbnail ImageResizer and wires the fragment with a data loader backed by PicModel, a
 * change listener, and that resizer. The listener's selection count drives a support action mode,
 * and the mode's select-all, done and open actions are sent back to the fragment. When a child
 * screen reports file_changed, the same data is returned as RESULT_OK, so PicFolderFragment's
 * file_changed check sees it.
 */
package com.galrevik.filemanager.ui.pic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.view.ActionMode;
import android.view.MenuItem;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.datacenter.picture.PictureFolders;
import com.galrevik.filemanager.entities.Pic;
import com.galrevik.filemanager.imageloader.ImageLoaderFactory;
import com.galrevik.filemanager.imageloader.ImageResizer;
import com.galrevik.filemanager.infoc.TInfoc;
import com.galrevik.filemanager.listener.OnFragmentChangeListener;
import com.galrevik.filemanager.model.PicModel;
import com.galrevik.filemanager.ui.TSelectActionModeCallback;
import com.galrevik.filemanager.ui.activities.BaseActivity;
import com.galrevik.filemanager.utils.StringUtils;

import java.util.List;
import java.util.Map;

public class PicThumbActivity extends BaseActivity {
    protected final static String TAG = PicThumbActivity.class.getSimpleName();
    public final static String KEY_DOCUMENT_DATA = "KEY_PIC_DOCUMENT_DATA";
    private PictureFolders.FolderData mFolder;

    private Context mContext;
    private PicThumbFragment mFragment;
    /**
     * Kept so getPicThumbFragment can tell a restore apart from a fresh start.
     */
    private Bundle savedInstanceState;

    private ImageResizer mImageResizer;
    private boolean mIsFilterHideFile = true;
    private boolean mIsPickMode=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.savedInstanceState = savedInstanceState;
        setContentView(R.layout.fragment_base_activity);
        mContext = getBaseContext();
        // Created here and closed in onDestroy. The same instance is handed to the fragment.
        mImageResizer = ImageLoaderFactory.getInstance().getPictureThumbsLoader(this, ImageLoaderFactory.PICTURE_THUMBS);

        // getExtras() must be non-null and hold this key, or onCreate fails.
        mFolder = (PictureFolders.FolderData) getIntent().getExtras().get(KEY_DOCUMENT_DATA);
        // initParam runs after initFragment. The loader and the action-mode callback read
        // mIsFilterHideFile and mIsPickMode only when invoked, and the transaction commit is
        // asynchronous, so the values are set before use.
        initFragment();
        initActionBar();
        initParam();
    }

    private void initParam() {
        if (getIntent() != null) {
            // Hidden files are filtered unless the caller passes filter_hiden as false.
            mIsFilterHideFile = getIntent().getBooleanExtra("filter_hiden", true);
            mIsPickMode = getIntent().getBooleanExtra("picture_pick_mode", false);
        }
    }

    private void initActionBar() {
        setTitle(mFolder.mFolderName + "(" + mFolder.mItemsCount + ")");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void initFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        PicThumbFragment picThumbFrag = getPicThumbFragment();
        transaction.replace(R.id.fragment_container, picThumbFrag);
        transaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        if (item.getItemId() == android.R.id.home) {
            // Up acts like back: the fragment gets the first chance to consume it, and the
            // activity finishes only when the fragment returns false.
            if (!(mFragment instanceof PicThumbFragment) || !mFragment.onBackPressed()) {
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        } else if (item.getTitle().equals(StringUtils.getStr(mContext, R.string.refresh))) {
            // A manual refresh reloads immediately and without cache.
            mFragment.notifyDataRefresh(false, true);
            TInfoc.onEvent("pic_manul_refresh");
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a non-null result under request code 1 is handled. A file change defers the
        // fragment's reload and forwards the data, file_changed included, as RESULT_OK to this
        // activity's caller.
        if (requestCode == 1 && data != null) {
            boolean isFileChanged = data.getBooleanExtra("file_changed", false);
            if (isFileChanged) {

                //刷新图片所在文件夹数量
                mFragment.notifyDataRefresh(false, false);
                setResult(RESULT_OK, data);

            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private PicThumbFragment getPicThumbFragment() {

        // On restore the framework re-creates the fragment, so it is found in the container. The
        // setters below run in both branches, so that fragment also gets a loader, listener and
        // resizer from this activity instance.
        if (savedInstanceState != null) {
            mFragment = (PicThumbFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        } else {
            mFragment = new PicThumbFragment();
            // The intent extras become the fragment's arguments, including picture_pick_mode.
            if (getIntent() != null)
                mFragment.setArguments(getIntent().getExtras());
        }

        mFragment.setDataLoader(new PicThumbFragment.IDataLoader() {

            @Override
            public Map<String, List<Pic>> getData(int startIndex, int count, boolean noUseCache) {
                PicModel picModel = new PicModel(mContext);
                // Pictures of this folder are fetched one page at a time, from startIndex, up to
                // count items, grouped by string key, with hidden files filtered by the flag from
                // initParam.
                Map<String, List<Pic>> arrayList = picModel.getFloderPicByDay(mFolder.mId, startIndex, count, mIsFilterHideFile);
                return arrayList;
            }

            @Override
            public long getFolderId() {
                return mFolder.mId;
            }

            @Override
            public int getDataType() {
                return TYPE_PIC_FROM_FOLDER;
            }
        });

        mFragment.setOnFragmentChangeListener(new OnFragmentChangeListener() {

            @Override
            public void updateActionBarNum(int num) {
                // The title is rebuilt from the fragment's reported count. For example, 12 gives
                // the folder name followed by " (12)".
                updateActionBarCount(0, num);
            }

            @Override
            public void setTopBarSelectedNum(int num) {
                PicThumbActivity.this.setTopBarSelectedNum(num);
            }

            @Override
            public void onSelectAll(boolean isAll) {
                if (mModeCallback != null)
                    mModeCallback.setSelectAll(isAll);
            }
        });

        mFragment.setImageLoader(mImageResizer);

        return mFragment;
    }

    private ActionMode mMode;
    private TSelectActionModeCallback mModeCallback;

    /**
     * 设置当前的选择状态
     *
     * @param selectedNum
     */
    private void setTopBarSelectedNum(int selectedNum) {

        // Same pattern as the folder list: zero finishes the mode, and any other count creates the
        // callback and mode once, then retitles. For example, 3 gives "3 selected".
        if (selectedNum == 0) {
            if (mMode != null) {
                mMode.finish();
            }
        } else {

            if (mMode == null) {
                mModeCallback = new TPicSelectActionModeCallBack(getBaseContext(), getMenuInflater(),mIsPickMode) {
                    @Override
                    protected void onSelectAll(boolean isAll) {
                        mFragment.onSelectAllClick(isAll);
                        super.onSelectAll(isAll);
                    }

                    @Override
                    protected void onDone() {
                        // Both references are cleared before notifying the fragment, so the next
                        // nonzero count builds a new callback and mode.
                        mMode = null;
                        mModeCallback = null;
                        mFragment.onDoneClick();
                        super.onDone();
                    }

					@Override
					public void onOpen() {
						// Reports to the fragment that a multiple pick is finished, before the
						// base handling runs.
						mFragment.onPickMultipleFinish();
						super.onOpen();
					}
                };

                mMode = startSupportActionMode(mModeCallback);
            }
            mMode.setTitle(selectedNum + " selected");
        }
    }

    /**
     * 更新actionbar的显示文本
     *
     * @param pos
     * @param count
     */
    private void updateActionBarCount(int pos, int count) {

        setTitle(mFolder.mFolderName + " (" + count + ")");
    }

    @Override
    public void onBackPressed() {

        if (!(mFragment instanceof PicThumbFragment) || !mFragment.onBackPressed()) {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }

    }

    @Override
    protected void onDestroy() {
        // Closes the thumbnail cache. The fragment holds the same resizer passed in through
        // setImageLoader.
        mImageResizer.closeCache();
        mImageResizer = null;
        super.onDestroy();
    }
}
