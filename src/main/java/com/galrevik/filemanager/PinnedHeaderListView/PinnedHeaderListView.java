/*
 * Keeps one header view outside the list's children and paints it over the top rows. Every scroll
 * reaches the view through its own scroll listener and runs updatePinnedHeader. That method asks
 * the adapter which section holds the first visible row, then gets or rebinds that section's
 * header and measures it. It also works out how far the next header pushes the pinned one up.
 * dispatchDraw then paints it after the rows, and setAdapter resets all pinned state.
 */
package com.galrevik.filemanager.PinnedHeaderListView;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView of rows grouped in sections, each section starting with a header row. The header of
 * the section at the top stays pinned above the rows while they scroll under it, until the next
 * section's header pushes it up. The adapter must be a PinnedSectionedHeaderAdapter.
 */
public class PinnedHeaderListView extends ListView implements AbsListView.OnScrollListener {
    private static final String TAG = PinnedHeaderListView.class.getSimpleName();

    /**
     * The adapter of a PinnedHeaderListView: it tells which positions are section headers and
     * makes the view of a section's header.
     */
    public interface PinnedSectionedHeaderAdapter extends ListAdapter {
        boolean isSectionHeader(int position);

        /**
         * The section of the row (or header) at position, -1 when there is none.
         */
        int getSectionForPosition(int position);

        View getSectionHeaderView(int section, View convertView, ViewGroup parent);
    }

    /**
     * Null when the adapter set is not sectioned; nothing is pinned then.
     */
    private PinnedSectionedHeaderAdapter mAdapter;
    private OnScrollListener mOnScrollListener;
    /**
     * The header view painted on top, passed back as convertView when the section changes; null
     * while nothing is pinned.
     */
    private View mPinnedHeader;
    /**
     * The section mPinnedHeader is bound to, -1 while nothing is pinned.
     */
    private int mPinnedSection = -1;
    /** How far the next section's header pushes the pinned one up, in pixels (0 or less). */
    private float mPinnedOffset = 0;

    public PinnedHeaderListView(Context context) {
        super(context);
        // Registers the view itself with the superclass; callers' listeners go through the
        // override below, so this one is never displaced.
        super.setOnScrollListener(this);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(this);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setOnScrollListener(this);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // A plain ListAdapter is still shown, only without pinning.
        mAdapter = adapter instanceof PinnedSectionedHeaderAdapter ? (PinnedSectionedHeaderAdapter) adapter : null;
        mPinnedHeader = null;
        mPinnedSection = -1;
        super.setAdapter(adapter);
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // Only stored and fed each callback from onScroll and onScrollStateChanged; handing it to
        // the superclass would replace this view's listener and stop the pinning.
        mOnScrollListener = l;
    }

    /**
     * The view on screen whose tag is "section#row#cell" (the tags the sectioned rows give their
     * cells), or null when that cell is not on screen.
     */
    public View findItemViewByTag(int section, int row, int cell) {
        // For example, section 2, row 0, cell 1 gives "2#0#1"; only the children now on screen are
        // searched.
        String tag = section + "#" + row + "#" + cell;
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i).findViewWithTag(tag);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
        // Runs after the caller's listener on every scroll callback, so the pinned header follows
        // each scroll step.
        updatePinnedHeader(firstVisibleItem, visibleItemCount);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    private void updatePinnedHeader(int firstVisibleItem, int visibleItemCount) {
        if (mAdapter == null || mAdapter.getCount() == 0 || visibleItemCount == 0) {
            mPinnedHeader = null;
            mPinnedSection = -1;
            return;
        }
        // Turns the ListView position into an adapter position by skipping views added with
        // addHeaderView; when such a view is at the top, nothing is pinned.
        int first = firstVisibleItem - getHeaderViewsCount();
        if (first < 0 || first >= mAdapter.getCount()) {
            mPinnedHeader = null;
            mPinnedSection = -1;
            return;
        }
        // The header row itself shows the section while it is fully on screen.
        View firstChild = getChildAt(0);
        if (mAdapter.isSectionHeader(first) && firstChild != null && firstChild.getTop() >= 0) {
            mPinnedHeader = null;
            mPinnedSection = -1;
            return;
        }
        int section = mAdapter.getSectionForPosition(first);
        if (section < 0) {
            mPinnedHeader = null;
            mPinnedSection = -1;
            return;
        }
        // The view is rebound only when the section changes, so scrolling inside one section does
        // no rebinding.
        if (section != mPinnedSection || mPinnedHeader == null) {
            mPinnedHeader = mAdapter.getSectionHeaderView(section, mPinnedHeader, this);
            mPinnedSection = section;
            measurePinnedHeader();
        }
        // The next section's header pushes the pinned one up as it reaches it.
        mPinnedOffset = 0;
        // Only the first section header below the top row counts. For example, with a pinned
        // header 40 px high and the next header's top at 25 px, the offset is -15, so the pinned
        // one is drawn 15 px higher. At 40 px or more the offset stays 0.
        for (int i = 1; i < visibleItemCount && i < getChildCount(); i++) {
            int position = first + i;
            if (position < mAdapter.getCount() && mAdapter.isSectionHeader(position)) {
                int top = getChildAt(i).getTop();
                int height = mPinnedHeader.getMeasuredHeight();
                if (top < height) {
                    mPinnedOffset = top - height;
                }
                break;
            }
        }
        invalidate();
    }

    private void measurePinnedHeader() {
        if (mPinnedHeader == null) {
            return;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // The header is as wide as the list without its padding; it is laid out at 0,0 and moved
        // into place only on the canvas in dispatchDraw.
        int widthSpec = MeasureSpec.makeMeasureSpec(Math.max(width, 0), MeasureSpec.EXACTLY);
        ViewGroup.LayoutParams lp = mPinnedHeader.getLayoutParams();
        // A fixed height in the layout params is kept; otherwise the header takes the height it
        // asks for.
        int heightSpec = lp != null && lp.height > 0
                ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        mPinnedHeader.measure(widthSpec, heightSpec);
        mPinnedHeader.layout(0, 0, mPinnedHeader.getMeasuredWidth(), mPinnedHeader.getMeasuredHeight());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mPinnedHeader != null) {
            int saved = canvas.save();
            canvas.translate(getPaddingLeft(), getPaddingTop() + mPinnedOffset);
            canvas.clipRect(0, 0, mPinnedHeader.getWidth(), mPinnedHeader.getHeight());
            mPinnedHeader.draw(canvas);
            canvas.restoreToCount(saved);
        }
    }
}
