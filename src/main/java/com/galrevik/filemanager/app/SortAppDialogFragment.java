/*
 * Shows a sort dialog with a single-choice list of sort keys and ascending and descending buttons.
 * Tapping a row only records the key in the held SortMethod. A button then sets the direction on
 * that same object and passes it to the Listener. setSortMethod and setListener need to be called
 * before the dialog is created for the preselected row and the callbacks to apply.
 */
package com.galrevik.filemanager.app;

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

public class SortAppDialogFragment extends DialogFragment {
    private Listener listener;
    /**
     * Default used when no method is supplied: by name, ascending.
     */
    private SortMethod sortMethod = new SortMethod(SortType.NAME, false);

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity aty = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(aty);
        builder.setTitle(R.string.sort_dialog_title)
                .setSingleChoiceItems(new String[] {
                        StringUtils.getStr(aty, R.string.sort_by_name),
                        StringUtils.getStr(aty, R.string.sort_by_size)
                },
                        sortMethod.getSortType().ordinal(), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the tapped row index. Unmapped indices fall back to
                                // NAME, and nothing is sorted until a button is pressed.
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
                                    default:
                                        break;
                                }

                                sortMethod.setSortType(sortType);
                            }
                        }).setNegativeButton(R.string.sort_asc, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no listener set, the button only closes the dialog and the
                        // direction is left unchanged.
                        if (listener != null) {
                            sortMethod.setOrderByDesc(false);
                            listener.onAscClick(sortMethod);
                        }
                    }
                }).setPositiveButton(R.string.sort_desc, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive button means descending. The object passed on is the one
                        // given to setSortMethod, since it is stored without copying.
                        if (listener != null) {
                            sortMethod.setOrderByDesc(true);
                            listener.onDescClick(sortMethod);
                        }
                    }
                });
        return builder.create();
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

    /**
     * Callbacks receive the updated SortMethod, one for each direction button.
     */
    public static interface Listener {
        public void onDescClick(SortMethod sortMethod);

        public void onAscClick(SortMethod sortMethod);
    }

}
