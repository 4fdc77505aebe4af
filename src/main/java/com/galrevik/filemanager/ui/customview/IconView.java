/*
 * Draws its bitmap into a rectangle worked out anew on each draw from the icon's square. A pressed
 * flag is set by onClick and cleared by onCancel, which the delayed mRelease calls. The host is
 * redrawn at each change of that flag.
 */
package com.galrevik.filemanager.ui.customview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * An icon of HomeView drawn from a bitmap (the icon with its title), centred in the icon's
 * square and shrunk to fit it when larger, keeping its proportions. A tapped icon is drawn pale for a moment. An
 * icon without a bitmap (the usage ball) draws nothing itself.
 */
public class IconView extends IconObj {

    /** How long a tapped icon stays pale. */
    private static final long PRESS_TIME = 150;
    private static final int PRESSED_ALPHA = 0x80;

    private final View mHost;
    private Bitmap mBitmap;
    private boolean mPressed = false;
    private final RectF mDrawRect = new RectF();
    private final Runnable mRelease = new Runnable() {
        @Override
        public void run() {
            onCancel();
        }
    };

    /**
     * @param host the view that draws this icon; it is redrawn when the icon's look changes
     */
    public IconView(View host) {
        mHost = host;
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        mHost.invalidate();
    }

    @Override
    public void onClick(MotionEvent e) {
        mPressed = true;
        mHost.invalidate();
        // Removing the pending release first means that quick repeated taps keep the icon pale for
        // PRESS_TIME after the last one.
        mHost.removeCallbacks(mRelease);
        mHost.postDelayed(mRelease, PRESS_TIME);
        super.onClick(e);
    }

    @Override
    public void onCancel() {
        // This also cancels a pending release, so a touch leaving the icon ends the pale look at
        // once.
        mHost.removeCallbacks(mRelease);
        if (mPressed) {
            mPressed = false;
            mHost.invalidate();
        }
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        RectF rect = getRect();
        if (mBitmap == null || mBitmap.isRecycled() || rect.isEmpty()) {
            return;
        }
        // Shrunk to fit, never enlarged, so the title stays sharp.
        float scale = Math.min(1f, Math.min(rect.width() / mBitmap.getWidth(), rect.height() / mBitmap.getHeight()));
        float w = mBitmap.getWidth() * scale;
        float h = mBitmap.getHeight() * scale;
        mDrawRect.set(rect.centerX() - w / 2f, rect.centerY() - h / 2f, rect.centerX() + w / 2f, rect.centerY() + h / 2f);
        int alpha = paint.getAlpha();
        if (mPressed) {
            paint.setAlpha(PRESSED_ALPHA);
        }
        canvas.drawBitmap(mBitmap, null, mDrawRect, paint);
        // The alpha is put back so the caller's paint is left as it was.
        paint.setAlpha(alpha);
    }
}
