/*
 * Lets the user switch mounted file systems between read-only and read-write. The static show call
 * reads each mount and its stat flags off the UI thread, then opens the dialog with that list.
 * Each row's radio buttons edit the flags in that shared list in place. The positive button
 * compares the edited flags with a fresh stat and remounts only the mounts that differ. Remounting
 * needs root, and root startup is requested when the dialog is built if root is enabled and
 * available.
 */
package com.galrevik.filemanager.tools;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.adapter.ListViewCustomAdapter;
import com.galrevik.filemanager.common.SpConfig;
import com.galrevik.filemanager.core.TRemount;
import com.galrevik.filemanager.core.TRootChecker;
import com.galrevik.filemanager.core.TRootServerStartup;
import com.galrevik.filemanager.entities.listviewitem.ListViewCustomItem;
import com.galrevik.filemanager.nativeinterface.FileSystemMode;
import com.galrevik.filemanager.nativeinterface.FileSystemStatData;
import com.galrevik.filemanager.nativeinterface.NativeUtils;
import com.galrevik.filemanager.ui.TDaisyProgressBar;

import java.util.ArrayList;
import java.util.List;

public class TRemountDialog extends DialogFragment {
    
    private static final String TAG = "TRemountDialog";
    
    private Context mContext;
    private LayoutInflater mInflater;
    private ListViewCustomAdapter mAdapter;
    
    /**
     * Stat records for the listed mounts, set by setData before the dialog is shown. The rows
     * change their mFlags and asynRemount reads them back, so the user's choices live only in this
     * list.
     */
    private List<FileSystemStatData> mMountData;
    
    /**
     * Collects mounts in the background while a progress indicator is up, then shows the dialog.
     * If the native mount listing returns null, nothing is shown. A mount whose stat returns null
     * is left out, so an empty listing still opens a dialog with no rows.
     */
    public static void show(final Context context, final FragmentManager fragmentManager){
        new AsyncTask<Void, Void, List<FileSystemStatData>>() {
            private TDaisyProgressBar mProgressBar;
            @Override
            protected List<FileSystemStatData> doInBackground(Void... params) {
                List<String> mountPaths = NativeUtils.listMounts();
                List<FileSystemStatData> datas = (mountPaths == null ? null : new ArrayList<FileSystemStatData>());
                if(mountPaths != null){
                    for(String path : mountPaths){
                        FileSystemStatData sd = NativeUtils.fileSystemStat(path);
                        if(sd != null){
                            datas.add(sd);
                        }
                    }
                }
                return datas;
            }
            
            @Override
            protected void onPreExecute() {
                // Runs on the UI thread before doInBackground, so the indicator stays visible for
                // the whole native scan.
                mProgressBar = new TDaisyProgressBar(context);
                mProgressBar.show();
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(List<FileSystemStatData> result) {
                // The dialog is built only after the scan finishes, so setData runs before show
                // and onCreateDialog finds the list already set.
                mProgressBar.dismiss();
                mProgressBar = null;
                if(result != null){
                    TRemountDialog dialog = new TRemountDialog();
                    dialog.setData(result);
                    dialog.show(fragmentManager, "dialog_remount");
                }
                super.onPostExecute(result);
            }
        }.execute();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The base context is kept for toasts and for the root and remount calls that the
        // background task makes after this method has returned.
        mContext = getActivity().getBaseContext();
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        mInflater =  getActivity().getLayoutInflater();

        View view = mInflater.inflate(R.layout.dialog_remount, null);

        // init view
        initView(view);
        
        builder.setView(view);
        builder.setTitle(R.string.title_remount_dialog);
        builder.setPositiveButton(R.string.positive_btn, new  DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                asynRemount();
            }
        });
        
