/*
 * Wraps both touch entry points of the pager in a catch of IllegalArgumentException. The exception
 * is logged and the event is reported as not handled, so the gesture carries on with the next
 * event.
 */
package com.galrevik.filemanager.imagebrower;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

/**
 * The image viewer's pager. Pages hold pictures that may get two-finger gestures; ViewPager
 * throws on some multi-touch event sequences ("pointerIndex out of range"), which are dropped
 * here instead of ending the app.
 */
public class ScrollViewPager extends AutoScrollViewPager {
    private static final String TAG = ScrollViewPager.class.getSimpleName();

    public ScrollViewPager(Context context) {
        super(context);
    }

    public ScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "touch event dropped", e);
            // Returning false leaves the event to the page under the finger, as if the pager had
            // not claimed the gesture.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "touch event dropped", e);
            // Reporting the event as unhandled lets the parent view receive it.
            return false;
        }
    }
}
