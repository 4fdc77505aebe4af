/*
 * Holds the state shared by the list-row items: the context, the bound data object, and one
 * checked flag. Subclasses override getView to inflate and bind a row. They call setChecked to
 * repaint the checkbox and row background from mChecked. setSelected and isSelected expose the
 * same flag without touching any view.
 */
package com.galrevik.filemanager.entities.listviewitem;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galrevik.filemanager.R;

public class BaseListViewItem<T> extends ListViewCustomItem {
    @SuppressWarnings("unused")
    private static final String TAG = BaseListViewItem.class.getSimpleName();
    /**
     * One flag backs setChecked, setSelected, isSelected and the subclasses' checkbox toggles.
     */
    protected boolean mChecked;
    protected Context mContext;
    protected T mData;

    public BaseListViewItem(Context mContext, T data) {
        super();
        this.mContext = mContext;
        this.mData = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Returns no view, so each subclass must override this.
        return null;
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * 设置checkbox选中状态
     */
    public void setChecked(ImageView v, boolean isChecked) {
        // The flag is updated before the views, so isSelected matches what is drawn.
        mChecked = isChecked;
        v.setBackgroundResource(isChecked ? R.drawable.icon_checked
                : R.drawable.icon_unchecked);
        // The ImageView must sit exactly two levels below a View. Otherwise the cast or the null
        // parent throws.
        View view = (View) v.getParent().getParent();
        view.setBackgroundResource(isChecked ? R.color.black_40
                : R.drawable.list_selector_bg);
    }

    @Override
    public void setSelected(boolean isSelected) {
        // Changes only the flag. The checkbox and background follow on the next getView.
        mChecked = isSelected;
    }

    @Override
    public boolean isSelected() {
        return mChecked;
    }

    public T getData() {
        return mData;
    }

    public void setData(T data) {
        mData = data;
    }
}