        builder.setNegativeButton(R.string.negative_btn, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
               
            }
        });
        
        // Root startup is requested as soon as the dialog is built, before any remount can be
        // asked for; canRemount repeats the same two checks at remount time.
        checkRoot();

        return builder.create();
    }
    
    public void setData(List<FileSystemStatData> data){
        mMountData = data;
    }

    private void checkRoot(){
        TRootChecker rootChecker = TRootChecker.getSingleton();
        boolean isRootOpened = SpConfig.isRootOpened(mContext);
        if(isRootOpened && rootChecker.isRootEnvironment()){
            TRootServerStartup.asynStart(mContext);
        }
    }
    
    /**
     * Same test as checkRoot: root must be enabled in the saved settings and the device must be a
     * root environment.
     */
    private boolean canRemount(){
        TRootChecker rootChecker = TRootChecker.getSingleton();
        boolean isRootOpened = SpConfig.isRootOpened(mContext);
        return (isRootOpened && rootChecker.isRootEnvironment());
    }

    
    private void initView(View view){
        ListView listview = (ListView)view.findViewById(R.id.listview);
        mAdapter = new ListViewCustomAdapter();
        initAdapter(mAdapter);
        listview.setAdapter(mAdapter);
    }
    
    /**
     * Each row keeps a reference to the same stat object rather than a copy, so radio changes
     * write straight into mMountData.
     */
    private void initAdapter(ListViewCustomAdapter adapter){
        List<ListViewCustomItem> items = new ArrayList<ListViewCustomItem>();
        for(FileSystemStatData sysStat : mMountData){
           items.add(new MyItemList(sysStat));
        }
        adapter.addDataAll(items);
    }
    
    /**
     * Runs the remount pass off the UI thread. For each changed mount it checks root, remounts
     * with the mode taken from the edited flags, and posts the path and outcome to
     * onProgressUpdate. Without root it stops at the first changed mount and returns false. If no
     * mount changed, it returns true and shows nothing.
     */
    private void asynRemount(){
        new AsyncTask<Void, Object, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
               
                for(FileSystemStatData mountData : mMountData){
                    // A fresh stat is the baseline. A mount whose flags match it was left alone by
                    // the user and is skipped, and so is one whose stat now fails.
                    FileSystemStatData oldeMountData = NativeUtils.fileSystemStat(mountData.mMountDir);
                    if(oldeMountData == null || mountData.mFlags == oldeMountData.mFlags){
                        continue;
                    }
                    
                    // Root is checked only once a mount actually needs remounting, so confirming
                    // with no changes never reports missing root.
                    if(!canRemount()){
                        return false;
                    }
                    String mountDir = mountData.mMountDir;
                    // The target mode comes from the user-edited flags: a row switched to
                    // read-write yields true, and TRemount is asked for a writable mount.
                    boolean isWriteable = FileSystemMode.isReadWrite(mountData.mFlags);
                    boolean bOK = TRemount.remount(mContext, mountDir, isWriteable);
                    // The path is sent first and the result second, which is the order
                    // onProgressUpdate casts them in.
                    publishProgress(mountDir, bOK);
                }
                return true;
            }
            @Override
            protected void onProgressUpdate(Object... values) {
                String path = (String)values[0];
                String tip;
                
                // One toast per attempted mount, for success or failure, formatted with the mount
                // path.
                if((Boolean)values[1]){
                    tip = String.format(mContext.getString(R.string.toast_tool_remount_suc), path);
                } else {
                    tip = String.format(mContext.getString(R.string.toast_tool_remount_failed), path);
                }
                
                Toast.makeText(mContext, tip, Toast.LENGTH_SHORT).show();

                super.onProgressUpdate(values);
            }
            @Override
            protected void onPostExecute(Boolean result) {
                // False only comes from the root check, so this toast asks for root rather than
                // reporting a failed remount.
                if(!result){
                    Toast.makeText(mContext, R.string.toast_need_open_root, Toast.LENGTH_SHORT).show();
                }
                super.onPostExecute(result);
            }
        }.execute();
    }
    
    /**
     * Row for one mount; it holds a reference to the shared stat record and edits its flags when a
     * radio button is chosen.
     */
    class MyItemList extends ListViewCustomItem{
        
        private FileSystemStatData mData;
        class ViewHolder{
            public RadioGroup radioGroup;
            public RadioButton roRB;
            public RadioButton rwRB;
            public TextView path;
        }
        
        public MyItemList(FileSystemStatData data){
            mData = data;
        }

        /**
         * Reuses convertView through the holder stored in its tag, so on recycled rows the same
         * widgets are rebound to this row's record.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if(convertView == null){
                convertView = mInflater.inflate(R.layout.dialog_remount_item, parent, false);
                holder = new ViewHolder();
                holder.radioGroup = (RadioGroup)convertView.findViewById(R.id.radioGroup_rw);
                holder.roRB = (RadioButton)convertView.findViewById(R.id.read_only);
                holder.rwRB = (RadioButton)convertView.findViewById(R.id.read_write);
                holder.path = (TextView)convertView.findViewById(R.id.path);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            holder.path.setText(mData.mMountDir);
            // The listener is replaced on every bind and set before the buttons are checked below.
            // Checks made while binding therefore reach this row's listener and never write into
            // the record of the row the view last showed.
            holder.radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // bit 0 of the mount flags marks the mount as read-only
                    if(R.id.read_only == checkedId){
                        // Choosing read-only sets only the read-only bit, and choosing read-write
                        // clears only that bit; other flags stay. So a row toggled away and back
                        // again ends with flags equal to a fresh stat and is skipped at remount
                        // time.
                        mData.mFlags |= FileSystemMode.ST_RDONLY;
                        Log.d(TAG, mData.mMountDir + " ro");
                    } else if(R.id.read_write == checkedId){
                        mData.mFlags &= ~FileSystemMode.ST_RDONLY;
                        Log.d(TAG, mData.mMountDir + " rw");
                    }
                }
            });
            
            // The buttons show the record's current flags, so a row scrolled back into view shows
            // the user's unsaved choice rather than the mounted state.
            boolean isReadOnly = FileSystemMode.isReadOnly(mData.mFlags);
            boolean isReadWriteable = FileSystemMode.isReadWrite(mData.mFlags);
            holder.roRB.setChecked(isReadOnly);
            holder.rwRB.setChecked(isReadWriteable);
            return convertView;
        }

        @Override
        public void onClick(View view) {
        }
    }

}
