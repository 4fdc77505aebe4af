/*
 * Gives the counter text the same look, white with a black shadow, whichever constructor the
 * layout or code uses.
 */
package com.galrevik.filemanager.imagebrower;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The text over the pictures of the image viewer (the "3/12" counter): white with a dark
 * shadow, so it reads on light and dark pictures alike.
 */
public class PhotoTextView extends TextView {

    public PhotoTextView(Context context) {
        super(context);
        init();
    }

    public PhotoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setTextColor(Color.WHITE);
        // Shadow radius 2 px, offset 1 px right and 1 px down.
        setShadowLayer(2f, 1f, 1f, Color.BLACK);
    }
}
