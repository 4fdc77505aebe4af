/*
 * Shows a details dialog for an audio file and fills it once from a background task.
 * onCreateDialog inflates the audio layout, wires the optional hide button and the clickable path,
 * starts asyncSetContent and returns the dialog. The task fetches the audio details and publishes
 * them in a single call. onProgressUpdate then writes type, path, size, dates, the non-empty audio
 * fields and, for local paths, the access flags and permission data. There is no folder scan and
 * no stop flag, and the task is started with execute() rather than on the thread pool executor.
 */
package com.galrevik.filemanager.ui.customview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.core.TFileFactory;
import com.galrevik.filemanager.entities.BaseFile;
import com.galrevik.filemanager.entities.FileDetails;
import com.galrevik.filemanager.imageloader.AsyncTask;
import com.galrevik.filemanager.ui.FileOperator;
import com.galrevik.filemanager.ui.IFileOperator;
import com.galrevik.filemanager.utils.FileDetailsInfoProvider;
import com.galrevik.filemanager.utils.FileUtils;
import com.galrevik.filemanager.utils.StringUtils;

/**
 * setFile must be called before the dialog is created on a fresh show; after recreation the file
 * is rebuilt from the saved path.
 */
public class AudioDetailsDialogFragment extends DialogFragment {
    private static final String TAG = "AudioDetailsDialogFragment";

    private BaseFile mFile;
    private TextView mDetailText1, mPathKeyText, mPathValueText, mSizeText, mDetailText2;
    private TPermissionShowAndChange mPermission;
    /**
     * Read only by handleHide while the dialog is being built, so it must be set before then; it
     * is not part of the saved state.
     */
    private IFileOperator.OnHideListener mOnHideListener;
    private FragmentActivity aty;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Restores the file from the saved path; on a fresh show mFile must already be set for
        // mFile.getPath() below.
        if (savedInstanceState != null) {
            String path = savedInstanceState.getString("path");
            mFile = new BaseFile(TFileFactory.newFile(getActivity(), path));
        }
        aty = getActivity();
        View v = LayoutInflater.from(aty)
                .inflate(R.layout.details_audio, null);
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
                .setPositiveButton("OK", null);
        // Started before create(); it writes into the views that initTextView found, so
        // initTextView must run first.
        asyncSetContent(filePath);
        return builder.create();
    }

    /**
     * The hide button is shown only when a hide listener exists; confirming calls the listener
     * with the path, then closes both the confirmation and this dialog.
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
                            AudioDetailsDialogFragment.this.dismiss();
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
        mDetailText1 = (TextView) v.findViewById(R.id.text_detail1);
        mPathKeyText = (TextView) v.findViewById(R.id.text_path_key);
        mPathValueText = (TextView) v.findViewById(R.id.text_path_value);
        mPathValueText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the path opens the file's location through FileOperator.jumpto.
                new FileOperator(getActivity()).jumpto(mFile);
            }
        });
        // ORs in the underline flag so the path reads as a link without dropping the paint's other
        // flags.
        int option = mPathValueText.getPaint().getFlags();
        mPathValueText.getPaint().setFlags(option | Paint.UNDERLINE_TEXT_FLAG);
        mSizeText = (TextView) v.findViewById(R.id.text_size);
        mDetailText2 = (TextView) v.findViewById(R.id.text_detail2);

        // Its permission data is filled in later, and only for local paths.
        mPermission = new TPermissionShowAndChange(getActivity(),mFile.getPath(),v);
    }

    private void asyncSetContent(final String filePath) {
        new AsyncTask<Void, Object, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                FileDetailsInfoProvider provider = new FileDetailsInfoProvider(aty);
                // The whole audio record is read at once and published as the only progress value.
                final FileDetails.AudioDetails fileDetails = provider.getAudioDetails(mFile);
                publishProgress(fileDetails);
                return null;
            }

            @Override
            protected void onProgressUpdate(Object... values) {
                // The cast holds because doInBackground publishes exactly one AudioDetails and
                // nothing else.
                FileDetails.AudioDetails fileDatails = (FileDetails.AudioDetails) values[0];
                mDetailText1.setText(fileDatails.type);
                mPathKeyText.setText(getString(R.string.details_path) + ": ");
                mPathValueText.setText(fileDatails.path);
                mSizeText.setText(fileDatails.size);
                StringBuilder sb = new StringBuilder();
                sb.append(fileDatails.created + "\n");
                sb.append(fileDatails.modified + "\n");
                // Each audio field adds its own line only when non-empty, so missing tags leave no
                // blank lines in the text.
                sb.append(getContent(fileDatails.ablum));
                sb.append(getContent(fileDatails.title));
                sb.append(getContent(fileDatails.author));
                sb.append(getContent(fileDatails.classical));
                sb.append(getContent(fileDatails.yearRecorded));
                sb.append(getContent(fileDatails.sampleRate));
                sb.append(getContent(fileDatails.duration));

                // Readable, writable, hidden and the permission editor are filled only for local
                // paths.
                if (FileUtils.isLocalPath(mFile.getPath())) {
                    sb.append(fileDatails.readable + "\n");
                    sb.append(fileDatails.writable + "\n");
                    sb.append(fileDatails.hidden);
                    if (fileDatails.permissionData != null) {
                        mPermission.setPermissionData(fileDatails.permissionData);
                    }
                }

                mDetailText2.setText(sb.toString());
                super.onProgressUpdate(values);
            }
        }.execute();
    }

    private String getContent(String content) {
        // Turns one field into a line: "Intro" becomes "Intro\n", while an empty field adds
        // nothing.
        return StringUtils.isEmpty(content) ? "" : content + "\n";
    }

    /**
     * Returns this so the call can be chained when creating the dialog.
     */
    public AudioDetailsDialogFragment setFile(BaseFile baseFile) {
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
