/*
 * Builds a list of favourite locations in three groups, each under a header: local device paths,
 * cloud accounts, and saved SMB/FTP hosts, with a final row for adding a host. asyncLoadData
 * gathers the rows on a background task and swaps them into the adapter when it finishes. Each row
 * hands its path to the listener given to setOnEnterDirectoryListener. Adding or deleting a host
 * goes through dialogs that write through SmbManager or FtpManager and then reload the list.
 * onResume and onParentActivityResult reload after a new Dropbox or Google Drive login, and
 * onResume also opens any profile edit queued by setChangeAuthLogin.
 */
package com.galrevik.filemanager.ui.directory;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dropbox.client2.DropboxAPI;
import com.galrevik.filemanager.R;
import com.galrevik.filemanager.adapter.ListViewCustomAdapter;
import com.galrevik.filemanager.adapter.ListViewOnItemClickListener;
import com.galrevik.filemanager.common.CommonStaticMethods;
import com.galrevik.filemanager.common.SpConfig;
import com.galrevik.filemanager.core.TGlobalPath;
import com.galrevik.filemanager.entities.listviewitem.ListViewCustomItem;
import com.galrevik.filemanager.netstorage.AddHostFragment;
import com.galrevik.filemanager.netstorage.AuthStorage;
import com.galrevik.filemanager.netstorage.dropbox.DropboxManager;
import com.galrevik.filemanager.netstorage.ftp.FtpManager;
import com.galrevik.filemanager.netstorage.gdrive.GDriveManager;
import com.galrevik.filemanager.netstorage.smb.SmbManager;
import com.galrevik.filemanager.ui.DialogBox;
import com.galrevik.filemanager.ui.TBaseFragment;
import com.galrevik.filemanager.utils.FileUtils;
import com.galrevik.filemanager.utils.TStorageOptions;

import java.util.ArrayList;
import java.util.List;

public class TCommonFragment extends TBaseFragment {
    private Context mContext;

    private View mContentView;
    private ListViewCustomAdapter mAdapter;
    private LayoutInflater mInflater;

    private OnItemClickListener mOnItemListener;

    /**
     * Set to true by dropboxItem and gdriveItem when a load finds a signed-in account. A later
     * login then triggers a reload only if the list does not show one yet.
     */
    private boolean mDropboxLogged = false;
    private boolean mGDriveLogged = false;

