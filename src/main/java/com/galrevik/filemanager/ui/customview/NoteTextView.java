/*
 * Reports, after each draw, the full height of its laid-out text to one optional listener, always
 * calling onScroll before onDrawEnd with the same value. Nothing is reported until
 * setOnDrawListener is called, and a new listener replaces the old one.
 */
package com.galrevik.filemanager.ui.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The notepad's text view. After every draw it tells its listener how high the drawn text is,
 * which the notepad uses to append its next page and to keep the reading position when it swaps
 * pages.
 */
public class NoteTextView extends TextView {

	private OnDrawListener mOnDrawListener;

	public interface OnDrawListener {
		/**
		 * Called after each draw, after onScroll, with the height of the text drawn in pixels.
		 */
		public void onDrawEnd(int scrollY);

		/**
		 * Called after each draw, before onDrawEnd, with the same height: the place to scroll
		 * the enclosing view after the text changed.
		 */
		public void onScroll(int scrollY);
	}

	public NoteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnDrawListener(OnDrawListener listener) {
		mOnDrawListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mOnDrawListener != null) {
			int height = getTextHeight();
			mOnDrawListener.onScroll(height);
			mOnDrawListener.onDrawEnd(height);
		}
	}

	/**
	 * The height is the Layout's height plus the compound paddings, which include any compound
	 * drawables; e.g. text 1800 px high with 16 px top and bottom gives 1832. Before the first
	 * layout there is no Layout, so the view's own height is returned instead.
	 */
	private int getTextHeight() {
		Layout layout = getLayout();
		if (layout == null) {
			return getHeight();
		}
		return layout.getHeight() + getCompoundPaddingTop() + getCompoundPaddingBottom();
	}
}
