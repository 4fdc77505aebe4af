/*
 * Plays two ViewPropertyAnimator zooms on this view and restores translation, scale and alpha
 * after each, so the view is left untransformed for its next use. mZoomId is a generation counter:
 * every new zoom raises it. The layout wait, the timeout and the animation listener each compare
 * their own id with it, so only the newest request reaches its listener. animateZoomIn may wait
 * for the first layout, with a timeout as its limit; animateZoomOut also hides the given root at
 * the end.
 */
package com.galrevik.filemanager.ui.customview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * The picture of one page of the image viewer. It opens by growing out of the thumbnail that was
 * tapped (animateZoomIn) and closes by shrinking back into a thumbnail (animateZoomOut), so the
 * viewer seems to zoom into and out of the picture list.
 */
public class TImageView extends ImageView {
    private static final String TAG = "TImageView";

    /** How long a zoom in or out takes, in milliseconds. */
    private static final int ZOOM_DURATION = 300;
    /** How long a zoom in waits for this view's first layout before it gives up animating. */
    private static final int LAYOUT_WAIT = 500;

    /**
     * Hears that the viewer has finished zooming in: the picture fills its page.
     */
    public interface AnimateZoomInListener {
        void animateInEnd(View view);
    }

    /**
     * Hears that the viewer has finished zooming out: the picture is back in its thumbnail and
     * the viewer is hidden.
     */
    public interface AnimateZoomOutListener {
        void animateOutEnd(View view);
    }

    /** Raised by every zoom, so a zoom that was waiting for the layout knows it is outdated. */
    private int mZoomId = 0;

    public TImageView(Context context) {
        super(context);
    }