    /**
     * A queued profile edit: a type of -1 or a null name means nothing is pending. changeAuthLogin
     * reads and clears it.
     */
    private int mChangeAuthType = -1;
    private String mChangeName = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_common_directory, container, false);
        mContext = getActivity().getBaseContext();

        // Kept because header and row items inflate their views later, when the adapter asks for
        // them.
        mInflater = inflater;

        init();
        return mContentView;
    }

    private void init() {
        getActionBar().setTitle(R.string.directory_favorite);

        mAdapter = new ListViewCustomAdapter();
        ListView listview = (ListView)mContentView.findViewById(R.id.listview);
        listview.setOnItemClickListener(new ListViewOnItemClickListener());
        // Long presses go to the item itself and return true, so the event is consumed and no
        // click follows.
        listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ListViewCustomItem item = (ListViewCustomItem)parent.getItemAtPosition(position);
                item.onLongClick(view);
                return true;
            }
        });
        listview.setAdapter(mAdapter);
    }

    private ActionBar getActionBar() {
        return ((ActionBarActivity)getActivity()).getSupportActionBar();
    }

    @Override
    protected boolean isDataEmpty() {
        return mAdapter.isEmpty();
    }

    @Override
    protected void asyncLoadData(boolean isUseCache) {
        // The background step checks the Dropbox session and the Drive API before building rows,
        // because dropboxItem and gdriveItem read the account state these calls set up.
        TAsyncTask<Void, Void, List<ListViewCustomItem>> asyncTask = new TAsyncTask<Void, Void, List<ListViewCustomItem>>() {
            @Override
            protected List<ListViewCustomItem> doInBackground(Void ... params) {
                List<ListViewCustomItem> itemList = null;

                // When cancelled, this returns null without touching the managers or building
                // rows.
                if (isCancelled()) {
                } else {
                    DropboxManager.getInstance().checkSession(getActivity(), false);
                    GDriveManager.getInstance().checkApi(getActivity(), false, false, 0);
                    itemList = loadCommonData();
                }

                return itemList;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(List<ListViewCustomItem> result) {
                super.onPostExecute(result);
                // A null result still clears the adapter, so the list is left empty instead of
                // showing old rows.
                if (canHandleEvent()) {
                    mAdapter.clear();
                    if (result != null) {
                        mAdapter.addDataAll(result);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
        };
        asyncTask.execute();
    }

    /**
     * Rows come in a fixed order: device, cloud, network. The device and cloud headers are added
     * only when their groups have rows. The network header and the add row are always present. For
     * example, two saved SMB hosts and no FTP give a header, two host rows and the add row.
     */
    private List<ListViewCustomItem> loadCommonData() {
        List<ListViewCustomItem> itemList = new ArrayList<>();
        List<ListViewCustomItem> items;

        // device
        items = getSysDefaultFile();
        if (items != null && !items.isEmpty()) {
            itemList.add(new MyItemHeader(mInflater, R.string.dir_favorite_title_loc));
            itemList.addAll(items);
        }

        // cloud
        items = getCloudFile();
        if (items != null && !items.isEmpty()) {
            itemList.add(new MyItemHeader(mInflater, R.string.dir_favorite_title_cloud));
            itemList.addAll(items);
        }

        // network
        items = getNetwrokFile();
        itemList.add(new MyItemHeader(mInflater, R.string.dir_favorite_title_network));
        if (items != null && !items.isEmpty()) {
            itemList.addAll(items);
        }
        itemList.add(networkAddItem());

        return itemList;
    }

    public void setOnEnterDirectoryListener(OnItemClickListener listener) {
        mOnItemListener = listener;
    }

    /**
     * Passes a path straight to the listener and does nothing when no listener has been set.
     */
    public void launchPath(String strPath) {
        if (mOnItemListener != null) {
            mOnItemListener.onClick(strPath);
        }
    }

    /**
     * Always starts with "/", so this list is never empty. Each external storage gets a label with
     * its used and total size, and the Download folder under the sdcard directory follows. Three
     * system folders are added only when root access is turned on in SpConfig.
     */
    private List<ListViewCustomItem> getSysDefaultFile() {
        List<FavoriteFileInfo> info = new ArrayList<>();

        String sdcardPath = FileUtils.getSdCardDir();
        info.add(new FavoriteFileInfo("/", "device", R.drawable.ic_action_phone));
        List<TStorageOptions.TStorageData> storageDataList = TStorageOptions.getExternalDirs();
        if (storageDataList != null) {
            for (TStorageOptions.TStorageData storage: storageDataList) {
                // For example, a storage labelled "SD" with some space used shows as "SD
                // (used/total)", with both sizes formatted for the locale by Formatter.
                String space = " (" + Formatter.formatFileSize(mContext, storage.usedSpace) + "/" + Formatter.formatFileSize(mContext, storage.totalSpace) + ")";
                info.add(new FavoriteFileInfo(storage.path, storage.label + space, R.drawable.ic_action_sd_storage));
            }
        }
        info.add(new FavoriteFileInfo(sdcardPath + "/Download", "sdcard/Download", R.drawable.ic_action_download));

        if (SpConfig.isRootOpened(mContext)) {
            info.add(new FavoriteFileInfo("/system/etc", "/system/etc", R.drawable.ic_folder));
            info.add(new FavoriteFileInfo("/system/app", "/system/app", R.drawable.ic_folder));
            info.add(new FavoriteFileInfo("/data/data", "/data/data", R.drawable.ic_folder));
        }

        List<ListViewCustomItem> itemList;
        if (info != null && !info.isEmpty()) {
            itemList = new ArrayList<>();
            for (FavoriteFileInfo data: info) {
                // Each row keeps the listener as it is at load time, so a listener set later
                // reaches only rows built by a later load.
                itemList.add(new MyListViewItem(data, mOnItemListener));
            }
        } else {
            itemList = null;
        }
        return itemList;
    }

    /**
     * Always returns exactly two rows, Dropbox first and then Google Drive. Building them also
     * updates the two logged-in flags.
     */
    private List<ListViewCustomItem> getCloudFile() {
        List<FavoriteFileInfo> info = new ArrayList<>();
        info.add(dropboxItem());
        info.add(gdriveItem());

        List<ListViewCustomItem> itemList = new ArrayList<>();
        for (FavoriteFileInfo data: info) {
            itemList.add(new MyListViewItem(data, mOnItemListener));
        }
        return itemList;
    }

    /**
     * SMB hosts are listed before FTP hosts. They become MyNetworkItem rows, so a long press
     * offers to delete them. Returns null when neither protocol has a saved host, and
     * loadCommonData then adds no host rows.
     */
    private List<ListViewCustomItem> getNetwrokFile() {
        List<FavoriteFileInfo> infos = new ArrayList<>();
        List<FavoriteFileInfo> items;

        items = TNetworkFileInfo.smbFileInfo(mContext);
        if (items != null && !items.isEmpty()) {
            infos.addAll(items);
        }
        items = TNetworkFileInfo.ftpFileInfo(mContext);
        if (items != null && !items.isEmpty()) {
            infos.addAll(items);
        }

        List<ListViewCustomItem> itemList;
        if (infos != null && !infos.isEmpty()) {
            itemList = new ArrayList<>();
            for (FavoriteFileInfo data: infos) {
                itemList.add(new MyNetworkItem(data, mOnItemListener));
            }
        } else {
            itemList = null;
        }
        return itemList;
    }

    private FavoriteFileInfo dropboxItem() {
        String strDropboxItemName = "Dropbox";
        // With an account, the title becomes "Dropbox (display name)" and the flag records the
        // login. Without one, the plain title stays and the flag is left as it is.
        DropboxAPI.Account account = DropboxManager.getInstance().getAccount(mContext);
        if (account != null) {
            strDropboxItemName = new StringBuilder(strDropboxItemName)
                    .append(" (")
                    .append(account.displayName)
                    .append(")").toString();
            mDropboxLogged = true;
        }
        return new FavoriteFileInfo("dropbox:///", strDropboxItemName, R.drawable.dropbox_logo_glyph_blue);
    }

    private FavoriteFileInfo gdriveItem() {
        String strItemName = "Google Drive";
        // A non-null account name marks Drive as signed in and is appended to the title in
        // parentheses.
        String strAccountName = GDriveManager.getInstance().getCurrentAccountName();
        if (strAccountName != null) {
            strItemName = new StringBuilder(strItemName)
                    .append(" (")
                    .append(strAccountName)
                    .append(")").toString();
            mGDriveLogged = true;
        }
        return new FavoriteFileInfo("gdrive:///", strItemName, R.drawable.gdrive_logo);
    }

    private ListViewCustomItem networkAddItem() {
        // The empty path is never used, because this row's own listener ignores it and opens a
        // chooser instead.
        FavoriteFileInfo info = new FavoriteFileInfo("", getString(R.string.add_network), R.drawable.ic_action_new);
        return new MyListViewItem(info, new OnItemClickListener() {
            @Override
            public void onClick(String path) {
                String[] items = getResources().getStringArray(R.array.add_network);
                new AlertDialog.Builder(getActivity()).setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 of R.array.add_network starts an SMB profile and index 1 an FTP
                        // profile. Any other index does nothing.
                        switch (which) {
                            case 0: // smb
                                addNetworkConnect("smb://");
                                break;

                            case 1: // ftp
                                addNetworkConnect("ftp://");
                                break;
                        }
                    }
                }).create().show();
            }

            @Override
            public void onLongClick(String path) {

            }
        });
    }

    /**
     * Only queues the edit. The dialog opens the next time changeAuthLogin runs, which is from
     * onResume.
     */
    public void setChangeAuthLogin(int nType, String strName) {
        mChangeAuthType = nType;
        mChangeName = strName;
    }

    /**
     * Does nothing unless both parts of the queued edit are set. It opens the host dialog filled
     * in with the stored profile. The queue is cleared only when a profile is found, so a name
     * with no stored data stays queued and is looked up again on every resume.
     */
    private void changeAuthLogin() {
        if (-1 == mChangeAuthType || mChangeName == null) {
            return;
        }

        AuthStorage.BaseAuthData authData = AuthStorage.getInstance(mContext).getAuthData(mChangeAuthType, mChangeName);
        if (authData != null) {
            AddHostFragment.HostData hostData = new AddHostFragment.HostData();
            hostData.mAnonymous = authData.mAnonymous;
            hostData.mType = mChangeAuthType;
            hostData.mUrl = authData.mName;
            hostData.mUserName = authData.mUserName;
            hostData.mPassword = authData.mPassword;
            AddHostFragment addHostDialog = new AddHostFragment(mContext.getString(R.string.add_host_dialog_modify_profile), hostData, true);
            addHostDialog.setOnResultListener(new AddHostFragment.OnResultListener() {
                @Override
                public void onResult(AddHostFragment.HostData data) {
                    TGlobalPath path = new TGlobalPath(data.mUrl);
                    TGlobalPath.ProtocolData pd = path.getProtocolData();
                    if (pd != null) {
                        // Protocol id 2 saves through SmbManager and 3 through FtpManager. Any
                        // other id saves nothing. The URL with its trailing slash removed becomes
                        // the profile name. No reload follows here, so the list keeps its old rows
                        // until the next load.
                        if (2 == pd.mId) {
                            SmbManager.getInstance(mContext).setHost(mContext, CommonStaticMethods.removePathSlash(data.mUrl), data.mUrl, data.mUserName, data.mPassword, data.mAnonymous);
                        } else if (3 == pd.mId) {
                            FtpManager.getInstance(mContext).setHost(mContext, CommonStaticMethods.removePathSlash(data.mUrl), data.mUrl, data.mUserName, data.mPassword, data.mAnonymous);
                        }
                    }
                }
            });
            addHostDialog.show(getFragmentManager(), null);
            // Cleared after the dialog is shown, so the same edit does not open again on the next
            // resume.
            mChangeAuthType = -1;
            mChangeName = null;
        }
    }

    private void addNetworkConnect(final String strUrl) {
        if (strUrl != null) {
            AddHostFragment.HostData hostData = new AddHostFragment.HostData();
            hostData.mUrl = strUrl;
            AddHostFragment addHostDialog = new AddHostFragment(getString(R.string.add_host_dialog_add_new_profile_title), hostData);
            addHostDialog.setOnResultListener(new AddHostFragment.OnResultListener() {
                @Override
                public void onResult(AddHostFragment.HostData data) {
                    TGlobalPath path = new TGlobalPath(data.mUrl);
                    TGlobalPath.ProtocolData pd = path.getProtocolData();
                    if (pd != null) {
                        if (2 == pd.mId) {
                            SmbManager.getInstance(mContext).setHost(mContext, CommonStaticMethods.removePathSlash(data.mUrl), data.mUrl, data.mUserName, data.mPassword, data.mAnonymous);
                            asyncLoadData(false);
                        } else if (3 == pd.mId) {
                            FtpManager.getInstance(mContext).setHost(mContext, CommonStaticMethods.removePathSlash(data.mUrl), data.mUrl, data.mUserName, data.mPassword, data.mAnonymous);
                            asyncLoadData(false);
                        }
                    }
                }
            });
            addHostDialog.show(getFragmentManager(), null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // updateSessionState is called on every resume. A reload follows only when it reports true
        // and the last load did not show a Dropbox account.
        if (DropboxManager.getInstance().updateSessionState(mContext) && !mDropboxLogged) {
            asyncLoadData(false);
        }
        changeAuthLogin();
    }

    /**
     * Called by the host activity with its result; only the Drive account chooser request is
     * handled.
     */
    public void onParentActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case DirectFragmentActivity.ACTIVITY_REQUEST_CHOOST_GDRIVE_ACCOUNT:
                if (Activity.RESULT_OK == resultCode && data != null && data.getExtras() != null) {
                    String strAccountName = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
                    // Thanks to the order of the && checks, updateSessionState is called only with
                    // a non-empty account name. The list reloads only if Drive was not already
                    // shown as signed in.
                    if (strAccountName != null && !strAccountName.isEmpty() && GDriveManager.getInstance().updateSessionState(mContext, strAccountName) && !mGDriveLogged) {
                        asyncLoadData(false);
                    }
                }
                break;
        }
    }

    /**
     * A section title row. It is static and keeps its own inflater, since it needs nothing else
     * from the fragment.
     */
    private static class MyItemHeader extends ListViewCustomItem {
        private int mTitleResId;
        private LayoutInflater mInflater;

        private static class ViewHolder {
            public TextView title;
        }

        public MyItemHeader(LayoutInflater inflater, int titleResId) {
            mTitleResId = titleResId;
            mInflater = inflater;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Header and host rows use different ViewHolder classes. Checking the tag type stops a
            // recycled view of the other layout from being reused.
            if (convertView != null && convertView.getTag() instanceof ViewHolder) {
                holder = (ViewHolder)convertView.getTag();
            } else {
                convertView = mInflater.inflate(R.layout.layout_dir_favorite_item_header, parent, false);
                holder = new ViewHolder();
                holder.title = (TextView)convertView.findViewById(R.id.text);
                convertView.setTag(holder);
            }
            holder.title.setText(mTitleResId);
            return convertView;
        }
    }

    /**
     * Shows an icon and a title for one favourite. A click sends its path to the listener captured
     * when the row was built.
     */
    private class MyListViewItem extends ListViewCustomItem {
        protected FavoriteFileInfo mFileInfo;
        private OnItemClickListener mListener;

        private class ViewHolder {
            public ImageView icon;
            public TextView title;
        }

        public MyListViewItem(FavoriteFileInfo fileInfo, OnItemClickListener listener) {
            mFileInfo = fileInfo;
            mListener = listener;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView != null && convertView.getTag() instanceof ViewHolder) {
                holder = (ViewHolder)convertView.getTag();
            } else {
                convertView = TCommonFragment.this.mInflater.inflate(R.layout.dir_common_item, parent, false);
                holder = new ViewHolder();
                holder.icon = (ImageView)convertView.findViewById(R.id.icon);
                holder.title = (TextView)convertView.findViewById(R.id.title);
                convertView.setTag(holder);
            }
            // The drawable is set as the icon's background, not as its image source.
            holder.icon.setBackgroundResource(mFileInfo.drawableId);
            holder.title.setText(mFileInfo.name);
            return convertView;
        }

        @Override
        public void onClick(View view) {
            mListener.onClick(mFileInfo.path);
        }
    }

    /**
     * Adds a long-press action to a host row: the user confirms, and the host is then deleted.
     */
    private class MyNetworkItem extends MyListViewItem {
        public MyNetworkItem(FavoriteFileInfo fileInfo, OnItemClickListener listener) {
            super(fileInfo, listener);
        }

        @Override
        public void onLongClick(View view) {
            DialogBox.createMessageDialog(getActivity(), R.string.dialog_title_delete_network, R.string.dialog_msg_delete_network, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Deletion is keyed by the row's display name and its mType. The list reloads
                    // after confirmation, whatever the type.
                    switch (mFileInfo.mType) {
                        case SmbManager.TYPE:
                            SmbManager.getInstance(mContext).removeAuthData(mContext, mFileInfo.name);
                            break;

                        case FtpManager.TYPE:
                            FtpManager.getInstance(mContext).removeAuthData(mContext, mFileInfo.name);
                            break;
                    }
                    asyncLoadData(false);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
        }
    }

    /**
     * Gets the path of a clicked row. The add-network row implements this interface itself and
     * leaves onLongClick empty.
     */
    public interface OnItemClickListener {
        public void onClick(String path);
        public void onLongClick(String path);
    }
}
