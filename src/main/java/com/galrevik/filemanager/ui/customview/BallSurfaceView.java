/*
 * Animates a list of FootBall objects drawn with a bitmap on a transparent SurfaceView that sits
 * above other views. surfaceCreated fills the list with 40 balls sized to the view's bounds.
 * start() then runs a daemon thread that locks the canvas, clears it, draws every ball, posts the
 * frame and sleeps to keep roughly 30 ms per frame. The loop ends when stop() clears mIsRunning or
 * when no ball reports isDraw() after a frame. mList is shared between the UI thread and the
 * animation thread, so both lock on it.
 */
package com.galrevik.filemanager.ui.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.galrevik.filemanager.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 飘落效果
 */
public class BallSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private static String TAG = "SnowSurfaceView";

    /**
     * 控件更新间隔
     */
    private static final int VIEW_UPDATE_INTERVAL = 30;

    /**
     * 足球旋转的角度
     */
    private final static int ROTATE = 10;

    private int mDegree = ROTATE;

    /**
     * volatile because start() and stop() write it from the caller's thread while the animation
     * thread reads it every frame.
     */
    private volatile boolean mIsRunning = false;
    
    Matrix mMatrix = new Matrix();

    ColorMatrix mCm = new ColorMatrix();

    Paint mPaint = new Paint();

    List<FootBall> mList = new ArrayList<FootBall>();

    SurfaceHolder mHolder = getHolder();

    Bitmap mBitmap;

    public BallSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHolder.addCallback(this);
        // On-top z-order plus a transparent pixel format lets the balls float over the views
        // beneath without an opaque background.
        setZOrderOnTop(true);
        mHolder.setFormat(PixelFormat.TRANSPARENT);
        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.football);
    }

    /**
     * Takes effect from the next frame, because the thread passes mBitmap to every draw call.
     */
    public void setBitMap(int reId) {
        mBitmap = BitmapFactory.decodeResource(getResources(), reId);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void start() {
        if (!mIsRunning) {
            mIsRunning = true;
            Thread anim = new Thread() {
                @Override
                public void run() {
                    while (mIsRunning) {
                        Canvas canvas = mHolder.lockCanvas();
                        // lockCanvas returns null until the surface exists. The thread retries
                        // every 5 ms until a canvas is available or stop() is called.
                        if (canvas == null) {
                            try {
                                Thread.sleep(5);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            continue;
                        }
                        boolean isDraw = false;
                        long start = System.currentTimeMillis();
                        // CLEAR mode wipes the previous frame to full transparency before the
                        // balls are redrawn.
                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        // Locked against setDefaultView, which may add balls from the UI thread
                        // while a frame is drawing.
                        synchronized (mList) {
                            for(FootBall boll:mList){
                                boll.draw(canvas, mBitmap, mPaint);
                                if(boll.isDraw()){
                                    isDraw = true;
                                }
                            }
                        }
                        // The animation stops itself once no ball reports isDraw(); an empty list
                        // ends it after the first frame.
                        if(!isDraw){
                            mIsRunning = false;
                        }
                        mHolder.unlockCanvasAndPost(canvas);
                        if(!mIsRunning){
                            break;
                        }
                        // Keeps frames about 30 ms apart: a 12 ms frame sleeps 18 ms, and a frame
                        // of 30 ms or more does not sleep at all.
                        int timecost = (int) (System.currentTimeMillis() - start);
                        if (VIEW_UPDATE_INTERVAL > timecost) {
                            try {
                                Thread.sleep(VIEW_UPDATE_INTERVAL - timecost);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    Log.d(TAG, "anim finish");
                }

            };
            // A daemon thread does not keep the process alive on its own.
            anim.setDaemon(true);
            anim.start();
        }
    }

    private void setDefaultView() {
        synchronized (mList) {
            for (int i = 0; i < 40; i++) {
                // Each ball gets the view's bounds in parent coordinates, and every surfaceCreated
                // call appends another 40 balls.
                FootBall res = new FootBall(new Rect(getLeft(), getTop(), getRight(), getBottom()));
                mList.add(res);
            }
        }
    }


    /**
     * Only clears the flag; the thread finishes its current frame before leaving the loop.
     */
    public void stop() {
        if (mIsRunning) {
            mIsRunning = false;
        }
    }

    public boolean isRunning() {
        return mIsRunning;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        setDefaultView();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

}
