/*
 * Builds the picture list for the browser from one of four sources chosen by a type constant:
 * every media-store picture, one media folder, the image files in a directory, or screenshots.
 * getPics checks the shared PicBrowserCache first, keyed by type, folder id and path, and on a
 * miss loads from the chosen source and stores the result, even a null one. The media queries go
 * through PicModel; getAll instead merges per-folder lists already held in DocCache when that map
 * exists.
 */
package com.galrevik.filemanager.imagebrower;

import android.content.Context;

import com.galrevik.filemanager.cache.CacheManager;
import com.galrevik.filemanager.cache.DocCache;
import com.galrevik.filemanager.cache.PicBrowserCache;
import com.galrevik.filemanager.common.Utils;
import com.galrevik.filemanager.core.TFile;
import com.galrevik.filemanager.core.TFileFactory;
import com.galrevik.filemanager.entities.Pic;
import com.galrevik.filemanager.model.PicModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ImageDataLoader {

    public static final int TYPE_ALL_FROM_MEDIA = 1;
    public static final int TYPE_FOLDER_PIC_FROM_MEDIA = 2;
    public static final int TYPE_PIC_FROM_FILESYSTEM = 3;
    public static final int TYPE_PIC_FROM_SCREENSHOT = 4;

    public static List<Pic> getPics(Context context, int type, long folderId, String path) {
        List<Pic> list = null;
        PicBrowserCache picbrowerCache = CacheManager.getInstance().getPicBrowserCache();
        list = picbrowerCache.getPics(type, folderId, path);
        // An unknown type leaves list null, and that null is still written to the cache.
        if (list == null) {
            switch (type) {
                case TYPE_ALL_FROM_MEDIA:
                    list = getAll(context);
                    break;
                case TYPE_FOLDER_PIC_FROM_MEDIA:
                    list = getPicsByFolderId(context, folderId);
                    break;
                case TYPE_PIC_FROM_FILESYSTEM:
                    list = getPicFromFileSystem(context, path);
                    break;
                case TYPE_PIC_FROM_SCREENSHOT:
                    list = getScreenShots(context);
                    break;
                default:
                    break;
            }
            picbrowerCache.setPics(type, folderId, path, list);
        }
        return list;
    }

    private static List<Pic> getAll(Context context) {
        List<Pic> datas;
        DocCache cache = CacheManager.getInstance().getDocCache();
        Map<String, List<Pic>> map = cache.getPics();
        if (map == null) {
            // Without cached document data the full list comes straight from the picture model.
            datas = new PicModel(context).getPicList(0, -1);
        } else {
            datas = new ArrayList<Pic>();
            Iterator<String> iterator = map.keySet().iterator();
            List<Pic> picList;
            // Concatenates every non-empty folder list in the map's key order, so the result's
            // order follows the map's iteration order.
            while (iterator.hasNext()) {
                picList = map.get(iterator.next());
                if (null != picList && picList.size() != 0) {
                    datas.addAll(picList);
                }
            }
        }
        return datas;
    }

    private static List<Pic> getPicsByFolderId(Context context, long folderId) {
        return new PicModel(context).getFloderPicList(folderId, 0, -1);
    }

    public static List<Pic> getScreenShots(Context context) {
        return new PicModel(context).getScreenCapsList(0, -1);
    }

    /**
     * Lists the directory and keeps only entries whose path Utils.isImage accepts; it returns null
     * when the listing is null or empty, and an empty list when the directory holds no images.
     */
    public static List<Pic> getPicFromFileSystem(Context context, String path) {
        List<Pic> picList = null;
        TFile dir = TFileFactory.newFile(context, path);
        TFile[] files = dir.listFiles();
        if (files != null && files.length != 0) {
            picList = new ArrayList<Pic>();
            for (TFile f : files) {
                if (Utils.isImage(f.getPath())) {
                    picList.add(new Pic(context, f));
                }
            }
        }
        return picList;
    }
}
