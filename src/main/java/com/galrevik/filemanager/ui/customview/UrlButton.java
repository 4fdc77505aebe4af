/*
 * Wraps an inflated bar holding a text view inside an inner layout. Text, text appearance, click
 * listener and string tags are routed to the inner views, so clicks register on the inner layout
 * and getTag reads the inner layout's tag.
 */
package com.galrevik.filemanager.ui.customview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewDebug;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrevik.filemanager.R;

public class UrlButton extends LinearLayout{
	private TextView urltv;
	private Context mContext;
	private LinearLayout layout;

	public UrlButton(Context context) {
		super(context);
		mContext = context;
		LayoutInflater.from(context).inflate(R.layout.btn_url_bar, this, true);
		urltv = (TextView) findViewById(R.id.btn_url);
		layout = (LinearLayout) findViewById(R.id.base_layout);
	}

	@ViewDebug.ExportedProperty
	public Object getTag() {		
		return layout.getTag();
	}

	public TextView getUrlTextView() {
		return urltv;
	}
	
	/**
	 * This overloads rather than overrides View.setTag(Object), so a tag passed as a non-String
	 * Object goes to this outer view, which getTag does not read.
	 */
	public void setTag(String tag){
		layout.setTag(tag);
	}
	
	public String getText(){
		return urltv.getText().toString();
	}
	
	public void setText(String text){
		urltv.setText(text);
	}
	
	public void setOnClickListener(View.OnClickListener onClickListener){
		layout.setOnClickListener(onClickListener);
	}

	public void setTextAppearance(int resid) {
		urltv.setTextAppearance(mContext, resid);
	}
}
