/*
 * Holds one ball's motion. The constructor draws a fixed speed, drift and turn, and the first draw
 * picks the start point from the bitmap's size. Every draw call both paints the ball and advances
 * it by one frame, so the caller's call rate sets the pace. The caller keeps calling draw while
 * isDraw() is true.
 */
package com.galrevik.filemanager.ui.customview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.Random;

/**
 * One football of BallSurfaceView: it starts at a random place above the view, then falls at
 * its own speed, drifting sideways and turning, until it has left the bottom edge. Positions are
 * in the view's own coordinates; only the size of the bounds counts.
 */
public class FootBall {

    private static final Random RANDOM = new Random();

    /** Fall per frame, in pixels. */
    private static final float MIN_SPEED = 4f;
    private static final float MAX_SPEED = 12f;
    /** Sideways drift per frame, either way. */
    private static final float MAX_DRIFT = 2f;
    /** Turn per frame, in degrees, either way. */
    private static final float MAX_TURN = 10f;

    private final int mWidth;
    private final int mHeight;
    private final Matrix mMatrix = new Matrix();
    private float mX;
    private float mY;
    private final float mSpeed;
    private final float mDrift;
    private final float mTurn;
    private float mDegree;
    private boolean mStarted = false;
    private boolean mIsDraw = true;

    public FootBall(Rect bounds) {
        // The minimum of 1 keeps the ranges of the start point positive even for empty bounds.
        mWidth = Math.max(1, bounds.width());
        mHeight = Math.max(1, bounds.height());
        // A random value of 0.5 gives 4 + 0.5 * 8 = 8 pixels per frame. The drift falls between -2
        // and 2, and the turn between -10 and 10 degrees.
        mSpeed = MIN_SPEED + RANDOM.nextFloat() * (MAX_SPEED - MIN_SPEED);
        mDrift = (RANDOM.nextFloat() * 2f - 1f) * MAX_DRIFT;
        mTurn = (RANDOM.nextFloat() * 2f - 1f) * MAX_TURN;
        mDegree = RANDOM.nextFloat() * 360f;
    }

    /**
     * Draws the ball at its place with bitmap, then moves it on by one frame. Once it is below
     * the bottom edge it draws nothing more and isDraw() turns false.
     */
    public void draw(Canvas canvas, Bitmap bitmap, Paint paint) {
        if (!mIsDraw || bitmap == null) {
            mIsDraw = false;
            return;
        }
        int size = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (!mStarted) {
            // Spread the balls over the width and up to one view height above the top, so they
            // come in one after another.
            mX = RANDOM.nextFloat() * Math.max(1, mWidth - bitmap.getWidth());
            // With a 64 pixel bitmap, a view height of 800 and a random value of 0.25, the ball
            // starts at y = -264. At 8 pixels per frame it passes 800 on its 134th draw.
            mY = -size - RANDOM.nextFloat() * mHeight;
            mStarted = true;
        }
        mMatrix.reset();
        // The rotation about the bitmap's centre comes first and the move to the ball's place
        // second, so the ball spins in place.
        mMatrix.postRotate(mDegree, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
        mMatrix.postTranslate(mX, mY);
        canvas.drawBitmap(bitmap, mMatrix, paint);

        mY += mSpeed;
        mX += mDrift;
        mDegree = (mDegree + mTurn) % 360f;
        if (mY > mHeight) {
            mIsDraw = false;
        }
    }

    /**
     * True until the ball has fallen out of the view.
     */
    public boolean isDraw() {
        return mIsDraw;
    }
}
