/*
 * Full-screen picture viewer that pages through a list of pictures loaded in the background.
 * onCreate reads the launching intent to get the source type, folder id, folder path and start
 * picture, then builds the pager adapter once the list arrives and opens it at the start picture.
 * Menu actions delete, share, set as wallpaper or start a slideshow. The slideshow replaces
 * ViewPager's private scroller through reflection, hides the bars and holds a wake lock, and a tap
 * on a page ends it. Lifecycle callbacks manage the image resizer's cache, the wake lock and a
 * wallpaper-change receiver.
 */
package com.galrevik.filemanager.imagebrower;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.TextView;
import android.widget.Toast;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.broadcast.TBroadcastSender;
import com.galrevik.filemanager.common.IntentBuilder;
import com.galrevik.filemanager.common.TWallpaper;
import com.galrevik.filemanager.common.Utils;
import com.galrevik.filemanager.core.TFile;
import com.galrevik.filemanager.core.TomiIntent;
import com.galrevik.filemanager.entities.BaseFile;
import com.galrevik.filemanager.entities.Pic;
import com.galrevik.filemanager.imageloader.ImageLoaderFactory;
import com.galrevik.filemanager.imageloader.ImageResizer;
import com.galrevik.filemanager.ui.FileOperator;
import com.galrevik.filemanager.ui.IFileOperator;
import com.galrevik.filemanager.ui.ViewHub;
import com.galrevik.filemanager.ui.activities.BaseActivity;
import com.galrevik.filemanager.utils.TimeUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ImageBrowserActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
    /**
     * Intent extra keys that initParam reads when the launching intent is not a view action.
     */
    public static final String TYPE = "type";
    public static final String FOLDER_ID = "folder_id";
    public static final String START_PIC = "start_pic";

    protected static final String TAG = ImageBrowserActivity.class.getSimpleName();

    private ScrollViewPager mSvpPager;
    private PhotoTextView mPtvPageCount;
    private TextView mPictureDate;

    private ImageResizer mImageResizer;
    private ImageBrowserAdapter mAdapter;

    private PowerManager mPowerManager;

    private PowerManager.WakeLock mWakeLock;

    /**
     * Index of the shown page, first taken from the start picture in initAdapter and then updated
     * on every page selection.
     */
    private int mPosition;

    /**
     * -1 means unresolved; initParam throws if it is still -1, and loadData skips loading in that
     * case.
     */
    private int dataType = -1;
    private long folderId = -1;
    /**
     * Set only for view-action launches; for other launches it stays null when passed to
     * ImageDataLoader.
     */
    private String path; //current absolute file folder path
    /**
     * An empty string means the activity opens a folder at its first picture instead of looking up
     * a given one.
     */
    private String startPicPath;

    /**
     * Registered in onStart and unregistered in onStop, so it only receives broadcasts while the
     * activity is visible.
     */
    private WallpaperChangeReceiver mWallPaperChangeReceiver = new WallpaperChangeReceiver();

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imagebrowser);

        // initParam must run before loadData, which reads dataType, folderId and path. initCache
        // creates the resizer that the adapter is later built with. initViews must come before
        // initEvents and initAdapter, which use mSvpPager.
        initParam();
        initCache();
        initViews();
        initActionBar();
        initEvents();
        loadData();

        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The wake lock is created after loadData starts. The result arrives later on the UI
        // thread, and the slideshow action that acquires this lock needs the adapter. The flags
        // brighten and wake the screen, and ON_AFTER_RELEASE keeps it on briefly after release.
        mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                "com.howie.player.ui.MainActivity");
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        // Every inflated item is forced onto the bar. The share and set-as items are added to the
        // overflow afterwards, and onOptionsItemSelected matches those two by title.
        getMenuInflater().inflate(R.menu.image_browser_actions, menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem mi = menu.getItem(i);
            mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        //add action in overflow menu
        ViewHub.addWhiteOverflowItems(menu, false, R.string.menu_pic_share, R.string.menu_pic_set_as);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While mAdapter is null (the list is still loading or was empty), no item is handled and
        // false is returned, even for home.
        boolean bRet = false;

        if (null != mAdapter) {
            switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                overridePendingTransition(0, R.anim.zoom_exit);
                bRet = true;
                break;
            case R.id.image_browser_slide_show:
                startAutoScroll();
                bRet = true;
                break;
            case R.id.image_browser_delete:
                if (null != mAdapter && mAdapter.getCount() > 0) {
                    deletePic(mAdapter.getCurrentPic());
                    bRet = true;
                }
                break;
            default:
                break;
            }
            //handle overflow menu item
            if (!bRet) {
                // Overflow items are matched by their localized title because that is how ViewHub
                // added them here.
                if (item.getTitle().equals(this.getString(R.string.menu_pic_set_as))) {
                    Pic pic = mAdapter.getCurrentPic();
                    if (null != pic) {
                        TWallpaper.setWallPaper(this, pic.getPath());
                        bRet = true;
                    }
                } else if (item.getTitle().equals(this.getString(R.string.menu_pic_share))) {
                    if (null != mAdapter && mAdapter.getCount() > 0) {
                        sharePic(mAdapter.getCurrentPic());
                        bRet = true;
                    }
                }
            }

            // Any item not handled above goes to the base class.
            if (!bRet) bRet = super.onOptionsItemSelected(item);
        }

        return bRet;
    }

    /**
     * Replaced with a new instance each time auto scroll starts or stops, and installed into
     * ViewPager as its scroller.
     */
    FixedSpeedScroller mScroller;

    //start auto scroll
    private void startAutoScroll() {
        try {
            if (mScroller != null) {
                mScroller = null;
            }
            // Reflection reaches ViewPager's private scroller field so that page changes are
            // driven by FixedSpeedScroller with the chosen interpolator.
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            //Use gradual interpolation algorithm accelerate your page turning speed
            Interpolator interpolator = new AccelerateInterpolator();
            mScroller = new FixedSpeedScroller(mSvpPager.getContext(), interpolator);
            scrollerField.set(mSvpPager, mScroller);
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        }

        // Both the pager and the scroller are switched into auto mode; stopAutoScroll reverses
        // both.
        mSvpPager.startAutoScroll();
        mScroller.startAutoScroll();
        mSvpPager.setAnimationCacheEnabled(true);
        mSvpPager.setBorderAnimation(false);

        // auto hide title bar
        switchSystemBarShowState();
        showBottomBar(false);

        //keep screen on
        if (!mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }
    }

    //stop auto scroll
    private void stopAutoScroll() {
        try {
            if (mScroller != null) {
                mScroller = null;
            }
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            //decelerating interpolation for manual page turning
            Interpolator interpolator = new Interpolator() {
                @Override
                public float getInterpolation(float t) {
                    // Quintic ease-out f(t)=(t-1)^5+1: f(0)=0, f(0.5)=0.96875, f(1)=1, so pages
                    // move fast at first and settle slowly.
                    t -= 1.0f;
                    return t * t * t * t * t + 1.0f;
                }
            };
            mScroller = new FixedSpeedScroller(mSvpPager.getContext(), interpolator);
            scrollerField.set(mSvpPager, mScroller);
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        }

        mSvpPager.stopAutoScroll();
        mScroller.stopAutoScroll();
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }

        // Restores the plain scroll transformer in place of whichever transformer the slideshow
        // last set.
        mSvpPager.setPageTransformer(false, new ScrollPageTransformer());
    }

    private void sharePic(Pic pic) {
        List<BaseFile> files = new ArrayList<BaseFile>();
        files.add(pic);
        IntentBuilder.shareFiles(files, ImageBrowserActivity.this);
    }

    /**
     * The action bar's visibility is the state being toggled; taps and slideshow start both call
     * this.
     */
    public void switchSystemBarShowState() {
        final ActionBar ab = getSupportActionBar();
        View decorView = getWindow().getDecorView();

        if (ab.isShowing()) {
            ab.hide();
            showBottomBar(false);
            // LOW_PROFILE (API 14+) dims the system bars while hidden. On API 16+ VISIBLE clears
            // that flag when the bars return.
            if (Build.VERSION.SDK_INT >= 14) {
                //for new api versions.
                int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;
                decorView.setSystemUiVisibility(uiOptions);
            }
        } else {
            ab.show();
            showBottomBar(true);
            if (Build.VERSION.SDK_INT >= 16) {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }
    }

    /**
     * Fades the bottom bar holding the page count and date in or out, and sets its visibility to
     * match.
     */
    protected void showBottomBar(boolean enable) {
        View bottom = findViewById(R.id.bottom_bar);
        if (enable) {
            Animation in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
            bottom.startAnimation(in);
            bottom.setVisibility(View.VISIBLE);
        } else {
            Animation out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
            bottom.startAnimation(out);
            bottom.setVisibility(View.GONE);
        }
    }

    /**
     * Sets RESULT_OK with a "file_changed" extra so the caller learns the folder changed when this
     * activity finishes.
     */
    private void markFileChanged() {
        Intent it = new Intent();
        it.putExtra("file_changed", true);
        setResult(RESULT_OK, it);
    }

    private void deletePic(Pic pic) {
        List<BaseFile> files = new ArrayList<BaseFile>();
        files.add(pic);
        FileOperator fo = new FileOperator(this);
        fo.delete(files, new IFileOperator.OnDeleteListener() {
            @Override
            public void onProgress(TFile file, boolean sucess) {

            }

            @Override
            public void onFinish(int num) {
                // Acts only when exactly one file was reported deleted; any other count leaves the
                // pager as it was.
                if (1 == num) {
                    mAdapter.deleteCurrentPic();

                    // -1 is treated as no picture left: the else branch broadcasts, sets the
                    // result and closes the viewer.
                    int item = mAdapter.getCurrentItemPos();
                    if (-1 != item) {
                        // Points the adapter and the bottom bar at the position that is now
                        // current, as a swipe would through onPageSelected.
                        mAdapter.setPrimaryItem(mSvpPager, item, null);
                        onPageSelected(item);
                        //broadcast to force explain update
                        TBroadcastSender.fileChanged(getBaseContext());
                        markFileChanged();
                    } else {
                        TBroadcastSender.fileChanged(getBaseContext());
                        markFileChanged();
                        finish();
                    }
                }
            }
        });
    }

    private void initParam() {
        Intent intent = this.getIntent();
        if (null != intent) {
            // Accepts both the platform view action and the app's own view action.
            String action = intent.getAction();
            if (null != action
                    && (action.equals(Intent.ACTION_VIEW) || action.equals(TomiIntent.ACTION_VIEW))) {
                //request from file explain or third part call to show pic
                Uri dataUri = intent.getData();
                dataType = ImageDataLoader.TYPE_PIC_FROM_FILESYSTEM;
                // A file URI names the picture and the folder is its parent. For example,
                // /storage/pics/a.jpg gives the path /storage/pics. A folder URI gives an empty
                // start picture.
                startPicPath = dataUri.getPath();
                File file = new File(startPicPath);
                if (!file.isDirectory()) {
                    path = file.getParent();
                } else {
                    path = startPicPath;
                    startPicPath = "";
                }
            } else {
                // Other launches must supply TYPE and START_PIC; a missing START_PIC is null and
                // trips the check below.
                dataType = intent.getIntExtra(TYPE, -1);
                folderId = intent.getLongExtra(FOLDER_ID, -1);
                startPicPath = intent.getStringExtra(START_PIC);
            }
        }

        // Throws when no start picture or no type was resolved. An empty start picture (a view
        // intent on a folder) opens the folder at its first picture.
        if (null == startPicPath || -1 == dataType) {
            throw new RuntimeException("param invalid");
        }
    }

    public void loadData() {
        if (-1 != dataType) {
            new TAsyncTask<Void, Void, List<Pic>>() {
                @Override
                protected List<Pic> doInBackground(Void... params) {
                    if (isCancelled()) return null;
                    // Runs on a background thread. Cancellation is only checked before the query
                    // starts.
                    return ImageDataLoader.getPics(getBaseContext(), dataType, folderId, path);
                }

                @Override
                protected void onPostExecute(List<Pic> result) {
                    showDaisyBar(false);
                    // A null result shows a toast and closes the viewer. An empty list still goes
                    // to initAdapter, which returns without setting an adapter.
                    if (null == result) {
                        showToast(R.string.toast_photo_list_empty);
                        finish();
                    } else {
                        initAdapter(result);
                    }
                }

                @Override
                protected void onPreExecute() {
                    showDaisyBar(true);
                    super.onPreExecute();
                }

                @Override
                protected void onCancelled() {
                    finish();
                    super.onCancelled();
                }

            }.execute();

        }
    }

    private void initCache() {
        if (null == mImageResizer) {
            // Created only if absent. onResume, onPause and onDestroy call it unconditionally, so
            // it must exist from onCreate onward.
            mImageResizer = ImageLoaderFactory.getInstance()
                    .getPictureImageBrowserLoader(this, ImageLoaderFactory.PICTURE_THUMBS, 0, 0.1F);
        }
    }

    private void initAdapter(List<Pic> picList) {
        // init position
        if (!Utils.strEmpty(startPicPath)) {
            int index = 0;
            for (Pic pic : picList) {
                if (pic.getPath().equals(startPicPath)) {
                    mPosition = index;
                    break;
                }
                ++index;
            }
        } else {
            mPosition = 0;
        }
        final int total = picList.size();
        if (mPosition > total) {
            mPosition = total - 1;
        }

        // With an empty list no adapter is set, so the pager stays blank and mAdapter stays null.
        if (total < 1) {
            return;
        }

        this.mAdapter = new ImageBrowserAdapter(this, picList, mImageResizer);
        // A tap toggles the bars and calls stopAutoScroll even when no slideshow is running, which
        // also resets the scroller and the page transformer.
        mAdapter.setOnTapListener(new ImageBrowserAdapter.OnTapListener() {
            @Override
            public void onTap() {
                switchSystemBarShowState();
                stopAutoScroll();
            }
        });
        mSvpPager.setAdapter(mAdapter);
        // false jumps straight to the start picture without animating through the earlier pages.
        mSvpPager.setCurrentItem(mPosition, false);

        // vary the page transition on each auto scroll step
        mSvpPager.setOnAutoScrollListener(new AutoScrollViewPager.OnAutoScrollListener() {

            @Override
            public void onAutoScroll(int nextItem) {
                // The transition cycles by next item modulo 3. For example, item 4 gives 1
                // (rotate) and item 6 gives 0 (zoom in).
                switch (nextItem % 3) {
                case 0:
                	mSvpPager.setPageTransformer(true, new ZoomInPageTransformer());
                    break;
                case 1:
                	mSvpPager.setPageTransformer(true, new RotateSwitchPageTransformer());
                    break;
                case 2:
                	mSvpPager.setPageTransformer(false, new ScrollPageTransformer());
                    break;
                default:
                    break;
                }
            }
        });

        updateBottomBar(mPosition);
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
    }

    @Override
    public void onStart() {
        //register wallpaper change receiver
        IntentFilter filterToWallpaperChanged = new IntentFilter();
        // This is the platform wallpaper-changed broadcast, so any wallpaper change while the
        // activity is visible shows the toast, not only one set from here.
        filterToWallpaperChanged.addAction("android.intent.action.WALLPAPER_CHANGED");
        this.registerReceiver(mWallPaperChangeReceiver, filterToWallpaperChanged);
        super.onStart();
    }

    @Override
    public void onStop() {
        //unregister wallpaper change receiver
        this.unregisterReceiver(mWallPaperChangeReceiver);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the early-exit flag that onPause sets, so image loading continues normally.
        mImageResizer.setExitTasksEarly(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused, pending image tasks may exit early and the cache is flushed.
        mImageResizer.setExitTasksEarly(true);
        mImageResizer.flushCache();

        // Releases the lock so a running slideshow stops keeping the screen on once the activity
        // is not in the foreground.
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the resizer's cache and lets the adapter clean up, if one was ever created.
        mImageResizer.closeCache();
        if (null != mAdapter) {
            mAdapter.onDestroy();
        }
    }

    protected void initViews() {
        mSvpPager = (ScrollViewPager) findViewById(R.id.imagebrowser_svp_pager);
        mPtvPageCount = (PhotoTextView) findViewById(R.id.imagebrowser_ptv_page);
        mPictureDate = (TextView) findViewById(R.id.date);
    }

    protected void initEvents() {
        // Page selections update mPosition and the bottom bar through onPageSelected.
        mSvpPager.setOnPageChangeListener(this);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // mPosition is what updateBottomBar and later restarts of the slideshow read.
        this.mPosition = position;
        updateBottomBar(mPosition);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onBackPressed() {
        // Closes with the same exit animation as the home action.
        finish();
        overridePendingTransition(0, R.anim.zoom_exit);
    }

    /**
     * Same fade and visibility switch as showBottomBar, applied to the same bottom bar view.
     */
    protected void showSystemBar(boolean enable) {
        View bottom = findViewById(R.id.bottom_bar);
        if (enable) {
            Animation in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
            bottom.startAnimation(in);
            bottom.setVisibility(View.VISIBLE);
        } else {
            Animation out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
            bottom.startAnimation(out);
            bottom.setVisibility(View.GONE);
        }
    }

    private void updateBottomBar(int position) {
        // Needs mAdapter to be set; it is only reached from initAdapter and page selections, which
        // occur after the adapter exists.
        final int total = mAdapter.getCount();
        if (total == 0) {
            mPtvPageCount.setText("");
            mPictureDate.setText("");
        } else {
            // For example, position 4 of 10 pictures shows "5/10"; the modulo keeps the number
            // within the total.
            mPtvPageCount.setText((position % total + 1) + "/" + total);

            // The picture's date in milliseconds, shown as a date string formatted by TimeUtils.
            long millisDate = mAdapter.getPic(position).getDate();
            TimeUtils timeUtils = TimeUtils.getInstance(getBaseContext());
            mPictureDate.setText(timeUtils.convertMillisToDate(millisDate));
        }
    }

    /**
     * Static so it keeps no reference to the activity; it shows its toast through the context it
     * receives.
     */
    private static class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.intent.action.WALLPAPER_CHANGED")) {
                Toast.makeText(context, R.string.pic_set_wallpaper_suc, Toast.LENGTH_SHORT).show();
            }
        }

    }

}
