/*
 * A home screen button that inflates its own layout, fills the title text and icon from the
 * homeTitle and homeIcon XML attributes, and tints the title while pressed. The touch handler sets
 * the pressed colour on down and white on up or cancel, then defers to the default handling, so
 * click handling still runs.
 */
package com.galrevik.filemanager.ui.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrevik.filemanager.R;

public class HomePageButton extends LinearLayout {
	
	private TextView titleText;
	
	public HomePageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.btn_home_page, this, true);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HomePageButton);
		CharSequence title = a.getText(R.styleable.HomePageButton_homeTitle);
		Drawable icon = a.getDrawable(R.styleable.HomePageButton_homeIcon);
		
		titleText = (TextView)findViewById(R.id.home_page_button_text);
		// Attributes left out of the XML keep whatever the inflated layout defines.
		if (null != title) {
			titleText.setText(title);
		}
		ImageView iconImage = (ImageView)findViewById(R.id.home_page_button_image);
		if (null != icon) {
			iconImage.setImageDrawable(icon);
		}
		a.recycle();
	}
	
	/**
	 * This constructor inflates nothing, so titleText stays null and onTouchEvent skips the colour
	 * changes.
	 */
	public HomePageButton(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if(titleText != null)
				titleText.setTextColor(getResources().getColor(R.color.home_bt_text_press));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (titleText != null)
				titleText.setTextColor(getResources().getColor(android.R.color.white));
		}
		
		return super.onTouchEvent(event);
	}
	
}