    public TImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Grows this view out of the place that from takes on the screen to its own place. With no
     * from, or a from that is not laid out, the view fades in where it is. When this view has no
     * size yet, the zoom starts after its first layout. listener hears the end (also when the
     * zoom could not be animated).
     */
    public void animateZoomIn(final View from, final AnimateZoomInListener listener) {
        // Taking a new id first means any pending layout listener, timeout or animation end of an
        // older zoom sees a mismatch and does nothing.
        final int zoomId = ++mZoomId;
        // Cancelling the running zoom fires its listener's cancel, so its onZoomEnd is skipped;
        // resetTransform then starts from the untransformed state.
        animate().cancel();
        resetTransform();
        if (isSized()) {
            startZoomIn(from, listener, zoomId);
            return;
        }
        final OnLayoutChangeListener onLayout = new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                    int oldTop, int oldRight, int oldBottom) {
                // The listener removes itself at once, so a later layout pass does not restart the
                // zoom.
                removeOnLayoutChangeListener(this);
                if (zoomId == mZoomId) {
                    startZoomIn(from, listener, zoomId);
                }
            }
        };
        addOnLayoutChangeListener(onLayout);
        // A page that is never laid out (a hidden viewer) still reports the end.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                removeOnLayoutChangeListener(onLayout);
                // Once startZoomIn has run, mZoomId is already zoomId + 1, so this check turns the
                // timeout into a no-op for a zoom that did start.
                if (zoomId == mZoomId) {
                    mZoomId++;
                    resetTransform();
                    if (listener != null) {
                        listener.animateInEnd(TImageView.this);
                    }
                }
            }
        }, LAYOUT_WAIT);
    }

    private void startZoomIn(View from, final AnimateZoomInListener listener, final int zoomId) {
        // Further zooms of this request are not needed: the layout wait ends here.
        mZoomId = zoomId + 1;
        // The animation carries this raised id; only a later zoom changes it again.
        final int animId = mZoomId;
        // A source with no size would give a scale of zero, so such cases, like a missing source,
        // fade in instead.
        if (isSized() && from != null && from != this && from.getWidth() > 0 && from.getHeight() > 0) {
            int[] fromLoc = new int[2];
            int[] myLoc = new int[2];
            from.getLocationOnScreen(fromLoc);
            getLocationOnScreen(myLoc);
            setPivotX(0);
            setPivotY(0);
            // With the pivot at 0,0 the view scales around its top-left corner, so translating by
            // the screen offset puts that corner on from's. E.g. from at (40, 300) sized 120×90
            // and this view at (0, 100) sized 1080×810 start at translation (40, 200) and scale
            // 1/9 both ways.
            setTranslationX(fromLoc[0] - myLoc[0]);
            setTranslationY(fromLoc[1] - myLoc[1]);
            setScaleX((float) from.getWidth() / getWidth());
            setScaleY((float) from.getHeight() / getHeight());
        } else {
            // Only alpha differs from the end state here, so the animation below becomes a plain
            // fade in.
            setAlpha(0f);
        }
        // Every property animates to its untransformed value, so this one chain serves both the
        // zoom and the fade.
        animate().translationX(0).translationY(0).scaleX(1f).scaleY(1f).alpha(1f)
                .setDuration(ZOOM_DURATION)
                .setListener(new ZoomAnimatorListener(animId) {
                    @Override
                    void onZoomEnd() {
                        resetTransform();
                        if (listener != null) {
                            listener.animateInEnd(TImageView.this);
                        }
                    }
                });
    }

    /**
     * Shrinks this view into the place that to takes on the screen, then hides root (the viewer)
     * and puts this view back as it was. With no to, or to being root or not laid out, the
     * picture shrinks and fades where it is. listener hears the end.
     */
    public void animateZoomOut(View to, final View root, final AnimateZoomOutListener listener) {
        final View target = to;
        // The same generation rule as in animateZoomIn applies. There is no layout wait here, so a
        // view with no size takes the fallback branch.
        final int animId = ++mZoomId;
        animate().cancel();
        resetTransform();
        if (isSized() && to != null && to != root && to != this && to.getWidth() > 0 && to.getHeight() > 0) {
            int[] toLoc = new int[2];
            int[] myLoc = new int[2];
            to.getLocationOnScreen(toLoc);
            getLocationOnScreen(myLoc);
            setPivotX(0);
            setPivotY(0);
            // These target values, and the duration and listener set below, join into one
            // animation, because ViewPropertyAnimator starts its pending changes only after the
            // current call returns.
            animate().translationX(toLoc[0] - myLoc[0]).translationY(toLoc[1] - myLoc[1])
                    .scaleX((float) to.getWidth() / getWidth()).scaleY((float) to.getHeight() / getHeight());
        } else {
            // A centre pivot makes the picture shrink to half size around its middle while it
            // fades to transparent.
            setPivotX(getWidth() / 2f);
            setPivotY(getHeight() / 2f);
            animate().scaleX(0.5f).scaleY(0.5f).alpha(0f);
        }
        animate().setDuration(ZOOM_DURATION).setListener(new ZoomAnimatorListener(animId) {
            @Override
            void onZoomEnd() {
                // root is hidden before the reset, so the restored full-size picture is not seen
                // in place.
                if (root != null) {
                    root.setVisibility(View.GONE);
                }
                resetTransform();
                if (listener != null) {
                    // The listener gets the thumbnail that was zoomed into, which may be null, not
                    // this view.
                    listener.animateOutEnd(target);
                }
            }
        });
    }

    private boolean isSized() {
        return getWidth() > 0 && getHeight() > 0;
    }

    /**
     * Pivots are not reset; each zoom that scales sets the pivot it needs first.
     */
    private void resetTransform() {
        setTranslationX(0);
        setTranslationY(0);
        setScaleX(1f);
        setScaleY(1f);
        setAlpha(1f);
    }

    /**
     * Calls onZoomEnd once when the zoom animation ends, but not when a newer zoom cancelled it.
     */
    private abstract class ZoomAnimatorListener extends AnimatorListenerAdapter {
        private final int mAnimId;
        private boolean mIsCancelled = false;

        ZoomAnimatorListener(int animId) {
            mAnimId = animId;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            // onAnimationEnd is called after a cancel too, so this flag is what tells the two
            // cases apart.
            mIsCancelled = true;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Detaching the listener stops a later animate() call, which reuses the same
            // ViewPropertyAnimator, from calling this listener again.
            animate().setListener(null);
            // Both checks are needed: the flag covers a cancel, and the id covers a zoom started
            // after this one.
            if (!mIsCancelled && mAnimId == mZoomId) {
                onZoomEnd();
            }
        }

        abstract void onZoomEnd();
    }
}
