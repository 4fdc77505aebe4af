/*
 * Builds a new property animator on the given view at each start, choosing grid or list motion by
 * the type given at construction. When the animation ends, the view's translation, scale and alpha
 * are restored before the listener is told. Nothing is kept between calls.
 */
package com.galrevik.filemanager.ui.customview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

/**
 * Shows a row that was just added to the file list (a new folder, a pasted or extracted file):
 * a list row slides in from the left while it fades in, a grid cell grows from its centre.
 */
public class AddFileAnimator {
	private static final String TAG = "AddFileAnimator";

	private static final int TYPE_LIST = 1;
	private static final int TYPE_GRID = 2;

	private static final long DURATION = 400;

	private final int mType;

	/**
	 * @param resType
	 *            TYPE_LIST (1) for a list row, TYPE_GRID (2) for a grid cell
	 */
	public AddFileAnimator(int resType) {
		mType = resType;
	}

	/**
	 * Plays the animation on view. listener, if not null, is called when it has ended; the view
	 * then stands as it did before.
	 */
	public void start(final View view, final OnAnimatorEndListener listener) {
		ObjectAnimator animator;
		// Any type other than TYPE_GRID (2) gets the list motion.
		if (mType == TYPE_GRID) {
			animator = ObjectAnimator.ofPropertyValuesHolder(view,
					PropertyValuesHolder.ofFloat(View.SCALE_X, 0f, 1f),
					PropertyValuesHolder.ofFloat(View.SCALE_Y, 0f, 1f),
					PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f));
			// OvershootInterpolator lets the cell grow slightly past full size before it settles
			// at 1.
			animator.setInterpolator(new OvershootInterpolator());
		} else {
			// The row may not be laid out yet, so the distance comes from the screen width.
			float distance = view.getResources().getDisplayMetrics().widthPixels / 2f;
			animator = ObjectAnimator.ofPropertyValuesHolder(view,
					PropertyValuesHolder.ofFloat(View.TRANSLATION_X, -distance, 0f),
					PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f));
			animator.setInterpolator(new DecelerateInterpolator());
		}
		animator.setDuration(DURATION);
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// A recycled row must not keep a half-played state when the animation is cut.
				view.setTranslationX(0f);
				view.setScaleX(1f);
				view.setScaleY(1f);
				view.setAlpha(1f);
				if (listener != null) {
					listener.onAnimatorEnd();
				}
			}
		});
		animator.start();
	}
}
