/*
 * Shows a dialog of nine check boxes, read, write and execute for owner, group and other, that
 * edits the permission bits of one path. Creating the dialog inflates the layout, wires the boxes
 * and starts a background stat of mPath. When the stat returns, its mode is stored as both the old
 * and the new value and the boxes are filled. Each later toggle sets or clears its own mask bit in
 * mNewMode. OK writes the new mode through a root file in the background, but only if it differs
 * from the old one. setPath must be called before the dialog is shown, because creation reads
 * mPath at once.
 */
package com.galrevik.filemanager.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.core.TFile;
import com.galrevik.filemanager.core.TFileFactory;
import com.galrevik.filemanager.nativeinterface.FileStatData;
import com.galrevik.filemanager.nativeinterface.NativeUtils;

public class TFilePermissionSetDialog extends DialogFragment
        implements CompoundButton.OnCheckedChangeListener {
    private final static String TAG = "TFilePermissionSetDialog";

    /**
     * Index 0, 1 and 2 hold owner, group and other, matching the selectors 1, 2 and 3 passed to
     * FileStatData.
     */
    private PermissionSetCheckBox[] mPermissionSetCheckBoxs;//owner, group, other
    /**
     * Edited mode; it starts equal to mOldMode and is then changed one bit at a time by
     * onCheckedChanged.
     */
    private long mNewMode;
    /**
     * Mode as read by the stat; OK compares against it so that a write is skipped when nothing
     * changed.
     */
    private long mOldMode;
    private String mPath;
    /**
     * Kept so the background change and its toast can still reach a context after the dialog has
     * closed.
     */
    private Context mContext;
    private OnPermissionChangedListener mModeChangedListener;

    public interface OnPermissionChangedListener{
        public void changed(long mode);
    }

    class PermissionSetCheckBox{
        public CheckBox read;
        public CheckBox write;
        public CheckBox execute;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    private void init(View view){
        PermissionSetCheckBox owner = initPermissionSetCheckBox(view, R.id.owner);
        PermissionSetCheckBox group = initPermissionSetCheckBox(view, R.id.group);
        PermissionSetCheckBox other = initPermissionSetCheckBox(view, R.id.other);

        mPermissionSetCheckBoxs = new PermissionSetCheckBox[]{
                owner, group, other
        };

        // Runs after the array is built, because the stat result fills these boxes.
        asynShowPermissions();
    }

    /**
     * Looks up a sub-layout by id, then finds its read, write and execute boxes inside it, so the
     * three groups can share the same child ids.
     */
    private PermissionSetCheckBox initPermissionSetCheckBox(View view, int layoutId){
        View v = view.findViewById(layoutId);
        PermissionSetCheckBox psc = new PermissionSetCheckBox();
        psc.read = (CheckBox)v.findViewById(R.id.read);
        psc.write = (CheckBox)v.findViewById(R.id.write);
        psc.execute = (CheckBox)v.findViewById(R.id.execute);

        return psc;
    }

    private void setPermissionData(long mode){
        // 1 = owner, 2 = group, 3 = other
        Boolean[] permissions = FileStatData.getPermissions(1, mode);
        Long[] mask = FileStatData.getPermissionsMask(1);
        setPermissionData(mPermissionSetCheckBoxs[0], permissions, mask);

        permissions = FileStatData.getPermissions(2, mode);
        mask = FileStatData.getPermissionsMask(2);
        setPermissionData(mPermissionSetCheckBoxs[1], permissions, mask);

        permissions = FileStatData.getPermissions(3, mode);
        mask = FileStatData.getPermissionsMask(3);
        setPermissionData(mPermissionSetCheckBoxs[2], permissions, mask);
    }

    /**
     * Each box gets its state, then its mask as a tag, then this listener. On the first fill the
     * listener is attached after setChecked, so loading the current mode does not feed back into
     * mNewMode. The tag must be in place before any user toggle, because onCheckedChanged reads
     * it.
     */
    private void setPermissionData(PermissionSetCheckBox checkBoxs, Boolean[] permissions,
                                   Long[] mask){
        checkBoxs.read.setChecked(permissions[0]);
        checkBoxs.read.setTag(mask[0]);
        checkBoxs.read.setOnCheckedChangeListener(this);

        checkBoxs.write.setChecked(permissions[1]);
        checkBoxs.write.setTag(mask[1]);
        checkBoxs.write.setOnCheckedChangeListener(this);

        checkBoxs.execute.setChecked(permissions[2]);
        checkBoxs.execute.setTag(mask[2]);
        checkBoxs.execute.setOnCheckedChangeListener(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mContext = getActivity().getBaseContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater =
                (LayoutInflater) getActivity().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_permission_set, null);
        init(view);

        builder.setView(view);
        builder.setTitle(R.string.title_permission_set);
        builder.setPositiveButton(R.string.positive_btn, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // If the stat failed, both modes stay 0 and no box has a listener, so toggles are
                // ignored and this check skips the write.
                if(mNewMode != mOldMode){
                    Log.d(TAG, String.format("permission change, old=%x, new=%x", mOldMode,mNewMode));
                    asynChangePermission(mNewMode);
                }
            }
        });
        builder.setNegativeButton(R.string.negative_btn,
                new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
        return builder.create();
    }

    public void setPath(String path){
        this.mPath = path;
    }

    public void setOnPermissionChanged(OnPermissionChangedListener listener){
        this.mModeChangedListener = listener;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checking ORs the tag's mask into mNewMode, and unchecking ANDs mNewMode with the mask's
        // complement. For example, with mNewMode 0x1A4 and a tag of 0x40, checking gives 0x1E4 and
        // unchecking again gives 0x1A4. The tag is cast to Long, so a box without one would fail
        // here.
        long mask = (Long)buttonView.getTag();
        if(isChecked){
            mNewMode |= mask;//add
        }else{
            mNewMode &= ~mask;//del
        }
    }

    /**
     * Stats mPath off the UI thread; the boxes are touched only in onPostExecute, which runs on
     * the UI thread.
     */
    private void asynShowPermissions(){
        new AsyncTask<Void, Void, FileStatData>(){

            @Override
            protected FileStatData doInBackground(Void... arg0) {
                return NativeUtils.fileStat(mPath);
            }

            @Override
            protected void onPostExecute(FileStatData result) {
                if(result!=null){
                    // Both fields start from the same value, so pressing OK with no toggles writes
                    // nothing.
                    mNewMode = mOldMode = result.mMode;
                    setPermissionData(mOldMode);
                }
                super.onPostExecute(result);
            }

        }.execute();
    }

    /**
     * Applies mode in the background through a root-capable file from TFileFactory, then shows a
     * success or failure toast.
     */
    private void asynChangePermission(final long mode){
        new AsyncTask<Void, Void, Boolean>(){

            @Override
            protected Boolean doInBackground(Void... arg0) {
                TFile tf = TFileFactory.newRootFile(mContext, mPath);
                return tf.changeMode(-1L, -1L, mode);
            }

            @Override
            protected void onPostExecute(Boolean result) {

                int tip;
                if(result){
                    tip = R.string.toast_change_permission_suc;
                    // The listener hears only about successful changes, and it receives the mode
                    // that was written.
                    if(mModeChangedListener!=null){
                        mModeChangedListener.changed(mode);
                    }
                }else{
                    tip = R.string.toast_change_permission_failed;
                }
                Toast.makeText(mContext, tip, Toast.LENGTH_SHORT).show();
                super.onPostExecute(result);
            }
        }.execute();
    }
}
