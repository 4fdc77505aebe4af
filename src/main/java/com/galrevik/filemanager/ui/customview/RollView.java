/*
 * Draws one filled rectangle whose left edge is mOffset and whose width is the view width divided
 * by mCount. move sets the offset directly from pager drags, and smoothScrollTo animates it with a
 * ValueAnimator. Both of them, like onSizeChanged, first cancel any running slide, so only one
 * writer changes mOffset at a time. mPosition is kept alongside so setLayoutParam and size changes
 * can work out the offset again for a new tab width.
 */
package com.galrevik.filemanager.ui.customview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.galrevik.filemanager.R;

/**
 * The pointer under a row of tab buttons that sit above a ViewPager: a bar one tab wide that
 * follows the pager. It spans the same width as the tab row and the pager, so a tab is
 * getWidth() / count wide and a pager scroll of n pixels moves the bar n / count pixels.
 * setLayoutParam gives the number of tabs before the first move.
 */
public class RollView extends View {
	@SuppressWarnings("unused")
	private static final String TAG = "RollView";
	private static final int SCROLL_DURATION = 200;

	private final Paint mPaint = new Paint();
	private int mCount = 1;
	/** Left edge of the bar in pixels. */
	private float mOffset = 0;
	/** The tab the bar stands under (or last moved to); kept so a size change keeps the place. */
	private int mPosition = 0;
	private ValueAnimator mAnimator;

	public RollView(Context context) {
		super(context);
		init();
	}

	public RollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mPaint.setColor(getResources().getColor(R.color.roll_view_pointer));
		mPaint.setStyle(Paint.Style.FILL);
	}

	/**
	 * Sets the number of tabs the bar moves over; the bar is one of them wide. A count below 1
	 * counts as 1.
	 */
	public void setLayoutParam(int count) {
		mCount = Math.max(1, count);
		// The offset is recomputed from mPosition because the tab width changed with the count;
		// e.g. position 2 at 1080 px moves from 540 to 720 when the count goes from 4 to 3.
		mOffset = getTabWidth() * mPosition;
		invalidate();
	}

	/**
	 * Puts the bar under tab position during a pager drag: offsetPixels is how far the pager has
	 * scrolled from that page towards the next one.
	 */
	public void move(int position, int offsetPixels) {
		// Cancelling first stops a running slide from overwriting the dragged offset on its next
		// frame.
		stopAnimation();
		mPosition = position;
		// E.g. width 1080 and 3 tabs give a 360 px tab; position 1 dragged 540 px gives 360 + 540
		// / 3 = 540.
		mOffset = getTabWidth() * position + (float) offsetPixels / mCount;
		invalidate();
	}

	/**
	 * Slides the bar to the tab at position.
	 */
	public void smoothScrollTo(int position) {
		stopAnimation();
		mPosition = position;
		float target = getTabWidth() * position;
		// A width of 0 means there has been no layout yet. The offset is then simply set (to 0),
		// and onSizeChanged puts the bar in the right place once the width is known.
		if (target == mOffset || getWidth() == 0) {
			mOffset = target;
			invalidate();
			return;
		}
		// The slide starts from the current offset, so a slide that was interrupted part-way
		// continues from where the bar stands.
		mAnimator = ValueAnimator.ofFloat(mOffset, target);
		mAnimator.setDuration(SCROLL_DURATION);
		mAnimator.setInterpolator(new DecelerateInterpolator());
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mOffset = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		mAnimator.start();
	}

	private void stopAnimation() {
		if (mAnimator != null) {
			mAnimator.cancel();
			mAnimator = null;
		}
	}

	private float getTabWidth() {
		return (float) getWidth() / mCount;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The bar keeps its tab when the width is first known or changes.
		stopAnimation();
		mOffset = getTabWidth() * mPosition;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawRect(mOffset, 0, mOffset + getTabWidth(), getHeight(), mPaint);
	}
}
