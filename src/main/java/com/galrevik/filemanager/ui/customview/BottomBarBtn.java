/*
 * A LinearLayout that inflates btn_bottom_bar into itself and shows an icon above or beside a
 * label. Text, normal icon and disabled icon come from the BottomBarButton styleable attributes.
 * disable() and enable() swap the icon, the text appearance and the clickable state, and setIcon
 * and setText change the content at runtime.
 */
package com.galrevik.filemanager.ui.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrevik.filemanager.R;

public class BottomBarBtn extends LinearLayout {

    private ImageView btnIcon;

    private TextView btnText;

    private Drawable icon;

    private Drawable disIcon;

    private Context mContext;

    public BottomBarBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.btn_bottom_bar, this, true);
        // All attributes are read before the recycle at the end. When text or icon is absent, the
        // inflated layout's own values stay.
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.BottomBarButton);
        CharSequence text = a.getText(R.styleable.BottomBarButton_bottomText);
        icon = a.getDrawable(R.styleable.BottomBarButton_bottomIcon);
        disIcon = a.getDrawable(R.styleable.BottomBarButton_bottomUnableIcon);
        
        btnText = (TextView) findViewById(R.id.btn_txt);
        if (text != null) {
            btnText.setText(text);
        }

        btnIcon = (ImageView) findViewById(R.id.btn_icon);
        if (icon != null) {
            btnIcon.setImageDrawable(icon);
        }

        a.recycle();
    }

    /**
     * Without a disabled icon the current icon stays, and only the enabled state, text style and
     * clickability change.
     */
    public void disable() {
        if (disIcon != null) {
            btnIcon.setImageDrawable(disIcon);
        }
        btnIcon.setEnabled(false);
        btnText.setTextAppearance(mContext, R.style.myTextApprearence_micro_bottomBarTextDisable);
        setClickable(false);
    }
    
    public void enable(){
        if(icon != null){
            btnIcon.setImageDrawable(icon);
        }
        btnIcon.setEnabled(true);
        btnText.setTextAppearance(mContext, R.style.myTextApprearence_micro);
        setClickable(true);
    }
    
    public void setText(int id){
        btnText.setText(id);
    }
    
    /**
     * A disableIcon of 0 keeps the disabled icon already set. The new default icon is shown at
     * once even while the button is disabled.
     */
    public void setIcon(int defaultIcon, int disableIcon){
        icon = getResources().getDrawable(defaultIcon);
        if(disableIcon != 0){
            disIcon = getResources().getDrawable(disableIcon);
        }
        if(icon != null){
            btnIcon.setImageDrawable(icon);
        }
    }

    public void setText(String str) {
        btnText.setText(str);
    }

}
