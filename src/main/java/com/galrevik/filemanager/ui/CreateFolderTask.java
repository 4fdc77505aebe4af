/*
 * Creates a new folder off the UI thread from the name typed into a dialog's text field, then
 * reports the outcome. onPreExecute shows a progress indicator and doInBackground builds the
 * target path and calls mkdirs, recording a failure reason in the error field. onPostExecute turns
 * that reason into a toast and a listener call, then dismisses the dialog and the indicator.
 */
package com.galrevik.filemanager.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.Toast;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.core.TFile;
import com.galrevik.filemanager.core.TFileFactory;
import com.galrevik.filemanager.datacenter.MediaStoreUpdater;
import com.galrevik.filemanager.listener.OnFileCreateListener;
import com.galrevik.filemanager.utils.StringUtils;

import java.io.File;

class CreateFolderTask extends AsyncTask<Void, Void, Boolean> {

    private static final int ERROR_INPUT_NULL = 1;
    private static final int ERROR_CREATE_FAILED = 2;
    private static final int ERROR_EXIST = 3;

    /**
     * Failure reason set by doInBackground whenever it returns false, and read by onPostExecute on
     * the UI thread.
     */
    private int error = 0;
    private final EditText text;
    private final String curPath;
    private final Context context;
    private final OnFileCreateListener listener;
    private final DialogInterface dialog;
    /**
     * Full path of the requested folder; stays null for blank input, because that case returns
     * before the path is built.
     */
    private String newPath;
    private TDaisyProgressBar daisyProgressBar;

    CreateFolderTask(EditText text, String curPath, Context context, OnFileCreateListener listener, DialogInterface dialog) {
        this.text = text;
        this.curPath = curPath;
        this.context = context;
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        String folderName = text.getText().toString();
        // Spaces are stripped only for the emptiness check: a name of "  " counts as blank, but a
        // real name keeps any spaces the user typed.
        String tmpStr = folderName.replace(" ", "");
        if (StringUtils.isEmpty(tmpStr)) {
            error = ERROR_INPUT_NULL;
            return false;
        } else {
            final String path;
            // Avoids a doubled separator, so "/sdcard/" plus "Docs" and "/sdcard" plus "Docs" both
            // give "/sdcard/Docs".
            if (curPath.endsWith(File.separator)) {
                path = curPath + folderName;
            } else {
                path = curPath + File.separator + folderName;
            }
            newPath = path;
            TFile file = TFileFactory.newFile(context, path);
            if (!file.exists()) {
                boolean created = file.mkdirs();
                if (created) {
                    // Only a newly created folder is reported to the media store; an already
                    // existing one is left untouched.
                    new MediaStoreUpdater().update(context, new String[]{path}, false);
                    return true;
                } else {
                    error = ERROR_CREATE_FAILED;
                    return false;
                }
            } else {
                error = ERROR_EXIST;
                return false;
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (daisyProgressBar == null) {
            daisyProgressBar = new TDaisyProgressBar(context);
        }
        daisyProgressBar.show();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        int errorStrId;
        if (result) {
            listener.onCreated(newPath);
            Toast.makeText(context, R.string.create_folder_succeed, Toast.LENGTH_SHORT).show();
        } else {
            switch (error) {
                case ERROR_INPUT_NULL:
                    errorStrId = R.string.create_folder_null;
                    break;
                case ERROR_EXIST:
                    errorStrId = R.string.create_folder_exists;
                    // onExist still receives the path, so the caller can act on the folder that
                    // was already there.
                    listener.onExist(newPath);
                    break;
                case ERROR_CREATE_FAILED:
                default:
                    errorStrId = R.string.create_folder_create_failed;
                    break;
            }
            Toast.makeText(context, errorStrId, Toast.LENGTH_SHORT).show();
        }
        // Runs on every outcome, so the dialog and progress indicator close whether creation
        // succeeded or failed.
        dialog.dismiss();
        daisyProgressBar.dismiss();
        super.onPostExecute(result);
    }

}
