package android.app.wallpaper;

import android.graphics.Rect;
import android.util.SparseArray;

/**
 * Stands in for the platform class of this name, which Android adds in SDK 36 and the SDK 35 host
 * lacks. Robolectric 4.18.1's ShadowWallpaperManager names it in its fields and methods, so
 * without it android.app.WallpaperManager cannot even be loaded under Robolectric on SDK 35
 * (NoClassDefFoundError; a Robolectric issue with shadows of newer SDKs). Only its presence
 * matters: the shadow reads a description only when one was set, and this app never sets one.
 */
public final class WallpaperDescription {
    private final SparseArray<Rect> mCropHints = new SparseArray<Rect>();

    /**
     * The crop of the wallpaper per screen orientation; none here.
     */
    public SparseArray<Rect> getCropHints() {
        return mCropHints;
    }
}
