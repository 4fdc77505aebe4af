/*
 * Removes an app by deleting its package file at the given path, using root where available.
 * uninstall records its arguments and picks one of three outcomes. It fails at once when the file
 * is on a read-only partition and the device has no root. It starts the root service when root
 * exists but is not yet opened in settings. Otherwise it deletes the file in the background, after
 * which a toast reports the result and the optional listener receives it.
 */
package com.galrevik.filemanager.common;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.core.TFile;
import com.galrevik.filemanager.core.TFileFactory;
import com.galrevik.filemanager.core.TRemount;
import com.galrevik.filemanager.core.TRootChecker;
import com.galrevik.filemanager.core.TRootServerStartup;

public class TSlientUninstallApp {
    private Context mContext;
    private OnUninstallListener mListener;
    private String mPackageName;
    private String mPackagePath;
    private String mClassName;

    public interface OnUninstallListener{
        public void onUinstallFinish(boolean suc);
    }

    public TSlientUninstallApp(Context context){
        this.mContext = context;
    }

    public void setOnUninstallListener(OnUninstallListener listener){
        this.mListener = listener;
    }

    public void uninstall(String packageName, String packagePath, String className){
        mPackageName = packageName;
        mPackagePath = packagePath;
        mClassName = className;

        TRootChecker rootChecker = TRootChecker.getSingleton();
        boolean isRootEnvironment = rootChecker.isRootEnvironment();
        boolean isRootOpend = SpConfig.isRootOpened(mContext);

        // When root must first be opened, no deletion starts, so the call has to be made again
        // once root is on.
        if(TRemount.isReadOnlyPartition(packagePath)
                && !isRootEnvironment ){
            //判断该路径是 ro 权限，是的话 需要 root
            Toast.makeText(mContext, R.string.app_uninstall_failed,
                               Toast.LENGTH_SHORT).show();
        }else  if( isRootEnvironment && !isRootOpend){
            //root 权限尚未开启，先开启
            TRootServerStartup.openRootExplorer(mContext);
        }else{
            asynDeletePackage();
        }
    }

    private void asynDeletePackage(){
        new AsyncTask<Void, Void, Boolean>(){

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean deleted;
                // A read-only partition must first be remounted writable; if that fails, the
                // delete is not tried and the result is false.
                if(TRemount.isReadOnlyPartition(mPackagePath)
                        && (!TRemount.remount(mContext,mPackagePath, true)) ){
                    deleted = false;
                }else{
                    // The file comes from TFileFactory.newRootFile so the delete can go through
                    // the root path.
                    TFile file = TFileFactory.newRootFile(mContext, mPackagePath);
                    deleted = file.delete();
                }

                return deleted;
            }

            @Override
            protected void onPostExecute(Boolean result) {

                int tip = result ? R.string.app_uninstall_suc
                        : R.string.app_uninstall_failed;
				Toast.makeText(mContext, tip, Toast.LENGTH_SHORT).show();
				// Runs on the UI thread after the toast, passing the listener the same result.
				if(mListener!=null){
					mListener.onUinstallFinish(result);
				}
                super.onPostExecute(result);
            }

        }.execute();

    }

}
