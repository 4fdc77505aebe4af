/*
 * Resets every property the other transformers change, on each page at each scroll step, so the
 * pager's own side-by-side layout is the only thing that moves pages.
 */
package com.galrevik.filemanager.imagebrower;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * The plain page turn: pages slide side by side. It also undoes whatever another transformer
 * left on a page.
 */
public class ScrollPageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        page.setAlpha(1f);
        page.setTranslationX(0f);
        page.setScaleX(1f);
        page.setScaleY(1f);
        page.setRotation(0f);
    }
}
