/*
 * Shows a details dialog for one file or folder and fills it in two stages from a background task.
 * onCreateDialog inflates the layout, wires the optional hide button and the clickable path, then
 * starts asyncSetContent before returning the dialog. The background work first publishes the
 * file's base details, then walks the folder and publishes each running total of size and file
 * count. onProgressUpdate tells these two payloads apart by the type of the first value. The mStop
 * flag, set when the dialog is dismissed or OK is pressed, is what the walk polls so it can end
 * early.
 */
package com.galrevik.filemanager.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.core.TFileFactory;
import com.galrevik.filemanager.entities.BaseFile;
import com.galrevik.filemanager.entities.FileDetails;
import com.galrevik.filemanager.imageloader.AsyncTask;
import com.galrevik.filemanager.ui.customview.TPermissionShowAndChange;
import com.galrevik.filemanager.utils.FileDetailsInfoProvider;
import com.galrevik.filemanager.utils.FileUtils;

/**
 * setFile must be called before the dialog is first created; after recreation the file is rebuilt
 * from the path saved in onSaveInstanceState.
 */
public class DetailsDialogFragment extends DialogFragment {
    private static final String TAG = "DetailsDialogFragment";

    private BaseFile mFile;
    private TextView mTypeText, mPathKeyText, mPathValueText, mSizeText, mOtherText;
    private TPermissionShowAndChange mPermission;
    /**
     * Written by the UI callbacks and read by the folder walk's listener from the background task;
     * nothing here resets it to false.
     */
    private boolean mStop; // 停止加载
    /**
     * Read only by handleHide while the dialog is being built, so it must be set before then; it
     * is not saved in onSaveInstanceState, so a recreated fragment has none until it is set again.
     */
    private IFileOperator.OnHideListener mOnHideListener;
    private FragmentActivity aty;

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Tells the running folder walk to stop once the dialog goes away, however it was closed.
        mStop = true;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Restores the file from the saved path, replacing what setFile left; on a fresh show
        // mFile must already be set, since mFile.getPath() below needs it.
        if (savedInstanceState != null) {
            String path = savedInstanceState.getString("path");
            mFile = new BaseFile(TFileFactory.newFile(getActivity(), path));
        }
        aty = getActivity();
        View v = LayoutInflater.from(aty)
                .inflate(R.layout.detail_dialog, null);
        final String filePath = mFile.getPath();
        handleHide(v, filePath);
        initTextView(v);

        ImageView imageView = (ImageView) v.findViewById(R.id.image);
        imageView.setImageDrawable(mFile.getFileTypeData(aty).dIcon);

        TextView nameText = (TextView) v.findViewById(R.id.name);
        nameText.setText(mFile.getFileName());

