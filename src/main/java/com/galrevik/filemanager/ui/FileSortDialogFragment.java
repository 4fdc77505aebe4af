/*
 * Shows a single-choice dialog for picking a sort key and returns the result through two buttons,
 * one for ascending and one for descending order. A SortMethod passed in by the caller is changed
 * in place. A row tap only records the key, and the pressed button then sets the direction and
 * hands that same object to the Listener. Without a listener, the buttons just close the dialog
 * and the direction is left as it was.
 */
package com.galrevik.filemanager.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.utils.SortMethod;
import com.galrevik.filemanager.utils.SortType;
import com.galrevik.filemanager.utils.StringUtils;

/**
 * 文件排序菜单
 *
 */
public class FileSortDialogFragment extends DialogFragment {

    /**
     * Used when setSortMethod is never called; it must not be null, since onCreateDialog reads its
     * sort type to pick the checked row.
     */
    private SortMethod sortMethod = new SortMethod(SortType.NAME, false);
    private Listener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final FragmentActivity aty = getActivity();
        final AlertDialog.Builder builder = new AlertDialog.Builder(aty);

        // The checked row is the ordinal of the current type, so it matches the four rows and the
        // switch below only while SortType declares NAME, SIZE, DATE and TYPE as its first
        // constants in that order.
        builder.setTitle(R.string.sort_dialog_title).setSingleChoiceItems(
                new String[]{StringUtils.getStr(aty, R.string.sort_by_name), StringUtils.getStr(aty, R.string.sort_by_size),
                        StringUtils.getStr(aty, R.string.sort_by_modify_time), StringUtils.getStr(aty, R.string.sort_by_type)},
                sortMethod.getSortType().ordinal(), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any index outside 0 to 3 falls back to NAME; the chosen key is stored
                        // right away, before either button is pressed.
                        SortType sortType = SortType.NAME;
                        switch (which) {
                            case 0:
                                sortType = SortType.NAME;
                                break;
                            case 1:
                                sortType = SortType.SIZE;
                                break;
                            case 2:
                                sortType = SortType.DATE;
                                break;
                            case 3:
                                sortType = SortType.TYPE;
                                break;
                        }

                        sortMethod.setSortType(sortType);
                    }
                }).setNegativeButton(R.string.sort_asc, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The direction is written only when someone listens, so with no listener the
                // passed object keeps its old direction and only the key may have changed.
                if (listener != null) {
                    sortMethod.setOrderByDesc(false);
                    listener.onAscClick(sortMethod);
                }
            }
        }).setPositiveButton(R.string.sort_desc, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    sortMethod.setOrderByDesc(true);
                    listener.onDescClick(sortMethod);
                }

            }
        });

        return builder.create();
    }

    public interface Listener {
        void onAscClick(SortMethod sortMethod);

        void onDescClick(SortMethod sortMethod);
    }

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setSortMethod(SortMethod sortMethod) {
        this.sortMethod = sortMethod;
    }

}
