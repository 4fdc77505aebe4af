/*
 * Lists the apps that have a launcher activity in a SimpleAdapter with an icon, a title and a
 * check image per row. flushData gathers each app's icon, label and system flag on a background
 * AsyncTask, sorts the apps by the sort settings saved in SpConfig and turns each into a map row;
 * the UI thread then swaps in both the AppInfo list and the rows. The two lists stay
 * index-aligned, which delete relies on, and check state lives only in the row maps. onPause and
 * onResume set a stop flag that makes a load discard its work, and onPreLoadData and
 * onFinishLoadData are empty hooks around each load.
 */
package com.galrevik.filemanager.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PkgSizeObserver;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.format.Formatter;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.app.AppInfo;
import com.galrevik.filemanager.common.SpConfig;
import com.galrevik.filemanager.common.TimeCostAnalyzer;
import com.galrevik.filemanager.common.Utils;
import com.galrevik.filemanager.utils.FileUtils;
import com.galrevik.filemanager.utils.SortMethod;
import com.galrevik.filemanager.utils.SortType;
import com.galrevik.filemanager.utils.StringUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PackageListViewDataRender {

    private static final String DATA_KEY_TOTAL_SIZE = "DATA_KEY_TOTAL_SIZE";
    private static final String DATA_KEY_DATA_SIZE = "DATA_KEY_DATA_SIZE";
    private static final String DATA_KEY_ICON = "data_key_icon";
    private static final String DATA_KEY_TITLE = "data_key_title";
    private static final String DATA_KEY_CHECKED = "data_key_checked";
    private static final String DATA_KEY_PACKAGENAME = "data_key_packagename";
    private static final String DATA_KEY_PRE_INSTALLED = "DATA_KEY_PRE_INSTALLED";

    private Context mContext;
    private SimpleAdapter mAdapter;
    /**
     * Row maps behind the SimpleAdapter; this list is cleared and refilled, never replaced,
     * because the adapter holds this reference.
     */
    private List<Map<String, Object>> mListViewData = new ArrayList<Map<String, Object>>();
    /**
     * The AppInfo for each row, in the same order as mListViewData; null until the first load
     * finishes.
     */
    private List<AppInfo> mDataList;
    /**
     * Set by onPause and cleared by onResume; checked before loading and again before results are
     * published.
     */
    private boolean isStop;

    public PackageListViewDataRender(Context context) {

        mContext = context;
        // Only the icon, title and checked keys are mapped to views; the other keys in each map
        // are not bound by this adapter.
        String[] strFrom = {
                DATA_KEY_ICON, DATA_KEY_TITLE, DATA_KEY_CHECKED
        };
        int nItemResId = R.layout.package_list_view_item;
        mAdapter = new SimpleAdapter(mContext, mListViewData,
                nItemResId, strFrom, new int[]{
                        R.id.package_list_view_item_icon,
                        R.id.package_list_view_item_title,
                        R.id.package_list_view_item_checkbox
                });

        // A Drawable on an ImageView is set as is, and a Boolean on an ImageView becomes the
        // checked or unchecked icon; returning false for anything else lets SimpleAdapter bind the
        // value itself, such as the title string into its TextView.
        mAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                if (view instanceof ImageView && data instanceof Drawable) {
                    ImageView iv = (ImageView) view;
                    iv.setImageDrawable((Drawable) data);
                } else if (view instanceof ImageView && data instanceof Boolean) {
                    boolean isChecked = ((Boolean) data).booleanValue();
                    int resId = isChecked ? R.drawable.icon_checked
                            : R.drawable.icon_unchecked;
                    ImageView iv = (ImageView) view;
                    iv.setImageDrawable(mContext.getResources().getDrawable(resId));
                } else {
                    return false;
                }
                return true;
            }
        });
    }

    public void delete(String packageName) {
        // Removes the first row whose package name matches and the AppInfo at the same index,
        // which relies on both lists sharing one order; it does not notify the adapter.
        final int nCount = mListViewData.size();
        Map<String, Object> item;
        for (int i = 0; i < nCount; i++) {
            item = mListViewData.get(i);
            String itemPackageName = (String) item.get(DATA_KEY_PACKAGENAME);
            if (itemPackageName.equals(packageName)) {
                mListViewData.remove(i);
                mDataList.remove(i);
                break;
            }
        }
    }

    public BaseAdapter getAdapter() {
        return mAdapter;
    }

    private List<AppInfo> getInstallPackages() {
        List<AppInfo> apps = new ArrayList<AppInfo>();

        AppInfo app;
        // ACTION_MAIN with CATEGORY_LAUNCHER finds launchable activities, so apps without a
        // launcher entry are left out, and a package with two launcher activities yields two
        // entries.
        final Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        PackageManager pm = mContext.getPackageManager();
        List<ResolveInfo> infoList = pm.queryIntentActivities(intent,
                0);
        for (ResolveInfo info : infoList) {
            app = new AppInfo();
            // An app whose FLAG_SYSTEM bit is set is marked as pre-installed.
            if ((info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                app.setPreInstalled(true);
            } else {
                app.setPreInstalled(false);
            }

            app.setPackageName(info.activityInfo.packageName);
            // The size lookup starts before the checks below, so it also runs for apps that are
            // then skipped.
            setPkgSizeInfo(pm, app);
            String pkgName = app.getPackageName();
            PackageInfo pi;
            try {
                pi = pm.getPackageInfo(pkgName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // Apps whose package info can't be found, whose icon load runs out of memory, or
                // whose label is empty are skipped.
                continue;
            }

            try {
                app.setAppIcon(pi.applicationInfo.loadIcon(pm));
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                continue;
            }

            String appName = pi.applicationInfo.loadLabel(pm).toString();
            if (!Utils.strEmpty(appName)) {
                app.setAppName(appName);
                apps.add(app);
            }
        }

        return apps;
    }

    public void flushData() {
        AsyncTask<Void, Void, List<Map<String, Object>>> task = new AsyncTask<Void, Void, List<Map<String, Object>>>() {
            // Loaded here and handed to mDataList on the UI thread, together with the rows.
            private List<AppInfo> mApps;

            @Override
            protected void onPreExecute() {
                onPreLoadData();
                super.onPreExecute();
            }

            @Override
            protected List<Map<String, Object>> doInBackground(Void... params) {
                // If the task is stopped before it runs, nothing is loaded.
                if (isStop) {
                    return null;
                }
                TimeCostAnalyzer tca = new TimeCostAnalyzer("app");
                tca.start();
                mApps = getInstallPackages();
                tca.complete("install pkgs");
                if (mApps != null) {
                    // The saved app sort type is an index into SortType.values(); for example, 0
                    // selects the first constant.
                    SortType sortType = SortType.values()[SpConfig
                            .getAppSortType(mContext)];
                    boolean isDesc = SpConfig.getAppSortOrder(mContext);
                    SortMethod sortMethod = new SortMethod(sortType, isDesc);
                    FileUtils.sortApps(mContext, mApps, sortMethod);
                    List<Map<String, Object>> ret = convertAppsToMap(mApps);
                    tca.complete("pkg info");
                    return ret;
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<Map<String, Object>> result) {
                // Results arriving after onPause are dropped, leaving rows and mDataList
                // unchanged. A null result, as when the task stopped at start but was resumed
                // before finishing, empties the rows and sets mDataList to null.
                if (!isStop) {
                    mDataList = mApps;
                    mListViewData.clear();
                    if (result != null) {
                        mListViewData.addAll(result);
                    }
                    mAdapter.notifyDataSetChanged();
                    onFinishLoadData();
                    super.onPostExecute(result);
                }

            }

        };

        task.execute();
    }

    public void sort(SortMethod sortMethod) {
        // Sorts mDataList in place and rebuilds every row map, so all checks reset to false;
        // before the first load it does nothing.
        if (mDataList != null) {
            FileUtils.sortApps(mContext, mDataList, sortMethod);
            mListViewData.clear();
            mListViewData.addAll(convertAppsToMap(mDataList));
            mAdapter.notifyDataSetChanged();
        }
    }

    private List<Map<String, Object>> convertAppsToMap(List<AppInfo> apps) {
        List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
        for (AppInfo app : apps) {
            Map<String, Object> item = new HashMap<String, Object>();
            item.put(DATA_KEY_ICON, app.getAppIcon());
            item.put(DATA_KEY_TITLE, app.getAppName());
            // Every row starts unchecked; each size entry is a localized label followed by the
            // formatted size, and the pre-installed entry holds a label or an empty string.
            item.put(DATA_KEY_CHECKED, false);
            item.put(DATA_KEY_PACKAGENAME, app.getPackageName());
            item.put(
                    DATA_KEY_TOTAL_SIZE,
                    new StringBuilder(StringUtils.getStr(mContext,
                            R.string.app_total_size)).append(Formatter
                            .formatFileSize(
                                    mContext, app.getTotalSize())).toString());

            item.put(
                    DATA_KEY_DATA_SIZE,
                    new StringBuilder(StringUtils.getStr(mContext,
                            R.string.app_data_size)).append(Formatter
                            .formatFileSize(
                                    mContext, app.getDataSize())).toString());

            item.put(
                    DATA_KEY_PRE_INSTALLED,
                    app.isPreInstalled() ? StringUtils.getStr(mContext,
                            R.string.app_pre_installed)
                            : "");

            mapList.add(item);
        }
        return mapList;
    }

    /**
     * Calls PackageManager's getPackageSizeInfo through reflection with a PkgSizeObserver for the
     * app; any exception from the lookup or the call is printed and loading continues.
     */
    private PkgSizeObserver setPkgSizeInfo(PackageManager pm, AppInfo app) {
        PkgSizeObserver observer = new PkgSizeObserver(app);
        String pkgName = app.getPackageName();
        if (pkgName != null) {
            try {
                Method getPackageSizeInfo = pm.getClass().getMethod(
                        "getPackageSizeInfo", String.class,
                        IPackageStatsObserver.class);
                getPackageSizeInfo.invoke(pm, pkgName, observer);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return observer;
    }

    public void disableAllSelect() {
        Map<String, Object> item;
        for (Iterator<Map<String, Object>> iter = mListViewData.iterator(); iter
                .hasNext();) {
            item = iter.next();
            // Clears every check without notifying the adapter, unlike setCheckChange.
            if ((Boolean) item.get(DATA_KEY_CHECKED)) {
                item.put(DATA_KEY_CHECKED, false);
            }
        }
    }

    public void setCheckChange(int index) {
        // index must be a valid row; get throws otherwise, so the null check only guards null
        // entries.
        Map<String, Object> item = mListViewData.get(index);
        if (item != null) {
            item.put(DATA_KEY_CHECKED, !(Boolean) item.get(DATA_KEY_CHECKED));
            mAdapter.notifyDataSetChanged();
        }
    }

    public List<String> getSelectedPackageList() {
        List<String> ret = new ArrayList<String>();

        // Collects the package names of checked rows in display order; if none are checked, the
        // list is empty.
        final int nCount = mListViewData.size();
        for (int i = 0; i < nCount; i++) {
            Map<String, Object> item = mListViewData.get(i);
            if ((Boolean) item.get(DATA_KEY_CHECKED)) {
                ret.add((String) item.get(DATA_KEY_PACKAGENAME));
            }
        }
        return ret;
    }

    public void onPause() {
        // Ends the loading state here, because a load that finishes after the stop never calls
        // onFinishLoadData.
        isStop = true;
        onFinishLoadData();
    }

    public void onResume() {
        isStop = false;
    }

    public void onPreLoadData() {
    }

    public void onFinishLoadData() {
    }

    public boolean isEmpty() {
        // Also true before the first load, when there are no rows.
        return mAdapter.isEmpty();
    }
}
