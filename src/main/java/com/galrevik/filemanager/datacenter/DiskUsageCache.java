/*
 * Keeps a serialized snapshot of disk usage in the app's files directory so the chart can be shown
 * without a new scan. refreshCache asks DiskUsageAnalyzer2 for per-type sizes and free space and
 * turns them into colored pie slices. It adds a free/total text and writes both as one object.
 * getCache reads that object back, and isCacheExists only checks that the file is present.
 */
package com.galrevik.filemanager.datacenter;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.Formatter;
import android.util.SparseArray;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.common.CommonStaticMethods;
import com.galrevik.filemanager.ui.PieChartView;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DiskUsageCache {
    private static DiskUsageCache mInstance = null;
    /**
     * Stored and restored as a whole; mDiskUsageTotal puts free space first and total second, e.g.
     * "2.0 GB/16 GB".
     */
    public static class CacheData implements Serializable {
        private static final long serialVersionUID = -4762516097861872080L;

		public List<PieChartView.ItemData> mChartItemsData = null;
        public String mDiskUsageTotal = null;
    }

    private static final String CACHE_FILE_NAME = "diskusage_cache";

    /**
     * Lazy singleton; synchronized so two first calls cannot create two instances.
     */
    public static synchronized DiskUsageCache getInstance() {
        if (mInstance == null) {
            mInstance = new DiskUsageCache();
        }
        return mInstance;
    }

    public boolean isCacheExists(Context context) {
        String strCachePath = getCachePath(context);
        File cacheFile = new File(strCachePath);
        return cacheFile.exists();
    }

    public void refreshCache(Context context) {
        CacheData data = new CacheData();
        data.mChartItemsData = getChartItemData(context);
		data.mDiskUsageTotal = Formatter.formatFileSize(context,
				(long) DiskUsageAnalyzer2.getFreeSpace()) + "/"
				+ Formatter.formatFileSize(context, DiskUsageAnalyzer2.getTotalSpace());
		try {
			CommonStaticMethods.storeObject(data, getCachePath(context));
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

    /**
     * We shuold push it into background thread before we call the maethod in ui thread.
     */
    public CacheData getCache(Context context) {
        // Any failure, including a missing file or an object of another class, is caught and
        // yields null.
        CacheData cacheData = null;
        try {
            cacheData = (CacheData)CommonStaticMethods.restoreObject(getCachePath(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cacheData;
    }

    private String getCachePath(Context context) {
        return context.getFilesDir().getPath() + File.separator + CACHE_FILE_NAME;
    }

	private List<PieChartView.ItemData> getChartItemData(Context context) {
		Resources res = context.getResources();
		List<PieChartView.ItemData> ret = new ArrayList<PieChartView.ItemData>();
		SparseArray<Double> DiskUsageData = DiskUsageAnalyzer2.getDiskUsage(context);
		// Free space goes in under key -1 as its own slice. SparseArray iterates keys in ascending
		// order, and that order sets the order of the slices.
		DiskUsageData.put(-1, DiskUsageAnalyzer2.getFreeSpace());
		for (int i = 0; i < DiskUsageData.size(); i++) {
			int key = DiskUsageData.keyAt(i);
			double lSize = DiskUsageData.valueAt(i);
			int nColor = 0;
			switch (key) {
			case DiskUsageAnalyzer2.TYPE_OTHER:
				nColor = res.getColor(R.color.home_pie_other);
				break;
			case DiskUsageAnalyzer2.TYPE_DOC:
				nColor = res.getColor(R.color.home_pie_doc);
				break;
			case DiskUsageAnalyzer2.TYPE_MUSIC:
				nColor = res.getColor(R.color.home_pie_music);
				break;
			case DiskUsageAnalyzer2.TYPE_VIDEO:
				nColor = res.getColor(R.color.home_pie_video);
				break;
			case DiskUsageAnalyzer2.TYPE_PIC:
				nColor = res.getColor(R.color.home_pie_pic);
				break;
			case -1:
				nColor = res.getColor(R.color.home_pie_free);
				break;
			// A key with no case keeps color 0 but still gets a slice of its size.
			default:
				break;
			}
			ret.add(new PieChartView.ItemData(lSize, nColor));
		}
		return ret;
	}
}
