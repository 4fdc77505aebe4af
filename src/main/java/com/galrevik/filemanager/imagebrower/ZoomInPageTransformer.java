/*
 * Scales, fades and shifts each visible page according to its position, and hides pages more than
 * one page away by making them fully transparent.
 */
package com.galrevik.filemanager.imagebrower;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * A page turn where the leaving page shrinks and fades while the next one grows into place.
 */
public class ZoomInPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View page, float position) {
        page.setRotation(0f);
        if (position < -1 || position > 1) {
            // off screen
            page.setAlpha(0f);
            return;
        }
        int width = page.getWidth();
        int height = page.getHeight();
        // Example: at position 0.1 the scale is 0.9 and the alpha is 0.5 + 0.05 / 0.15 * 0.5 ≈
        // 0.67; from 0.15 outwards the scale stays at 0.85 and the alpha at 0.5.
        float scale = Math.max(MIN_SCALE, 1 - Math.abs(position));
        float vertMargin = height * (1 - scale) / 2;
        float horzMargin = width * (1 - scale) / 2;
        if (position < 0) {
            // Moves the shrunk page toward the centre by its side margin, less half its top
            // margin.
            page.setTranslationX(horzMargin - vertMargin / 2);
        } else {
            page.setTranslationX(-horzMargin + vertMargin / 2);
        }
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setAlpha(MIN_ALPHA + (scale - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
    }
}
