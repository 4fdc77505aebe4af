/*
 * Copies the slices into its own list with setItemDatas and draws them in onDraw. First the disc
 * is drawn in the background colour, then each positive slice as a wedge. refresh runs a
 * ValueAnimator that moves mSweepRate from 0 to 1 and redraws on every frame, so every wedge grows
 * in proportion. Cancelling on detach leaves the chart fully drawn.
 */
package com.galrevik.filemanager.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A round pie of weighted slices, the disk usage chart of the older home screens. Each slice
 * takes the share of the full circle that its number has of the sum of all numbers, clockwise
 * from 12 o'clock in list order. The background colour is the colour of the empty disc, which
 * shows where no slice lies (no data yet, or slices summing to 0).
 */
public class PieChartView extends View {

	/** Length of the sweep that refresh() plays. */
	private static final long SWEEP_DURATION = 500;

	/**
	 * One slice. Serializable, since DiskUsageCache stores its slices in a file.
	 */
	public static class ItemData implements Serializable {
		private static final long serialVersionUID = 3580142235712245374L;

		/** Weight of the slice: a size in bytes, or any other amount. */
		public double mNumber;
		/** ARGB colour of the slice. */
		public int mColor;

		public ItemData() {
		}

		public ItemData(double number, int color) {
			mNumber = number;
			mColor = color;
		}
	}

	private final List<ItemData> mItemDatas = new ArrayList<ItemData>();
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();
	/**
	 * Transparent by default, so until a colour is set no empty disc shows.
	 */
	private int mDiscColor = Color.TRANSPARENT;
	/** Part of each slice drawn, 0 to 1; below 1 while the sweep plays. */
	private float mSweepRate = 1f;
	private ValueAnimator mSweepAnimator;

	public PieChartView(Context context) {
		super(context);
		mPaint.setStyle(Paint.Style.FILL);
	}

	public PieChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStyle(Paint.Style.FILL);
	}

	/**
	 * The colour of the disc under the slices; the view's corners stay transparent.
	 */
	@Override
	public void setBackgroundColor(int color) {
		// Super is not called, so the View's own background, which fills the whole rectangle,
		// stays unset.
		mDiscColor = color;
		invalidate();
	}

	/**
	 * Shows these slices, in this order. A null list clears the chart.
	 */
	public void setItemDatas(List<ItemData> itemDatas) {
		mItemDatas.clear();
		if (itemDatas != null) {
			// The list is copied but the ItemData objects are shared, so later changes to an item
			// show at the next redraw.
			mItemDatas.addAll(itemDatas);
		}
		invalidate();
	}

	/**
	 * Draws the slices again, sweeping them open from 12 o'clock.
	 */
	public void refresh() {
		if (mSweepAnimator != null) {
			// Cancelling the previous sweep first keeps two animators from writing mSweepRate at
			// once.
			mSweepAnimator.cancel();
		}
		mSweepAnimator = ValueAnimator.ofFloat(0f, 1f);
		mSweepAnimator.setDuration(SWEEP_DURATION);
		mSweepAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mSweepRate = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		mSweepAnimator.start();
	}

	@Override
	protected void onDetachedFromWindow() {
		if (mSweepAnimator != null) {
			mSweepAnimator.cancel();
			// Reset so that a later draw shows the full pie rather than a sweep frozen partway.
			mSweepRate = 1f;
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		// The pie uses the smaller padded side and is centred in the other one.
		float diameter = Math.min(width, height);
		if (diameter <= 0) {
			return;
		}
		float left = getPaddingLeft() + (width - diameter) / 2f;
		float top = getPaddingTop() + (height - diameter) / 2f;
		mOval.set(left, top, left + diameter, top + diameter);

		mPaint.setColor(mDiscColor);
		canvas.drawOval(mOval, mPaint);

		double sum = 0;
		for (ItemData item : mItemDatas) {
			// Zero and negative numbers are left out of the sum and skipped below, so they take no
			// part of the circle.
			if (item.mNumber > 0) {
				sum += item.mNumber;
			}
		}
		if (sum <= 0) {
			return;
		}
		// Canvas angles start at 3 o'clock and run clockwise, so -90 starts the first slice at 12
		// o'clock.
		float start = -90f;
		for (ItemData item : mItemDatas) {
			if (item.mNumber <= 0) {
				continue;
			}
			// Example: numbers 1 and 3 give sum 4 and sweeps of 90 and 270 degrees.
			float sweep = (float) (360d * item.mNumber / sum);
			mPaint.setColor(item.mColor);
			canvas.drawArc(mOval, start, sweep * mSweepRate, true, mPaint);
			// Advancing by the scaled sweep keeps the slices touching during the sweep. At a rate
			// of 0.5 the example draws 45 and 135 degrees, half a circle in all.
			start += sweep * mSweepRate;
		}
	}
}
