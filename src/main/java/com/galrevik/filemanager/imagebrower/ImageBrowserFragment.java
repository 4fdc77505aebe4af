/*
 * Full-screen pager for browsing a list of pictures, which a host shows with zoomIn and hides with
 * zoomOut. zoomIn stores the tapped view and start path, builds the ImageBrowserAdapter on first
 * use and reuses it later, then turns to the matching page. Page changes refresh the bottom bar's
 * counter and date. The menu starts a slideshow: it swaps the pager's internal scroller through
 * reflection, cycles page transformers and holds a screen wake lock until a tap, zoomOut or
 * onPause ends it. Delete, share and set-as act on the adapter's current picture, and a delete
 * reports back through a broadcast and the activity result.
 */
package com.galrevik.filemanager.imagebrower;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.view.ViewPager;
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
import com.galrevik.filemanager.entities.BaseFile;
import com.galrevik.filemanager.entities.Pic;
import com.galrevik.filemanager.imageloader.ImageResizer;
import com.galrevik.filemanager.ui.FileOperator;
import com.galrevik.filemanager.ui.IFileOperator;
import com.galrevik.filemanager.ui.TBaseFragment;
import com.galrevik.filemanager.ui.ViewHub;
import com.galrevik.filemanager.ui.customview.TImageView;
import com.galrevik.filemanager.utils.TimeUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ImageBrowserFragment extends TBaseFragment implements ViewPager.OnPageChangeListener, View.OnClickListener {

    protected static final String TAG = ImageBrowserFragment.class.getSimpleName();

    private View mView;
    private ScrollViewPager mSvpPager;
    private PhotoTextView mPtvPageCount;

    /**
     * Set true by zoomIn and false by zoomOut; exposed through isShow.
     */
    private volatile boolean mIsShow = false;

    private String startPicPath;

    private View mClickView;

    private TextView mPictureDate;
    private ImageBrowserAdapter mAdapter;

    private TImageView.AnimateZoomInListener mInListener;
    private TImageView.AnimateZoomOutListener mOutListener;

    /**
     * Set true once a delete is requested and reset by the next zoomIn, so a host can read
     * isRefresh to learn whether the list may have changed while the browser was open.
     */
    private boolean mIsRefresh = false;

    private ImageResizer mImageResizer;

    private PowerManager mPowerManager;
    private PowerManager.WakeLock mWakeLock;

    private FixedSpeedScroller mScroller;

    /**
     * Read once in onCreateView from the "picture_pick_mode" argument; in pick mode
     * onCreateOptionsMenu inflates no actions.
     */
    private boolean mIsPickMode = false;

    private WallpaperChangeReceiver mWallPaperChangeReceiver = new WallpaperChangeReceiver();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.fragment_imagebrowser, null);

        Bundle bundle = getArguments();
        if (bundle != null) {
            mIsPickMode = bundle.getBoolean("picture_pick_mode", false);
        }

        setHasOptionsMenu(true);
        // The menu starts hidden, and the root view is set GONE below, so nothing shows until
        // zoomIn makes the view visible.
        setMenuVisibility(false);

        initViews(mView);
        initActionBar();
        initEvents();
        mView.setVisibility(View.GONE);

        mPowerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        // The wake lock turns the screen on and keeps it bright while held; startAutoScroll
        // acquires it, and stopAutoScroll and onPause release it.
        mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, "com.howie.player.ui.MainActivity");

        return mView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (!mIsPickMode) {
            menu.clear();
            inflater.inflate(R.menu.image_browser_actions, menu);
            // Each inflated action is forced into the action bar; share and set-as are then added
            // separately as overflow entries.
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            ViewHub.addWhiteOverflowItems(menu, false, R.string.menu_pic_share, R.string.menu_pic_set_as);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Home closes the whole activity with a zoom exit animation, not just this browser.
            case android.R.id.home:
                getActivity().finish();
                getActivity().overridePendingTransition(0, R.anim.zoom_exit);
                handled = true;
                break;
            // Slideshow and delete leave handled false, so they also fall through to the title
            // checks and to super.
            case R.id.image_browser_slide_show:
                startAutoScroll();
                break;
            case R.id.image_browser_delete:
                if (mAdapter.getCurrentPic() != null) {
                    deletePic(mAdapter.getCurrentPic());
                    // Marked before the delete finishes; the actual list update happens in the
                    // listener's onFinish.
                    mIsRefresh = true;
                }
                break;
            default:
                break;
        }
        if (!handled) {
            // The overflow items added through ViewHub are matched by their title against the
            // localized strings, so the titles must stay identical to those resources.
            if (item.getTitle().equals(getString(R.string.menu_pic_set_as))) {
                Pic pic = mAdapter.getCurrentPic();
                if (pic != null) {
                    TWallpaper.setWallPaper(getActivity(), pic.getPath());
                    handled = true;
                }
            } else if (item.getTitle().equals(getString(R.string.menu_pic_share))) {
                if (mAdapter.getCurrentPic() != null) {
                    sharePic(mAdapter.getCurrentPic());
                    handled = true;
                }
            }
        }
        // Unhandled items go to the base class; if set-as or share finds no current picture, the
        // item is passed on too.
        return !handled ? super.onOptionsItemSelected(item) : true;
    }

    private void sharePic(Pic pic) {
        List<BaseFile> files = new ArrayList<BaseFile>();
        files.add(pic);
        IntentBuilder.shareFiles(files, getActivity());
    }

    /**
     * Lets the caller of this activity see in its result that files were changed.
     */
    private void markFileChanged() {
        Intent it = new Intent();
        it.putExtra("file_changed", true);
        getActivity().setResult(Activity.RESULT_OK, it);
    }

    private void deletePic(Pic pic) {
        List<BaseFile> files = new ArrayList<BaseFile>();
        files.add(pic);
        new FileOperator(getActivity()).delete(files, new IFileOperator.OnDeleteListener() {
            @Override
            public void onProgress(TFile file, boolean deleteSuc) {
            }

            @Override
            public void onFinish(int deleteNum) {
                // Only a delete that reports exactly one removed file updates the pager,
                // broadcasts the change and sets the result; any other count leaves everything as
                // it was.
                if (1 == deleteNum) {
                    int total = mAdapter.getCount();
                    // 如果只有一张图片，删除后退出查看界面
                    if (1 == total) {
                        zoomOut(null);
                    } else {
                        // With several pictures the current one is removed from the adapter and
                        // the page at the new current position is re-selected, so the counter and
                        // date are refreshed, e.g. deleting picture 3 of 5 then shows n/4.
                        mAdapter.deleteCurrentPic();
                        int item = mAdapter.getCurrentItemPos();
                        mAdapter.setPrimaryItem(mSvpPager, item, null);
                        onPageSelected(item);
                    }
                    TBroadcastSender.fileChanged(getActivity().getBaseContext());
                    markFileChanged();
                }
            }
        });
    }

    /**
     * Finds the index of the picture whose path equals path, by linear scan; it returns 0 when
     * path is empty or nothing matches, so the browser then opens at the first picture.
     */
    public int getPosition(List<Pic> picList, String path) {
        int pos = 0;
        int i = 0;
        if (!Utils.strEmpty(path)) {
            for (Pic p : picList) {
                if (p.getPath().equals(path)) {
                    pos = i;
                    break;
                }
                i++;
            }
        }

        int total = picList.size();
        if (pos > total) {
            pos = total - 1;
        }

        return pos;
    }

    /**
     * First-time setup: it creates the adapter, starts the zoom-in animation from the tapped view,
     * moves to the start picture without a scroll animation and wires the slideshow and tap
     * listeners.
     */
    private void initAdapter(List<Pic> picList) {
        int i = getPosition(picList, startPicPath);
        mAdapter = new ImageBrowserAdapter(getActivity(), picList, mImageResizer);
        mSvpPager.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        mAdapter.onZoomIn(mClickView, mInListener);
        mSvpPager.setCurrentItem(i, false);
        mSvpPager.setOnAutoScrollListener(new AutoScrollViewPager.OnAutoScrollListener() {

            @Override
            public void onAutoScroll(int nextItem) {
                // Each slideshow step picks a transformer from the next item index modulo 3, e.g.
                // item 4 gives 4 % 3 = 1, so the rotate transformer; the scroll transformer is set
                // with reverse drawing order false, the other two with true.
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
        mView.setVisibility(View.VISIBLE);

        mAdapter.setOnTapListener(new ImageBrowserAdapter.OnTapListener() {

            @Override
            public void onTap() {
                // A tap toggles the action and bottom bars and also ends any running slideshow.
                switchSystemBarShowState();
                stopAutoScroll();
            }
        });

        Log.v(TAG, "setCurrentItem:" + i);
        updateBottomBar(i);
    }

    /**
     * Starts the slideshow: it places a FixedSpeedScroller with an accelerating interpolator into
     * ViewPager's private mScroller field through reflection, so the pager's own page animations
     * use that scroller.
     */
    private void startAutoScroll() {
        // setting ViewPager's scroll
        try {
            if (mScroller != null) {
                mScroller = null;
            }
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            Interpolator interpolator = new AccelerateInterpolator();
            mScroller = new FixedSpeedScroller(mSvpPager.getContext(), interpolator);
            scrollerField.set(mSvpPager, mScroller);
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        }

        // Both the pager and the injected scroller are switched into auto-scroll mode; the wake
        // lock then keeps the screen on for the slideshow.
        mSvpPager.startAutoScroll();
        mScroller.startAutoScroll();
        mSvpPager.setAnimationCacheEnabled(true);
        mSvpPager.setBorderAnimation(false);
        // This toggles the bars, so it hides them only if the action bar is showing; the bottom
        // bar is then hidden explicitly either way.
        switchSystemBarShowState();
        showBottomBar(false);
        if (!mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }
    }

    /**
     * Ends the slideshow by injecting a new scroller with an ease-out interpolator, releasing the
     * wake lock and going back to the plain scroll transformer.
     */
    private void stopAutoScroll() {
        try {
            if (mScroller != null) {
                mScroller = null;
            }
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            Interpolator interpolator = new Interpolator() {
                @Override
                public float getInterpolation(float t) {
                    // Quintic ease-out, (t - 1)^5 + 1: t = 0 gives 0, t = 0.5 gives 1 - 0.03125 =
                    // 0.96875 and t = 1 gives 1, so a page moves fast at first and settles slowly.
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
        mSvpPager.setPageTransformer(false, new ScrollPageTransformer());
    }

    private void hideActionBar() {
        ActionBar ab = ((ActionBarActivity) getActivity()).getSupportActionBar();
        ab.hide();
    }

    /**
     * Uses the action bar's visibility as the single state: if it is showing, both bars are hidden
     * and the system bar is dimmed with the low-profile flag (API 14+); otherwise both bars come
     * back and the system UI is reset to visible (API 16+).
     */
    public void switchSystemBarShowState() {

        ActionBar ab = ((ActionBarActivity) getActivity()).getSupportActionBar();

        View decorView = getActivity().getWindow().getDecorView();
        if (ab.isShowing()) {
            ab.hide();
            showBottomBar(false);
            if (Build.VERSION.SDK_INT >= 14) {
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

    private void initActionBar() {
    }

    @Override
    public void onStart() {
        IntentFilter filter = new IntentFilter();

        // manual set wallpaper
        filter.addAction(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered here and unregistered in onStop, so the pair must stay balanced or
        // unregisterReceiver fails.
        getActivity().registerReceiver(mWallPaperChangeReceiver, filter);

        super.onStart();
    }

    @Override
    public void onStop() {
        // un-initializing BroadcastReceiver
        getActivity().unregisterReceiver(mWallPaperChangeReceiver);

        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the lock if a slideshow was still running, so the screen is not kept on while
        // the fragment is paused.
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    @Override
    public void onDestroy() {
        // The adapter only exists after the first zoomIn, so cleanup is skipped if the browser was
        // never opened.
        if (mAdapter != null) {
            mSvpPager.removeAllViews();
            mAdapter.onDestroy();
        }
        super.onDestroy();
    }

    protected void initViews(View view) {
        mSvpPager = (ScrollViewPager) view.findViewById(R.id.imagebrowser_svp_pager);
        mPtvPageCount = (PhotoTextView) view.findViewById(R.id.imagebrowser_ptv_page);
        mPictureDate = (TextView) view.findViewById(R.id.date);
    }

    protected void initEvents() {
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
        updateBottomBar(position);
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Fades the bottom bar in or out; the visibility change takes effect immediately, while the
     * animation only plays over it.
     */
    protected void showBottomBar(boolean show) {
        View bottom = mView.findViewById(R.id.bottom_bar);
        if (show) {
            Animation in = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
            bottom.startAnimation(in);
            bottom.setVisibility(View.VISIBLE);
        } else {
            Animation out = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
            bottom.startAnimation(out);
            bottom.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a 1-based counter and the picture's date, e.g. position 2 of 5 pictures shows "3/5";
     * with no pictures both fields are cleared.
     */
    private void updateBottomBar(int position) {
        int total = mAdapter.getCount();
        if (0 == total) {
            mPtvPageCount.setText("");
            mPictureDate.setText("");
        } else {
            mPtvPageCount.setText((position % total + 1) + "/" + total);
            long millisDate = mAdapter.getPic(position).getDate();
            TimeUtils timeUtils = TimeUtils.getInstance(getActivity());
            mPictureDate.setText(timeUtils.convertMillisToDate(millisDate));
        }
    }

    public boolean isShow() {
        return mIsShow;
    }

    /**
     * Closing path: it re-enables image fade-in, stops any slideshow, hides the bottom bar and
     * animates back toward view, or the browser root when view is null.
     */
    public void zoomOut(View view) {
        if (view == null) {
            Log.v(TAG, "view is null");
            view = mView;
        }
        if (mImageResizer != null) {
            mImageResizer.setImageFadeIn(true);
        }
        stopAutoScroll();
        showBottomBar(false);
        mAdapter.onZoomOut(view, mView, mOutListener);
        mIsShow = false;
    }

    /**
     * Opening path, ignored with a log when list is null or empty; type and id are not used here.
     */
    public void zoomIn(List<Pic> list, View view, String path, int type, long id) {
        if (list != null && list.size() != 0) {

            mIsRefresh = false;
            startPicPath = path;
            mClickView = view;
            mIsShow = true;
            if (mImageResizer != null) {
                // Fade-in is off while the browser is open and turned back on by zoomOut.
                mImageResizer.setImageFadeIn(false);
            }
            // On later opens the existing adapter gets the new list and the position is looked up
            // in the adapter's data.
            if (mAdapter != null) {
                mAdapter.setData(list);
                mAdapter.notifyDataSetChanged();
                int pos = this.getPosition(mAdapter.getData(), startPicPath);
                mSvpPager.setCurrentItem(pos, false);
                mAdapter.onZoomIn(mClickView, mInListener);
                // When the adapter already reports the target as its current position, it is
                // refreshed again and its stored position cleared.
                if (pos == mAdapter.getCurrentItemPos()) {
                    mAdapter.notifyDataSetChanged();
                    mAdapter.clearPos();
                }
                mView.setVisibility(View.VISIBLE);
            } else {
                initAdapter(list);
            }
        } else {
            Log.v(TAG, "zoomIn list:" + list);
        }
    }

    public long getCurrentOrigId() {
        // Returns -1 when the adapter has no current picture.
        return mAdapter.getCurrentPic() == null ? -1 : mAdapter.getCurrentPic().getOrigId();
    }

    public void setAnimateInListener(TImageView.AnimateZoomInListener listener) {
        mInListener = listener;
    }

    public void setAnimateOutListener(TImageView.AnimateZoomOutListener listener) {
        mOutListener = listener;
    }

    @Override
    public View getView() {
        return mView;
    }

    public boolean isRefresh() {
        return mIsRefresh;
    }

    public void setImageLoader(ImageResizer imageLoader) {
        mImageResizer = imageLoader;
    }

    /**
     * Static so it holds no reference to the fragment; it only shows a toast when the wallpaper
     * change broadcast arrives, confirming a set-as action.
     */
    private static class WallpaperChangeReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_WALLPAPER_CHANGED)) {
                Toast.makeText(context, R.string.pic_set_wallpaper_suc, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
