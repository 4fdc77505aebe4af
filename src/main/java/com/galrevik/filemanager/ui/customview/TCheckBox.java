/*
 * Shows a checked or unchecked state by switching the background of one inflated image between two
 * drawables. The drawables come from the Checkbox style attributes, or from setCheckBoxIcon. The
 * view has no click handling of its own, so callers toggle it with setChecked and read it with
 * isChecked.
 */
package com.galrevik.filemanager.ui.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galrevik.filemanager.R;

public class TCheckBox extends FrameLayout{
    
    private int checkedResId;
	private int uncheckedResId;
	
	private boolean mIsChecked = false;
	
	private ImageView icon;

    public TCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.Checkbox);
        // The built-in icons are used when an attribute is absent.
        checkedResId = ta.getResourceId(R.styleable.Checkbox_checkboxOn, R.drawable.icon_checked);
        uncheckedResId = ta.getResourceId(R.styleable.Checkbox_checkboxOff, R.drawable.icon_unchecked);
        ta.recycle();

        // Inflated without attaching, then added explicitly as the only child.
        icon = (ImageView) LayoutInflater.from(context).inflate(R.layout.checkbox, this, false);
        addView(icon);

        // Applies the unchecked drawable at creation.
        setChecked(mIsChecked);
    }

    /**
     * Takes the unchecked drawable first; the icon keeps its current image until the next
     * setChecked call.
     */
    public void setCheckBoxIcon(int uncheckResId, int checkedResId) {
        this.uncheckedResId = uncheckResId;
        this.checkedResId = checkedResId;
    }
    
    public void setChecked(boolean isChecked) {
        mIsChecked = isChecked;
        if (null != icon ) {
            icon.setBackgroundResource(isChecked? checkedResId : uncheckedResId);
        }
    }
    
    public boolean isChecked() {
        return mIsChecked;
    }
    
}
