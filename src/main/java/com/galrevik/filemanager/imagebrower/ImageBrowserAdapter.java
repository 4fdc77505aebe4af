/*
 * Builds one TImageView page per Pic, tags each page with that Pic, and keeps the adapter's own
 * list in step with the pager. That tag is how getItemPosition and findPage match pages to
 * pictures after deleteCurrentPic changes the list and calls notifyDataSetChanged. setPrimaryItem
 * records the current position and view, and a zoom queued by onZoomIn starts there, so onZoomIn
 * has to come before the pager shows that page. onZoomOut and onDestroy then work on the view
 * setPrimaryItem recorded.
 */
package com.galrevik.filemanager.imagebrower;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galrevik.filemanager.entities.Pic;
import com.galrevik.filemanager.imageloader.ImageResizer;
import com.galrevik.filemanager.ui.customview.TImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of the image viewer: one TImageView per picture, loaded through the viewer's
 * ImageResizer. It keeps which page the pager shows (the primary item), so the viewer can act on
 * the current picture, delete it, and zoom in and out of it.
 */
public class ImageBrowserAdapter extends PagerAdapter {
    private static final String TAG = ImageBrowserAdapter.class.getSimpleName();

    /**
     * Hears a tap on the picture of a page.
     */
    public interface OnTapListener {
        void onTap();
    }

    private final Context mContext;
    private final ImageResizer mImageResizer;
    /**
     * Never null: the constructor and setData both fall back to an empty list.
     */
    private List<Pic> mPics;
    private OnTapListener mOnTapListener;

    /** The position of the page the pager shows, -1 while none is known. */
    private int mCurrentPos = -1;
    /**
     * The page last found by setPrimaryItem. It is cleared when that page is destroyed or a
     * picture is deleted, and onZoomOut then has no page to animate.
     */
    private TImageView mCurrentView;

    /** A zoom in that waits for the pager to show its page (see onZoomIn). */
    private boolean mIsZoomInPending = false;
    private View mZoomInFrom;
    private TImageView.AnimateZoomInListener mZoomInListener;

    /**
     * The adapter keeps its own copy of pics, so deleting from the viewer leaves the caller's
     * list as it is.
     */
    public ImageBrowserAdapter(Context context, List<Pic> pics, ImageResizer imageResizer) {
        mContext = context;
        mImageResizer = imageResizer;
        mPics = pics == null ? new ArrayList<Pic>() : new ArrayList<Pic>(pics);
    }

    public void setOnTapListener(OnTapListener listener) {
        mOnTapListener = listener;
    }

    @Override
    public int getCount() {
        return mPics.size();
    }

    public Pic getPic(int position) {
        return mPics.get(position);
    }

    /**
     * Replaces the pictures; the caller calls notifyDataSetChanged.
     */
    public void setData(List<Pic> pics) {
        mPics = pics == null ? new ArrayList<Pic>() : new ArrayList<Pic>(pics);
    }

