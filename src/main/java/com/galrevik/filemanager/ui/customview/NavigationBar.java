/*
 * Title bar built from layout_navigation_bar with a back area, title text, optional icon, optional
 * right button and a status indicator. The XML constructor reads the title, icon and right-button
 * drawable from the NavigationBar styleable and wires both click areas to callbacks that fire only
 * when a listener has been set. The setters later look up the same child views by id to change
 * text, icon and indicator.
 */
package com.galrevik.filemanager.ui.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galrevik.filemanager.R;

public class NavigationBar extends RelativeLayout{
    private OnBackButtonClickListener mBackButtonClickListener;
    private OnRightButtonClickListener mRightButtonClickListener;
    
  
    
    /**
     * Abstract classes rather than interfaces, so callers supply a subclass that implements the
     * single callback.
     */
    public abstract static class OnBackButtonClickListener{
        public abstract void onBackButtonClicked();
    }
    public abstract static class OnRightButtonClickListener{
        public abstract void onRightButtonClicked();
    }
    
    /**
     * This constructor and the three-argument one inflate no layout, so they give the setters none
     * of the child views they look up; only the two-argument constructor builds them.
     */
    public NavigationBar(Context context) {
        super(context);
        
    }

    public NavigationBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
    }

    public NavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_navigation_bar, this, true );
        
        TypedArray ta = context.obtainStyledAttributes(attrs,R.styleable.NavigationBar);
        CharSequence strTitle = ta.getText(R.styleable.NavigationBar_navTitle);
        Drawable icon = ta.getDrawable(R.styleable.NavigationBar_navIcon);
        Drawable rButton = ta.getDrawable(R.styleable.NavigationBar_navTitleButton);
        
        // set title text
        TextView titleText = (TextView) findViewById(R.id.id_nvavigation_title);
        if(strTitle != null)
            titleText.setText(strTitle);
        
        // set icon
        ImageView titleIcon = (ImageView) findViewById(R.id.id_navigation_icon);
        // Without an icon attribute the icon view is removed from layout; setIcon makes it visible
        // again.
        if(icon != null)
            titleIcon.setImageDrawable(icon);
        else
            titleIcon.setVisibility(View.GONE);
        //set rightButton
        final ImageView rightButton = (ImageView) findViewById(R.id.all_selected);
        // The right button gets its selector background, image and visibility only when the
        // attribute is set; otherwise it keeps the visibility the layout gives it.
        if(rButton != null){
            rightButton.setBackgroundResource(R.drawable.topbar_back_selector);
           rightButton.setImageDrawable(rButton);
           rightButton.setVisibility(View.VISIBLE);
        }
       // The click handler is attached even when no right-button drawable was given.
       rightButton.setOnClickListener(new OnClickListener() {
           
           @Override
           public void onClick(View v) {
               if(mRightButtonClickListener != null)
                   mRightButtonClickListener.onRightButtonClicked();
           }
       });
        // Recycled once every attribute has been read; the array must not be used after this.
        ta.recycle();
        
        //set back button listener
        LinearLayout backButton = (LinearLayout)findViewById(R.id.id_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if(mBackButtonClickListener != null)
                    mBackButtonClickListener.onBackButtonClicked();
                
            }
        });
    }

    public void setStateText(boolean blShow, String strText)
    {
        TextView tv = (TextView)findViewById(R.id.indicator);
        tv.setVisibility(blShow ? View.VISIBLE : View.GONE);
        // A null strText leaves the previous text in place, while visibility still follows blShow.
        if(strText != null)
            tv.setText(strText);
    }
    public void setOnBackButtonClickListener(OnBackButtonClickListener listener){
        mBackButtonClickListener = listener;
    }
    public void setOnRightButtonClickListener(OnRightButtonClickListener listener){
        mRightButtonClickListener = listener;
    }
    
    public void setTitle(String title){
        TextView titleText = (TextView) findViewById(R.id.id_nvavigation_title);
        titleText.setText(title);
    }
    
    public void setIcon(int iconResid){
        ImageView titleIcon = (ImageView) findViewById(R.id.id_navigation_icon);
        titleIcon.setVisibility(View.VISIBLE);
        titleIcon.setImageResource(iconResid);
    }
    
}
