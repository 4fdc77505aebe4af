/*
 * Stretches page turns during a slide show: startAutoScroll sets a flag, and while it is set both
 * startScroll overloads replace their duration with AUTO_SCROLL_DURATION until stopAutoScroll
 * clears the flag; the four-argument overload otherwise keeps Scroller's default duration.
 */
package com.galrevik.filemanager.imagebrower;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * The scroller the image viewer puts into its ViewPager: it moves pages along its interpolator,
 * and during a slide show it takes AUTO_SCROLL_DURATION for every page turn, so the pictures
 * glide by slowly whatever distance ViewPager asks for.
 */
public class FixedSpeedScroller extends Scroller {

    /** How long a page turn of the slide show takes, in milliseconds. */
    public static final int AUTO_SCROLL_DURATION = 1200;

    /**
     * Read at every startScroll, so switching it affects only scrolls that begin afterwards; a
     * scroll already running keeps the duration it started with.
     */
    private boolean mIsAutoScroll = false;

    public FixedSpeedScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public void startAutoScroll() {
        mIsAutoScroll = true;
    }

    public void stopAutoScroll() {
        mIsAutoScroll = false;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, mIsAutoScroll ? AUTO_SCROLL_DURATION : duration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        if (mIsAutoScroll) {
            super.startScroll(startX, startY, dx, dy, AUTO_SCROLL_DURATION);
        } else {
            super.startScroll(startX, startY, dx, dy);
        }
    }
}
