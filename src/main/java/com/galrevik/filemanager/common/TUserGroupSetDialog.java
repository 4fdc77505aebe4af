/*
 * Shows a single-choice list of user or group names and reports the tapped entry's id and name to
 * a listener. Callers set the title, the data list with the current value, and the listener before
 * the dialog is created. Building the list marks as checked the entry whose name equals that
 * value. Picking an item closes the dialog at once, and the only button simply closes it.
 */
package com.galrevik.filemanager.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.galrevik.filemanager.R;

import java.util.ArrayList;
import java.util.List;

public class TUserGroupSetDialog extends DialogFragment{
    private OnSelectedListener mSelectedListener;
    private int mTitleResId;
    private List<TUserGoupData.Data> mDatas;
    /**
     * Index of the preselected row; it is 0 on a fresh instance, so the first row is checked when
     * no name matches mDefault.
     */
    private int mSelectedItemId;
    private String mDefault;

    public interface OnSelectedListener{
        public void onSelected(long id, String name);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(mTitleResId);
        String[] items = toItemName();
        // which is the row index, and the name array was built from mDatas in the same order, so
        // the index maps straight back to its entry.
        builder.setSingleChoiceItems(items, mSelectedItemId, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                TUserGoupData.Data data = mDatas.get(which);
                // mSelectedListener must be set before any row is tapped.
                mSelectedListener.onSelected(data.id, data.name);
            }
        });

        builder.setPositiveButton(R.string.negative_btn, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }

    public void setOnSelectedListener(OnSelectedListener listener){
        this.mSelectedListener = listener;
    }

    public void setTitle(int titleResId){
        this.mTitleResId = titleResId;
    }

    public void setData(List<TUserGoupData.Data> datas, String defaultValue){
        this.mDatas = datas;
        this.mDefault = defaultValue;
    }


    /**
     * Copies the names in list order and records the index of the entry matching mDefault; if
     * several match, the last one wins.
     */
    private String[] toItemName(){
        List<String> result = new ArrayList<String>();
        int index=0;
        for(TUserGoupData.Data data : mDatas){
            String name = data.name;
            if(name.equals(mDefault)){
                mSelectedItemId = index;
            }
            result.add(data.name);
            index++;
        }

        return result.toArray(new String[]{});
    }

}
