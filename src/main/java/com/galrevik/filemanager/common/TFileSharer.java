/*
 * Routes a share request for a list of files according to where the first file lives. Dropbox
 * files are shared as text links gathered in the background, and non-local files are refused. A
 * single plain local file goes straight to the share intent. Several files, or any directory,
 * bring up a dialog that offers to zip them into the disk cache and share the archive. A plain
 * share is offered beside it only when the list holds no directory.
 */
package com.galrevik.filemanager.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.archiver.ProgressZiper;
import com.galrevik.filemanager.core.TFile;
import com.galrevik.filemanager.core.TFileFactory;
import com.galrevik.filemanager.entities.BaseFile;
import com.galrevik.filemanager.netstorage.dropbox.DropboxFile;
import com.galrevik.filemanager.ui.activities.BaseActivity;
import com.galrevik.filemanager.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TFileSharer {

    public void share(final Context context, final List<BaseFile> files, final String strBasePath){
        // Lists of over 100 entries are refused before anything else is checked.
        if(files.size() > 100){
            Toast.makeText(context, R.string.share_file_too_much, Toast.LENGTH_SHORT).show();
            return;
        }

        // Only the first path decides the route for the whole list, so files must hold at least
        // one entry.
        String path = files.get(0).getPath();
        if(FileUtils.isDropboxPath(path)){
            shareDropBoxLink(context, files);
            return;
        }

        if(!FileUtils.isLocalPath(path)){
            Toast.makeText(context, R.string.net_file_cannot_share, Toast.LENGTH_SHORT).show();
            return;
        }

        if(!needCompress(context, files)){
            IntentBuilder.shareFiles(files, context);
        }else{
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.dialog_compress_share_title);
            builder.setMessage(R.string.dialog_compress_share_msg);
            // Computed once, before the buttons are built. A single folder, for example, gets only
            // the compress button, while two plain files get both buttons.
            final boolean hasDirectory = hasDirectory(context, files);
            builder.setPositiveButton(R.string.bt_compress_and_share,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            compressAndShare(context, files, strBasePath);
                        }
                    });

            if(!hasDirectory){
                builder.setNegativeButton(R.string.dlg_bt_share,
                        new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(hasDirectory){
                                    Toast.makeText(context, R.string.toast_share_folder_fail,
                                                    Toast.LENGTH_SHORT).show();
                                }else{
                                    IntentBuilder.shareFiles(files, context);
                                }
                            }
                        });
            }

            builder.create().show();
        }
    }

    private boolean hasDirectory(Context context, final List<BaseFile> files){
        for(BaseFile file : files){
            if(file.getFile(context).isDirectory())
                return true;
        }
        return false;
    }

    /**
     * True for more than one file or for a single directory; a single plain file is shared as it
     * is.
     */
    private boolean needCompress(Context context, final List<BaseFile> files){
        if(files.size() > 1)
            return true;

        BaseFile bf = files.get(0);
        TFile file = bf.getFile(context);
        if(file.isDirectory() )
            return true;

        return false;
    }

    /**
     * context must be a BaseActivity, because the zipper takes one. The old cached archive is
     * deleted, and the destination path is passed through changeFileNameToUnique. The resulting
     * path is final, so the result listener shares the same file the zipper was told to write.
     */
    private void compressAndShare(final Context context, final List<BaseFile> files,
                                  final String strBasePath){
        ProgressZiper zipper = new ProgressZiper((BaseActivity)context);
        File dstFile = Utils.getDiskCacheDir(context, "archiver_share.zip");
        dstFile.delete();

        final String strNewDstPath = FileUtils.changeFileNameToUnique(context,
                TFileFactory.newFile(context, dstFile.getPath())).getPath();

        zipper.setOnResultListener(new ProgressZiper.CompressResultListener() {
            public void onFinished(int nResult) {
                String strText;
                // 0 = success, 2 = cancelled, anything else = failure
                switch (nResult){
                    case 2:
                        strText = context.getString(R.string.toast_compress_cancel);
                        break;
                    case 0:{
                        strText = String.format(
                                context.getString(R.string.toast_compress_suc),
                                strNewDstPath);
                        // Wraps the finished archive in a one-item list so the same share call
                        // used for plain files can send it.
                        List<BaseFile> fileList = new ArrayList<BaseFile>();
                        fileList.add(new BaseFile(TFileFactory.newFile(context, strNewDstPath)));
                        IntentBuilder.shareFiles(fileList, context);
                    }
                        break;
                    default:
                        strText = context.getString(R.string.toast_compress_fail);
                        break;
                }
                Toast.makeText(context, strText, Toast.LENGTH_SHORT).show();
            }

        });

        // Source paths keep the order of the list; strBasePath goes to the zipper alongside them.
        String[] srcPaths = ToArray(files);
        zipper.compress(strBasePath, srcPaths, strNewDstPath);
    }

    private String[] ToArray(final List<BaseFile> files){
        String[] result = new String[files.size()];
        int index = 0;
        for(BaseFile f : files){
            result[index++] = f.getPath();
        }
        return result;
    }


    /**
     * Keeps links only from entries that resolve to DropboxFile and return a non-null link.
     * Returns null rather than an empty array when none qualify.
     */
    private String[] getDropboxShareLink(Context context, final List<BaseFile> files){
        List<String> links = new ArrayList<String>();
        for(BaseFile bf : files){
            TFile f = bf.getFile(context);
            if(f instanceof DropboxFile){
                String link = ((DropboxFile)f).shareLink();
                if(link!=null){
                    links.add(link);
                }
            }
        }

        return links.isEmpty() ? null : links.toArray(new String[]{});
    }

    /**
     * Link lookups run off the UI thread. The share sheet opens only when at least one link came
     * back; otherwise nothing is shown.
     */
    private void shareDropBoxLink(final Context context, final List<BaseFile> files){
        new AsyncTask<Void, Void, String[]>(){
            @Override
            protected String[] doInBackground(Void... params) {
                return getDropboxShareLink(context, files);
            }

            @Override
            protected void onPostExecute(String[] result) {
                if(result!=null){
                    IntentBuilder.shareText(context, result);
                }
                super.onPostExecute(result);
            }
        }.execute();
    }

}