        AlertDialog.Builder builder = new AlertDialog.Builder(aty);
        builder.setTitle(R.string.details_dialog_title)
                .setView(v)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stops the folder walk as soon as OK is pressed.
                        mStop = true;
                    }
                });
        // Started before create() so loading runs while the dialog is shown; results go into the
        // views that initTextView found, which is why initTextView must run first.
        asyncSetContent(filePath);
        return builder.create();
    }

    /**
     * The hide button is shown only when a hide listener exists, and hiding needs a confirmation;
     * confirming calls the listener with the path, then closes both the confirmation and this
     * details dialog.
     */
    private void handleHide(View v, final String filePath) {
        if (mOnHideListener != null) {
            View btn_hide = v.findViewById(R.id.btn_hide);
            btn_hide.setVisibility(View.VISIBLE);
            btn_hide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(aty);
                    builder.setMessage(R.string.tips_hide_file_confirm);
                    builder.setTitle(R.string.title_hide_folder);
                    builder.setPositiveButton(R.string.positive_btn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mOnHideListener.onHide(filePath);
                            dialog.dismiss();
                            DetailsDialogFragment.this.dismiss();
                        }
                    });

                    builder.setNegativeButton(R.string.negative_btn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            });
        }
    }

    private void initTextView(View v) {
        mTypeText = (TextView) v.findViewById(R.id.text_detail1);
        mPathKeyText = (TextView) v.findViewById(R.id.text_path_key);
        mPathValueText = (TextView) v.findViewById(R.id.text_path_value);
        mPathValueText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the path opens the file's location through FileOperator.jumpto.
                new FileOperator(getActivity()).jumpto(mFile);
            }
        });
        // ORs in the underline flag so the path reads as a link while the paint keeps its existing
        // flags.
        int option = mPathValueText.getPaint().getFlags();
        mPathValueText.getPaint().setFlags(option | Paint.UNDERLINE_TEXT_FLAG);
        mSizeText = (TextView) v.findViewById(R.id.text_size);
        mOtherText = (TextView) v.findViewById(R.id.text_detail2);

        // Its permission data is filled in later, and only for local paths.
        mPermission = new TPermissionShowAndChange(getActivity(),mFile.getPath(),v);
    }

    private void asyncSetContent(final String filePath) {
        new AsyncTask<Void, Object, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                FileDetailsInfoProvider provider = new FileDetailsInfoProvider(aty);
                // Base details are fetched and published first, so type, path and dates appear
                // before the possibly long folder scan.
                final FileDetails.BaseDetails fileDetails = provider.getFileDetails(mFile);
                publishProgress(fileDetails);
                provider.setListener(new FileDetailsInfoProvider.Listener() {
                    @Override
                    public void onProgressUpdate(long size, int fileNum) {
                        if (mStop) { // 此时外界指定了取消操作
                            // Cancels the task once the dialog was closed; the current totals are
                            // still published right after.
                            cancel(true);
                        }
                        // Totals are boxed into an array with the directory flag so
                        // onProgressUpdate can tell this payload from the BaseDetails one by its
                        // first element.
                        Object[] objs = new Object[]{size, fileNum, fileDetails.isDirectory};
                        publishProgress(objs);
                    }

                    @Override
                    public boolean stop() {
                        // Polled by the provider so the walk can end early once mStop is set.
                        return mStop;
                    }
                });
                // The listener is set just above, so progress and stop requests are wired in
                // before the walk begins.
                provider.getFolderSizeAndFileNum(filePath, new FileDetailsInfoProvider.FolderCounterInfo());
                return null;
            }

            @Override
            protected void onProgressUpdate(Object... values) {
                super.onProgressUpdate(values);
                // Two payload shapes arrive here: a single BaseDetails, or a Long size, an Integer
                // count and a Boolean directory flag.
                if (values[0] instanceof FileDetails.BaseDetails) {
                    FileDetails.BaseDetails fileDatails = (FileDetails.BaseDetails) values[0];
                    mTypeText.setText(fileDatails.type);
                    mPathKeyText.setText(getString(R.string.details_path) + ": ");
                    mPathValueText.setText(fileDatails.path);
                    mSizeText.setText(fileDatails.size);
                    StringBuilder sb = new StringBuilder();
                    sb.append(fileDatails.created + "\n");
                    sb.append(fileDatails.modified + "\n");
                    // Readable, writable, hidden and the permission editor are filled only for
                    // local paths.
                    if (FileUtils.isLocalPath(mFile.getPath())) {
                        sb.append(fileDatails.readable + "\n");
                        sb.append(fileDatails.writable + "\n");
                        sb.append(fileDatails.hidden);
                        if (fileDatails.permissionData != null) {
                            mPermission.setPermissionData(fileDatails.permissionData);
                        }
                    }

                    mOtherText.setText(sb.toString());
                } else {
                    // The unboxing must match the array packed in the listener. For a directory of
                    // 3 files totalling 2048 bytes the line is the details_size label, ": ", the
                    // formatted 2048 bytes and " , 3 files"; 1 or 0 files give " file", since only
                    // counts above 1 get the "s", and plain files show no count.
                    long length = (Long) values[0];
                    int fileNum = (Integer) values[1];
                    boolean isDirectory = (Boolean) values[2];
                    String lengthFormat = Formatter.formatFileSize(aty, length);
                    String numFormat = "";
                    if (isDirectory) {
                        numFormat = " , " + fileNum + " file" + (fileNum > 1 ? "s" : "");
                    }
                    String base = aty.getResources().getString(R.string.details_size) + ": ";
                    mSizeText.setText(base + lengthFormat + numFormat);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns this so the call can be chained when creating the dialog.
     */
    public DetailsDialogFragment setFile(BaseFile baseFile) {
        mFile = baseFile;
        return this;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the path is saved; onCreateDialog rebuilds the file from it under the same "path"
        // key.
        outState.putString("path", mFile.getPath());
        super.onSaveInstanceState(outState);
    }

    public void setOnHideListener(IFileOperator.OnHideListener onHideListener) {
        this.mOnHideListener = onHideListener;
    }
}
