/*
 * Base of HomeView's icons. It keeps the id, the rectangle and the tap listener, while subclasses
 * supply the drawing and the pressed look through draw and onCancel. Hit testing goes through
 * isContain, and onClick passes the icon itself to the listener.
 */
package com.galrevik.filemanager.ui.customview;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * One tappable icon that HomeView draws itself: an id (0 to 8, the HomeView.ACTIVITY_* values),
 * the square it covers in the view, and the listener its taps go to.
 */
public abstract class IconObj {

    /**
     * Gets the taps on an icon; v.getId() tells which icon.
     */
    public interface IconOnClickListener {
        void onClick(MotionEvent e, IconObj v);
    }

    private int mId;
    private final RectF mRect = new RectF();
    private IconOnClickListener mListener;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    /**
     * The square the icon covers, in the coordinates of the view that draws it.
     */
    public RectF getRect() {
        // The live rectangle is returned, so changing it moves the icon.
        return mRect;
    }

    public void setRect(RectF rect) {
        // The values are copied, so later changes to the passed rect do not move the icon.
        mRect.set(rect);
    }

    /**
     * True when the point lies in the icon's square. An icon without a square yet holds no point.
     */
    public boolean isContain(float x, float y) {
        return mRect.contains(x, y);
    }

    public void setIconOnClickListener(IconOnClickListener listener) {
        mListener = listener;
    }

    /**
     * The icon was tapped: tells the listener.
     */
    public void onClick(MotionEvent e) {
        if (mListener != null) {
            mListener.onClick(e, this);
        }
    }

    /**
     * The touch left the icon: drops the pressed look.
     */
    public abstract void onCancel();

    public abstract void draw(Canvas canvas, Paint paint);
}
