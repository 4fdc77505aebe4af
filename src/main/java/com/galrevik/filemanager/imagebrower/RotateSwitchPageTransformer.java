/*
 * Tilts each page in proportion to its distance from the centre, after clearing the alpha,
 * translation and scale that other transformers leave on the same pages.
 */
package com.galrevik.filemanager.imagebrower;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * A page turn where the pages swing about their bottom centre, like cards turned over.
 */
public class RotateSwitchPageTransformer implements ViewPager.PageTransformer {
    /** The angle of a page one whole page away from the centre. */
    private static final float MAX_ROTATION = 20f;

    @Override
    public void transformPage(View page, float position) {
        page.setAlpha(1f);
        page.setTranslationX(0f);
        page.setScaleX(1f);
        page.setScaleY(1f);
        if (position < -1 || position > 1) {
            page.setRotation(0f);
            return;
        }
        page.setPivotX(page.getWidth() / 2f);
        page.setPivotY(page.getHeight());
        // Example: a page half a page to the right (0.5) tilts 10 degrees, while the centred page
        // (0) stands upright.
        page.setRotation(MAX_ROTATION * position);
    }
}
