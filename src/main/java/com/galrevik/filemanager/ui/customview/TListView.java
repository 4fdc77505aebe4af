/*
 * Collects the row views to remove, records their heights, then runs one ValueAnimator from 1 to 0
 * that scales every row's alpha and layout height together. At the end it calls the listener
 * exactly once and gives each row back its alpha and original layout height, since ListView reuses
 * these views for other items. Both public methods look only at rows on screen, and either reports
 * the end straight away when it finds none.
 */
package com.galrevik.filemanager.ui.customview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * A ListView that animates rows out before they are removed: the rows fold up while they fade,
 * and the listener then removes the data. The adapter is not touched here, so the listener must
 * remove the rows from it and notify it.
 */
public class TListView extends ListView {
	private static final String TAG = "TListView";
	private static final int REMOVE_DURATION = 300;

	public TListView(Context context) {
		super(context);
	}

	public TListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Animates out the row at the adapter position. A row that is not on screen has nothing to
	 * animate, so the listener is called at once.
	 */
	public void removeItemPos(int pos, OnAnimatorEndListener listener) {
		List<View> rows = new ArrayList<View>();
		// A negative position counts as no row.
		if (pos >= 0) {
			// Header rows come before the adapter's rows in the ListView's own positions.
			View row = getChildAt(pos + getHeaderViewsCount() - getFirstVisiblePosition());
			if (row != null) {
				rows.add(row);
			}
		}
		animateRemove(rows, listener);
	}

	/**
	 * Animates out every visible row whose view with id resId carries Boolean.TRUE as its tag,
	 * which is how the file list marks the check box of a checked row. The listener is called once,
	 * after all of them; at once when no such row is on screen.
	 */
	public void removeItemReId(int resId, OnAnimatorEndListener listener) {
		List<View> rows = new ArrayList<View>();
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View row = getChildAt(i);
			// Only the marker view's tag is read; rows without that view are skipped.
			View mark = row.findViewById(resId);
			if (mark != null && Boolean.TRUE.equals(mark.getTag())) {
				rows.add(row);
			}
		}
		animateRemove(rows, listener);
	}

	private void animateRemove(final List<View> rows, final OnAnimatorEndListener listener) {
		if (rows.isEmpty()) {
			notifyEnd(listener);
			return;
		}
		Log.v(TAG, "remove " + rows.size() + " rows");

		// heights holds the measured pixels the fold starts from; lpHeights holds the layout
		// parameter (often WRAP_CONTENT) to restore afterwards.
		final int size = rows.size();
		final int[] heights = new int[size];
		final int[] lpHeights = new int[size];
		for (int i = 0; i < size; i++) {
			View row = rows.get(i);
			heights[i] = row.getHeight();
			ViewGroup.LayoutParams lp = row.getLayoutParams();
			lpHeights[i] = lp != null ? lp.height : ViewGroup.LayoutParams.WRAP_CONTENT;
		}

		// The animated value serves both as the alpha and as the fraction of the original height
		// that is left.
		ValueAnimator animator = ValueAnimator.ofFloat(1f, 0f);
		animator.setDuration(REMOVE_DURATION);
		animator.setInterpolator(new AccelerateInterpolator());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float fraction = (Float) animation.getAnimatedValue();
				for (int i = 0; i < size; i++) {
					View row = rows.get(i);
					row.setAlpha(fraction);
					ViewGroup.LayoutParams lp = row.getLayoutParams();
					if (lp != null) {
						// E.g. a 120 px row at value 0.25 is 30 px high; the floor of 1 keeps the
						// height from reaching 0.
						lp.height = Math.max(1, (int) (heights[i] * fraction));
						// setLayoutParams asks for a new layout on every frame, which is what
						// moves the rows below upwards.
						row.setLayoutParams(lp);
					}
				}
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			private boolean mEnded = false;

			@Override
			public void onAnimationEnd(Animator animation) {
				// A cancel is followed by an end as well; the rows are removed only once.
				if (mEnded) {
					return;
				}
				mEnded = true;
				// The data goes first, then the rows get their size back. Both happen before the
				// next layout, so the recycled rows never show up folded.
				notifyEnd(listener);
				for (int i = 0; i < size; i++) {
					View row = rows.get(i);
					row.setAlpha(1f);
					ViewGroup.LayoutParams lp = row.getLayoutParams();
					if (lp != null) {
						lp.height = lpHeights[i];
						row.setLayoutParams(lp);
					}
				}
			}
		});
		animator.start();
	}

	/**
	 * Shared by the empty case and the animation end, so a null listener is allowed in both.
	 */
	private void notifyEnd(OnAnimatorEndListener listener) {
		if (listener != null) {
			listener.onAnimatorEnd();
		}
	}
}
