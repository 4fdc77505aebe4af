/*
 * Shows a details dialog for one picture. The name and icon are filled in at once, and a
 * background task first publishes the picture's metadata and then keeps sending the folder size as
 * it is counted. setFile must be called before the dialog is created, because onCreateDialog reads
 * mFile straight away. setOnHideListener is optional. The mStop flag is set on the UI thread when
 * the dialog closes and is read by the size counter on the worker thread, so counting ends once
 * nobody is watching.
 */
package com.galrevik.filemanager.ui.customview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.entities.BaseFile;
import com.galrevik.filemanager.entities.FileDetails;
import com.galrevik.filemanager.ui.FileOperator;
import com.galrevik.filemanager.ui.IFileOperator;
import com.galrevik.filemanager.utils.FileDetailsInfoProvider;
import com.galrevik.filemanager.utils.FileUtils;

public class PicDetailsDialogFragment extends DialogFragment {

    private TextView mDetailText1;
    private BaseFile mFile;
    private FragmentActivity aty;
    private TextView mPathKeyText;
    private TextView mPathValueText;
    private TextView mSizeText;
    private TextView mDetailText2;
    private IFileOperator.OnHideListener mOnHideListener;
    private TPermissionShowAndChange mPermission;

    /**
     * Becomes true on dismiss or OK and never goes back to false, so a stopped count is not
     * resumed for this instance.
     */
    private boolean mStop;

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Any dismissal path, including the hide confirmation, passes through here, so the
        // background size count always gets the stop signal.
        mStop = true;
    }

    private static final String TAG = "PicDetailsDialogFragment";
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        aty = getActivity();

        LayoutInflater inflater = LayoutInflater.from(aty);
        View contentView = inflater.inflate(R.layout.detail_dialog, null);
        // mFile must already be set through setFile; this line and the icon and name lines all
        // dereference it.
        final String filePath = mFile.getPath();
        handleHide(contentView, filePath);

        initTextView(contentView);

        ImageView iconImg = (ImageView) contentView.findViewById(R.id.image);
        iconImg.setImageDrawable(mFile.getFileTypeData(aty).dIcon);

        TextView nameText = (TextView) contentView.findViewById(R.id.name);
        nameText.setText(mFile.getFileName());

        AlertDialog.Builder builder = new AlertDialog.Builder(aty);
        builder.setTitle(R.string.details_dialog_title)
                .setView(contentView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Also sets the flag here, although the dialog closes itself after this
                        // button and onDismiss sets it again.
                        mStop = true;

                    }
                });
        // Starts the task before the dialog exists. This works because initTextView has already
        // bound every text view that onProgressUpdate writes to.
        asyncSetContent(filePath);
        return builder.create();
    }

    /**
     * The hide button stays in its layout default state unless a listener was given. A confirm
     * dialog asks first: the positive button hides the path and closes both dialogs, and the
     * negative button closes only the confirmation.
     */
    private void handleHide(View contentView, final String filePath) {
        if(mOnHideListener != null){
            View tv = contentView.findViewById(R.id.btn_hide);
            tv.setVisibility(View.VISIBLE);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(aty);
                    builder.setMessage(R.string.tips_hide_file_confirm);
                    builder.setTitle(R.string.title_hide_folder);
                    builder.setPositiveButton(R.string.positive_btn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mOnHideListener.onHide(filePath);
                            dialog.dismiss();
                            // Closing the fragment runs onDismiss, which stops any size count
                            // still running.
                            PicDetailsDialogFragment.this.dismiss();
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
                // Tapping the path opens the file's location through FileOperator.
                new FileOperator(getActivity()).jumpto(mFile);
            }
        });
        int flags = mPathValueText.getPaint().getFlags();
        // ORs the underline bit into the existing paint flags, so the other flags stay and the
        // path looks like a link.
        mPathValueText.getPaint().setFlags(flags | Paint.UNDERLINE_TEXT_FLAG);

        mSizeText = (TextView) v.findViewById(R.id.text_size);
        mDetailText2 = (TextView) v.findViewById(R.id.text_detail2);

    	// Gets the content view here, but only receives permission data later, and only for local
    	// paths.
    	mPermission = new TPermissionShowAndChange(getActivity(), mFile.getPath(), v);
    }

    /**
     * Loads the picture details and the size in the background.
     */

    private void asyncSetContent(final String filePath) {
        // The progress type is Object so that one channel carries both the ImageDetails and the
        // Long sizes.
        new AsyncTask<Void, Object, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                final FileDetailsInfoProvider fileInfoProvider = new FileDetailsInfoProvider(aty);
                // Details are published once, before the size listener is attached, so the first
                // progress value is always an ImageDetails.
                FileDetails.ImageDetails details =  fileInfoProvider.getPicDetails(mFile);
                publishProgress(details);
                fileInfoProvider.setListener(new FileDetailsInfoProvider.Listener() {
                    @Override
                    public void onProgressUpdate(long size, int filenum) {
                        // cancel(true) marks the task cancelled, but the current size is still
                        // published below, and the loop itself ends through stop().
                        if (mStop) {
                            cancel(true);
                        }
                        publishProgress(size);
                    }

                    @Override
                    public boolean stop() {
                        return mStop;
                    }
                });
                // Blocks until the whole tree is counted or stop() returns true. Each Long passed
                // to publishProgress replaces the size text.
                fileInfoProvider.getFolderSizeAndFileNum(filePath, new FileDetailsInfoProvider.FolderCounterInfo());
                return null;
            }

            @Override
            protected void onProgressUpdate(Object... values) {
                super.onProgressUpdate(values);
                // Tells the two payload kinds apart by type; anything else is treated as a Long
                // size.
                if (values[0] instanceof FileDetails.ImageDetails) {
                    FileDetails.ImageDetails picDetails = (FileDetails.ImageDetails)values[0];
                    mDetailText1.setText(picDetails.type);
                    mPathKeyText.setText(getString(R.string.details_path) + ": ");
                    mPathValueText.setText(picDetails.path);
                    // This size is only the first value shown, since later Long updates overwrite
                    // the same view.
                    mSizeText.setText(picDetails.size);

                    StringBuilder builder = new StringBuilder();
                    // The date line is always added. Every other field is added only when
                    // non-null, each ending in a newline, so missing EXIF values leave no blank
                    // lines.
                    builder.append(picDetails.date + "\n");
                    if(picDetails.longitude != null)builder.append(picDetails.longitude + "\n");
                    if(picDetails.latitude != null)builder.append(picDetails.latitude + "\n");
                    if(picDetails.widthHeight != null)builder.append(picDetails.widthHeight + "\n");
                    if(picDetails.orientation != null)builder.append(picDetails.orientation + "\n");
                    if(picDetails.maker != null)builder.append(picDetails.maker + "\n");
                    if(picDetails.model != null)builder.append(picDetails.model + "\n");
                    if(picDetails.focalLength != null)builder.append(picDetails.focalLength + "\n");
                    if(picDetails.whiteBalance != null)builder.append(picDetails.whiteBalance + "\n");
                    if(picDetails.flash != null)builder.append(picDetails.flash + "\n");
                    if(picDetails.exposureTime != null)builder.append(picDetails.exposureTime + "\n");
                    if(picDetails.iso != null)builder.append(picDetails.iso + "\n");
                    // Readable, writable and hidden flags and the permission editor appear only
                    // for local paths. The hidden flag goes last with no newline, so local text
                    // has no trailing blank line.
                    if(FileUtils.isLocalPath(mFile.getPath())){
                        builder.append(picDetails.readable + "\n");
                        builder.append(picDetails.writable + "\n");
                        builder.append(picDetails.hidden);

                        if(picDetails.permissionData != null)
                            mPermission.setPermissionData(picDetails.permissionData);
                    }
                    mDetailText2.setText(builder.toString());
                } else {
                    long size = (Long) values[0];
                    // Formats raw bytes into a unit string, so a count of 2048 shows as a kilobyte
                    // value near 2.
                    String formatSize = Formatter.formatFileSize(aty, size);
                    Resources res = aty.getResources();
                    String sizeStr = res.getString(R.string.details_size) + ": ";
                    mSizeText.setText(sizeStr + formatSize);
                }
            }
        }.execute();

    }

    /**
     * Returns this so the call can be chained right after construction, before the fragment is
     * shown.
     */
    public PicDetailsDialogFragment setFile(BaseFile file) {
        this.mFile = file;
        return this;
    }

    /**
     * Must be set before onCreateDialog runs, because handleHide checks it only once, when the
     * view is built.
     */
    public void setOnHideListener(IFileOperator.OnHideListener onHideListener) {
        this.mOnHideListener = onHideListener;
    }
}
