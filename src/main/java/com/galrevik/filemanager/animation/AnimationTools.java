/*
 * Static helpers that slide views vertically into or out of sight and play animations loaded from
 * resources. setBarTranslateAnimation compares a selection count with the view's current
 * visibility to decide whether a slide is needed, then hands off to yTranslateAnimation.
 * yTranslateAnimation builds a TranslateAnimation measured in multiples of the view's own height
 * and applies the target visibility when the slide starts. playAnim loads an animation resource
 * and starts it, and slideInTop and slideOutTop pass it fixed resources.
 */
package com.galrevik.filemanager.animation;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;

import com.galrevik.filemanager.R;

public class AnimationTools {
    private static final String TAG = AnimationTools.class.getSimpleName();

    public static void setBarTranslateAnimation(int selectedNum, int duration, final View view, final int visibility,
                                                boolean isTop, boolean showAtFirstTime, final AnimationListener listener) {
        // A change is wanted when the view's visibility disagrees with the selection. Example:
        // selectedNum 3 on a hidden view makes someSelectedButHidden true; with showAtFirstTime
        // true it slides, while false inverts the test so it slides only when the visibility
        // already agrees.
        boolean noneSelectedButShown = (selectedNum == 0 && view.getVisibility() == View.VISIBLE);
        boolean someSelectedButHidden = (selectedNum > 0 && view.getVisibility() != View.VISIBLE);
        boolean needChangeAnimVisible = (noneSelectedButShown || someSelectedButHidden);
        needChangeAnimVisible = showAtFirstTime ? needChangeAnimVisible : !needChangeAnimVisible;
        if (needChangeAnimVisible) {
            yTranslateAnimation(view, visibility, isTop, duration, listener);
        }
    }

    public static void setBarTranslateAnimation(int selectedNum, int duration, final View view, final int visibility,
                                                boolean isTop, boolean showAtFirstTime) {
        boolean noneSelectedButShown = (selectedNum == 0 && view.getVisibility() == View.VISIBLE);
        boolean someSelectedButHidden = (selectedNum > 0 && view.getVisibility() != View.VISIBLE);
        boolean needChangeAnimVisible = (noneSelectedButShown || someSelectedButHidden);
        needChangeAnimVisible = showAtFirstTime ? needChangeAnimVisible : !needChangeAnimVisible;
        if (needChangeAnimVisible) {
            yTranslateAnimation(view, visibility, isTop, duration);
        }
    }

    /**
     * Same slide without a caller listener; passing null makes the wrapper skip every forwarding
     * call.
     */
    public static void yTranslateAnimation(final View view, final int visibility, boolean isTop, int duration) {
        yTranslateAnimation(view, visibility, isTop, duration, null);
    }

    public static void yTranslateAnimation(final View view, final int visibility, boolean isTop, int duration,
                                           final AnimationListener listener) {
        // Offsets are fractions of the view's own height, from start to end: showing runs from one
        // height off the edge to 0 (its laid-out place), and any other visibility runs from 0 back
        // off the edge.
        float[] topTrans = (visibility == View.VISIBLE) ? new float[]{
                -1.0f, 0.0f
        } : new float[]{
                0.0f, -1.0f
        };
        float[] bottomTrans = (visibility == View.VISIBLE) ? new float[]{
                1.0f, 0.0f
        } : new float[]{
                0.0f, 1.0f
        };
        // isTop picks the upper edge, otherwise the lower one. Example: visibility INVISIBLE and
        // isTop false gives 0.0 to 1.0, so the view slides down by its full height.
        topTrans = isTop ? topTrans : bottomTrans;
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, topTrans[0],
                Animation.RELATIVE_TO_SELF, topTrans[1]);
        animation.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // The target visibility is applied as the slide begins, not when it ends, before
                // the caller's own start callback runs.
                view.setVisibility(visibility);
                if (listener != null) {
                    listener.onAnimationStart(animation);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                if (listener != null) {
                    listener.onAnimationRepeat(animation);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing drops the fill-after transform; the slide ends either at offset 0,
                // which matches the layout position, or on a view whose visibility was already set
                // at the start.
                view.clearAnimation();
                if (listener != null) {
                    listener.onAnimationEnd(animation);
                }
            }
        });
        view.setAnimation(animation);
        animation.setFillAfter(true);
        // Duration is in milliseconds.
        animation.setDuration(duration);

        view.startAnimation(animation);
    }

    /**
     * The listener is attached before starting so it receives the start callback.
     */
    public static void playAnim(Context context, View view, int animRes, long durationMillis, AnimationListener listener) {
        Animation animSet = AnimationUtils.loadAnimation(context, animRes);

        animSet.setAnimationListener(listener);
        // A duration of 0 keeps whatever duration the resource defines.
        if (0 != durationMillis) {
            animSet.setDuration(durationMillis);
        }
        view.startAnimation(animSet);
    }

    public static void slideInTop(Context context, View v, int durationMillis, AnimationListener listener) {
        playAnim(context, v, R.anim.slide_in_top, durationMillis, listener);
    }

    public static void slideOutTop(Context context, View v, int durationMillis, AnimationListener listener) {
        playAnim(context, v, R.anim.slide_out_top, durationMillis, listener);
    }

}
