/*
 * Shows a dialog listing quick-access locations and recently visited directories, and reports the
 * path the user picks. show() builds the list on a background AsyncTask behind a progress spinner:
 * it starts with the built-in entries from sysDefaultFile, adds the stored history paths, then
 * drops missing local paths and duplicates in filterData. When the task finishes, showListView
 * inflates the list, wraps it in an AlertDialog and hands a tapped entry's path to the
 * OnPopClickListener. A listener must be set with setPopOnClickListener before the user taps an
 * entry, because the item click handler calls it without a null check.
 */
package com.galrevik.filemanager.ui.directory;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dropbox.client2.DropboxAPI;
import com.galrevik.filemanager.R;
import com.galrevik.filemanager.common.SpConfig;
import com.galrevik.filemanager.common.TimeCostAnalyzer;
import com.galrevik.filemanager.datacenter.DirectoryHistoryManager;
import com.galrevik.filemanager.netstorage.dropbox.DropboxManager;
import com.galrevik.filemanager.netstorage.gdrive.GDriveManager;
import com.galrevik.filemanager.ui.TDaisyProgressBar;
import com.galrevik.filemanager.utils.FileUtils;
import com.galrevik.filemanager.utils.TStorageOptions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class TCommonDirPopupFragment {
    private HistoryAdpater mAdapter;
    private Context mContext;
    private View contentView;
    private OnPopClickListener mOnClickListener;
    private AlertDialog dialog;
    /**
     * When true, sysDefaultFile leaves out the Dropbox, Google Drive, SMB and FTP entries, so the
     * dialog offers only local and root paths.
     */
    private boolean mFilterNetPath = false;

    /**
     * Same as show(context, false), so network locations are included.
     */
    public void show(Context context) {
        show(context,false);
    }

    public void show(final Context context, boolean filterNetPath) {
        mContext = context;
        mFilterNetPath = filterNetPath;
        // The list is built off the UI thread because sysDefaultFile may reach the network, for
        // example through the Dropbox session update and account lookup in dropboxItem.
        new AsyncTask<Void, Void, List<FavoriteFileInfo>>() {
            private TDaisyProgressBar daisyProgressBar;

            @Override
            protected List<FavoriteFileInfo> doInBackground(Void... params) {

                if (mContext != null) {
                    List<FavoriteFileInfo> fileList = new ArrayList<FavoriteFileInfo>();
                    // Built-in entries go in before history entries, and filterData keeps the
                    // first entry for each path. If a history path matches a built-in one, the
                    // history copy is dropped and the entry keeps its label and icon.
                    sysDefaultFile(fileList);
                    List<String> otherPathList = DirectoryHistoryManager.getIntance().getPathList(mContext);
                    for (String path : otherPathList) {
                        // History entries use the path as their label and drawableId 0, so getView
                        // shows them with the generic folder icon.
                        fileList.add(new FavoriteFileInfo(path, path, 0));
                    }
                    fileList = filterData(fileList);
                    return fileList;
                } else {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<FavoriteFileInfo> result) {
                if (mContext != null) {
                    daisyProgressBar.dismiss();
                    daisyProgressBar = null;
                    showListView(result);
                    super.onPostExecute(result);
                }
            }

            @Override
            protected void onPreExecute() {
                daisyProgressBar = new TDaisyProgressBar(context);
                daisyProgressBar.show();
                super.onPreExecute();
            }
        }.execute();

    }

    /**
     * Removes entries in place through the iterator and returns the same list. Order is kept, and
     * only the first entry for each canonical path survives.
     */
    private List<FavoriteFileInfo> filterData(List<FavoriteFileInfo> fileList) {
        Set<String> pathHash = new HashSet<String>();
        for (Iterator<FavoriteFileInfo> iter = fileList.iterator(); iter.hasNext();) {
            String path = iter.next().path;
            File f = new File(path);
            //文件不存在的直接过滤掉
            if (FileUtils.isLocalPath(path) && !f.exists()) {
                iter.remove();
                continue;
            }

            // If canonicalisation throws, the raw path is used as the key. Duplicates are then
            // caught only when the strings match exactly.
            String canonicalPath = path;
            try {
                canonicalPath = f.getCanonicalPath();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Comparing canonical forms catches paths that differ only in spelling. For example,
            // "/sdcard/Download/" and "/sdcard/Download" resolve alike, so the later of the two is
            // removed.
            if (pathHash.contains(canonicalPath)) {//有相同路径的去掉
                iter.remove();
            } else {
                pathHash.add(canonicalPath);
            }
        }
        return fileList;
    }

    /**
     * 显示listview
     * 
     * @param list
     */
    public void showListView(List<FavoriteFileInfo> list) {
        // Runs on the UI thread from onPostExecute. It also reassigns contentView, mAdapter and
        // dialog, so each call replaces the ones from the call before.
        contentView = LayoutInflater.from(mContext).inflate(R.layout.popup_history_fragment, null);
        ListView listview = (ListView) contentView.findViewById(R.id.listview_history);
        mAdapter = new HistoryAdpater(mContext);
        mAdapter.setList(list);
        listview.setAdapter(mAdapter);
        listview.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FavoriteFileInfo info = (FavoriteFileInfo) mAdapter.getItem(position);
                // mOnClickListener must already be set; the chosen path is delivered before the
                // dialog closes.
                mOnClickListener.onClick(info.path);
                dialog.dismiss();
            }
        });

        contentView.findViewById(R.id.btn_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing history leaves only the default entries. They are rebuilt off the UI
                // thread, as in show(), and set on the adapter just before the dialog closes.
                DirectoryHistoryManager.getIntance().clear(mContext);
                new AsyncTask<Void, Void, List<FavoriteFileInfo>>() {
                    @Override
                    protected List<FavoriteFileInfo> doInBackground(Void... params) {
                        List<FavoriteFileInfo> fileList = new ArrayList<FavoriteFileInfo>();
                        sysDefaultFile(fileList);
                        return fileList;
                    }

                    @Override
                    protected void onPostExecute(List<FavoriteFileInfo> fileList) {
                        // setList swaps the adapter's list reference without copying it, so
                        // notifyDataSetChanged is needed for the ListView to redraw.
                        mAdapter.setList(fileList);
                        mAdapter.notifyDataSetChanged();
                        dialog.dismiss();
                    }
                }.execute();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(contentView);
        // The dialog is assigned here, after both click handlers are attached. They only read it
        // once the user taps, by which time it exists.
        dialog = builder.create();
        dialog.show();
        // A tap outside the dialog closes it without calling the listener.
        dialog.setCanceledOnTouchOutside(true);

    }

    /**
     * Appends entries in a fixed display order: device root, each external storage, the Download
     * folder, the network locations unless they are filtered out, and the system folders when root
     * access is on.
     */
    private void sysDefaultFile(List<FavoriteFileInfo> info) {
        String sdcardPath = FileUtils.getSdCardDir();
        info.add(new FavoriteFileInfo("/", "device", R.drawable.ic_action_phone));

		/* Get external storage paths */
        List<TStorageOptions.TStorageData> storageDataList = TStorageOptions.getExternalDirs();
        if (storageDataList != null) {
            for (TStorageOptions.TStorageData storage : storageDataList) {
                // Adds used and total space to each storage label. For example, 1.2 GB used of 16
                // GB gives a label such as "SD card(1.2 GB/16 GB)".
                String space = "(" + Formatter.formatFileSize(mContext, storage.usedSpace) + "/"
                        + Formatter.formatFileSize(mContext, storage.totalSpace) + ")";
                info.add(new FavoriteFileInfo(storage.path, storage.label + space, R.drawable.ic_action_sd_storage));
            }
        }

        info.add(new FavoriteFileInfo(sdcardPath + "/Download", "sdcard/Download", R.drawable.ic_action_download));

        // Dropbox is always listed when network paths are allowed. Google Drive appears only when
        // gdriveItem finds a signed-in account.
        if(!mFilterNetPath) {
            info.add(dropboxItem());
            FavoriteFileInfo gdriveInfo = gdriveItem();
            if (gdriveInfo != null) {
                info.add(gdriveInfo);
            }
            List<FavoriteFileInfo> smbFileInfo = TNetworkFileInfo.smbFileInfo(mContext);
            if (smbFileInfo!=null && !smbFileInfo.isEmpty()) {
                info.addAll(smbFileInfo);
                // addAll has already copied the references into info, so clearing the source list
                // does not remove them from the dialog.
                smbFileInfo.clear();
            }
            List<FavoriteFileInfo> ftpFileInfo = TNetworkFileInfo.ftpFileInfo(mContext);
            if (ftpFileInfo!=null && !ftpFileInfo.isEmpty()) {
                info.addAll(ftpFileInfo);
                ftpFileInfo.clear();
            }
        }

        // These system folders are offered only when the root setting is enabled, because they are
        // not browsable without it.
        if (SpConfig.isRootOpened(mContext)) {
            /** root path **/
            info.add(new FavoriteFileInfo("/system/etc", "/system/etc", R.drawable.ic_folder));
            info.add(new FavoriteFileInfo("/system/app", "/system/app", R.drawable.ic_folder));
            info.add(new FavoriteFileInfo("/data/data", "/data/data", R.drawable.ic_folder));
        }
    }

    private FavoriteFileInfo dropboxItem() {
        // Times the session update and the account lookup as two separate marks.
        TimeCostAnalyzer tca = new TimeCostAnalyzer("update session");
        tca.start();

        DropboxManager.getInstance().updateSessionState(mContext);

        tca.complete("update finish");

        String strDropboxItemName = "Dropbox";
        DropboxAPI.Account account = DropboxManager.getInstance().getAccount(mContext);
        tca.complete("get account finish");
        // With no account the entry is still returned, labelled just "Dropbox", so the user can
        // start from it.
        if(account != null) {
            strDropboxItemName += " (" + account.displayName + ")";
        }
        return new FavoriteFileInfo("dropbox:///", strDropboxItemName, R.drawable.dropbox_logo_glyph_blue);
    }

    /**
     * Returns null when no Google account is selected, and the caller then skips the entry.
     */
    private FavoriteFileInfo gdriveItem(){
        String strGDriveItemName = "Google Drive";
        String strAccountName = GDriveManager.getInstance().getCurrentAccountName();
        FavoriteFileInfo info = null;
        if (strAccountName != null) {
            strGDriveItemName += " (" + strAccountName + ")";
            info = new FavoriteFileInfo("gdrive:///", strGDriveItemName, R.drawable.gdrive_logo);
        }
        return info;
    }

    public void setPopOnClickListener(OnPopClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    public interface OnPopClickListener {
        public void onClick(String path);
    }

    /**
     * Keeps the list it was given by reference. Changes made to that list after it is attached
     * show up only after notifyDataSetChanged.
     */
    private class HistoryAdpater extends BaseAdapter {

        private List<FavoriteFileInfo> mFileList = new ArrayList<FavoriteFileInfo>();
        private Context mContext;

        public HistoryAdpater(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return mFileList.size();
        }

        public void setList(List<FavoriteFileInfo> list) {
            this.mFileList = list;
        }

        @Override
        public Object getItem(int position) {
            return mFileList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row has id 0. The click handler looks entries up by position instead, so it
            // does not depend on this value.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows reuse the views found earlier through the ViewHolder tag, so
            // findViewById runs only when a row is first inflated.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.listview_history_item, null);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.img = (ImageView) convertView.findViewById(R.id.icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            FavoriteFileInfo info = mFileList.get(position);

            holder.title.setText(info.name);
            // A drawableId of 0 or less, as history entries have, falls back to the generic folder
            // icon.
            if (info.drawableId > 0) {
                holder.img.setImageResource(info.drawableId);
            } else {
                holder.img.setImageResource(R.drawable.ic_folder);
            }
            return convertView;
        }

        class ViewHolder {
            public TextView title;
            public ImageView img;
        }

    }
}
