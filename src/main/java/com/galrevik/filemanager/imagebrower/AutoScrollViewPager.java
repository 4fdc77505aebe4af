package com.galrevik.filemanager.imagebrower;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * A ViewPager that can turn its pages by itself (a slide show): while auto scroll is on, it moves
 * to the next page every INTERVAL milliseconds, and from the last page back to the first.
 */
public class AutoScrollViewPager extends ViewPager {
    private static final String TAG = AutoScrollViewPager.class.getSimpleName();

    /** How long each page is shown during auto scroll, in milliseconds. */
    public static final int INTERVAL = 3000;

    /**
     * Hears each page turn of the auto scroll just before it happens.
     */
    public interface OnAutoScrollListener {
        /**
         * @param nextItem the position the pager is about to show
         */
        void onAutoScroll(int nextItem);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnAutoScrollListener mOnAutoScrollListener;
    private boolean mIsAutoScroll = false;
    /** Whether the turn from the last page back to the first scrolls; otherwise it jumps. */
    private boolean mIsBorderAnimation = true;

    private final Runnable mScrollTask = new Runnable() {
        @Override
        public void run() {
            if (mIsAutoScroll) {
                scrollOnce();
                mHandler.postDelayed(this, INTERVAL);
            }
        }
    };

    public AutoScrollViewPager(Context context) {
        super(context);
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Starts turning the pages; the first turn comes after INTERVAL.
     */
    public void startAutoScroll() {
        mIsAutoScroll = true;
        mHandler.removeCallbacks(mScrollTask);
        mHandler.postDelayed(mScrollTask, INTERVAL);
    }

    public void stopAutoScroll() {
        mIsAutoScroll = false;
        mHandler.removeCallbacks(mScrollTask);
    }

    public boolean isAutoScroll() {
        return mIsAutoScroll;
    }

    public void setBorderAnimation(boolean isBorderAnimation) {
        mIsBorderAnimation = isBorderAnimation;
    }

    public void setOnAutoScrollListener(OnAutoScrollListener listener) {
        mOnAutoScrollListener = listener;
    }

    private void scrollOnce() {
        PagerAdapter adapter = getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        if (count <= 1) {
            return;
        }
        int next = getCurrentItem() + 1;
        boolean isSmooth = true;
        if (next >= count) {
            next = 0;
            isSmooth = mIsBorderAnimation;
        }
        if (mOnAutoScrollListener != null) {
            mOnAutoScrollListener.onAutoScroll(next);
        }
        setCurrentItem(next, isSmooth);
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAutoScroll();
        super.onDetachedFromWindow();
    }
}