    public List<Pic> getData() {
        // Returns the adapter's own list, not a copy.
        return mPics;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        TImageView view = new TImageView(mContext);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Pic pic = mPics.get(position);
        // The page knows its picture, so it finds its new position after a delete.
        view.setTag(pic);
        // The picture arrives later from a background thread; until then the page shows the
        // resizer's loading image.
        mImageResizer.loadImage(pic, view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnTapListener != null) {
                    mOnTapListener.onTap();
                }
            }
        });
        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
        // Clearing the reference keeps onZoomOut and onDestroy from working on a page the pager
        // has removed.
        if (view == mCurrentView) {
            mCurrentView = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * A page keeps its picture; the page of a deleted picture is dropped.
     */
    @Override
    public int getItemPosition(Object object) {
        // indexOf compares with equals. A page whose picture moved, e.g. from 5 to 4 after picture
        // 2 was deleted, reports 4 and is kept; a picture no longer in the list gives
        // POSITION_NONE, and the pager destroys that page.
        int index = mPics.indexOf(((View) object).getTag());
        return index < 0 ? POSITION_NONE : index;
    }

    /**
     * The pager calls this with the page it shows. object may be null (the viewer calls it after
     * a delete); the page is then looked up among container's children. A zoom in that was
     * waiting starts on this page.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        mCurrentPos = position;
        // findPage covers a null or foreign object; when it finds nothing, the last known current
        // view stays in place.
        TImageView view = object instanceof TImageView ? (TImageView) object : findPage(container, position);
        if (view != null) {
            mCurrentView = view;
        }
        // A pending zoom waits for a found page, so it survives calls that find none and runs on
        // the first call that finds one.
        if (mIsZoomInPending && view != null) {
            mIsZoomInPending = false;
            view.animateZoomIn(mZoomInFrom, mZoomInListener);
            mZoomInFrom = null;
        }
    }

    private TImageView findPage(ViewGroup container, int position) {
        if (position < 0 || position >= mPics.size()) {
            return null;
        }
        Pic pic = mPics.get(position);
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof TImageView && child.getTag() == pic) {
                return (TImageView) child;
            }
        }
        return null;
    }

    /**
     * The position of the picture shown, -1 when there is none (no pictures left, or the
     * position was cleared by clearPos and the pager has not shown a page since).
     */
    public int getCurrentItemPos() {
        if (mPics.isEmpty()) {
            return -1;
        }
        // Clamps a stale position to the last picture. With 5 pictures, mCurrentPos 7 gives 4, and
        // mCurrentPos -1 stays -1.
        return Math.min(mCurrentPos, mPics.size() - 1);
    }

    /**
     * The picture shown, or null.
     */
    public Pic getCurrentPic() {
        int pos = getCurrentItemPos();
        return pos < 0 ? null : mPics.get(pos);
    }

    /**
     * Forgets which page is shown, so the next page the pager shows counts as new.
     */
    public void clearPos() {
        mCurrentPos = -1;
    }

    /**
     * Removes the picture shown; the next one (or the one before, when it was the last) becomes
     * the current picture.
     */
    public void deleteCurrentPic() {
        int pos = getCurrentItemPos();
        if (pos < 0) {
            return;
        }
        mPics.remove(pos);
        // Example: deleting position 4 of 5 pictures leaves 4, and the current position becomes 3;
        // deleting the only picture gives -1.
        mCurrentPos = Math.min(pos, mPics.size() - 1);
        mCurrentView = null;
        // The pager asks getItemPosition for each page and drops the deleted picture's page; the
        // next setPrimaryItem sets the current view again.
        notifyDataSetChanged();
    }

    /**
     * Zooms the page of the current picture out of view (the tapped thumbnail). The zoom starts
     * when the pager shows that page, at the latest at its next layout.
     */
    public void onZoomIn(View view, TImageView.AnimateZoomInListener listener) {
        mZoomInFrom = view;
        mZoomInListener = listener;
        mIsZoomInPending = true;
    }

    /**
     * Zooms the current page back into target, then hides root. Without a current page root is
     * hidden at once.
     */
    public void onZoomOut(View target, View root, TImageView.AnimateZoomOutListener listener) {
        // A zoom in that has not started yet is dropped, so it cannot start later on a page that
        // is zooming out.
        mIsZoomInPending = false;
        if (mCurrentView != null) {
            mCurrentView.animateZoomOut(target, root, listener);
        } else {
            // With no page to animate, the listener still gets animateOutEnd, so the caller's
            // end-of-zoom work runs either way.
            root.setVisibility(View.GONE);
            if (listener != null) {
                listener.animateOutEnd(target);
            }
        }
    }

    /**
     * Lets go of the pages and the listeners.
     */
    public void onDestroy() {
        if (mCurrentView != null) {
            // Dropping the drawable releases the view's hold on the picture's bitmap.
            mCurrentView.setImageDrawable(null);
        }
        mCurrentView = null;
        mZoomInFrom = null;
        mOnTapListener = null;
    }
}
