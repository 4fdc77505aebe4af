/*
 * Drives ChoosePathDialog inside a bare BaseActivity under Robolectric. The test opens the dialog
 * at a prepared folder, taps a subfolder, creates a folder through the name prompt and confirms
 * with OK. It then checks the path given to the result listener. The folder list loads
 * asynchronously, so each step polls with waitUntil, which runs the main looper between checks.
 */
package com.galrevik.filemanager.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.adapter.FileBaseAdapter;
import com.galrevik.filemanager.ui.activities.BaseActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Each test gets mDir holding an empty "sub" folder, and a themed activity that has been taken
 * through setup.
 */
@RunWith(RobolectricTestRunner.class)
public class ChoosePathDialogTest {
    private BaseActivity mActivity;
    private File mDir;

    @Before
    public void setUp() {
        mDir = new File(Environment.getExternalStorageDirectory(), "target");
        assertTrue(new File(mDir, "sub").mkdirs());
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class);
        // The theme is set on the activity before setup() creates its views, so the views are
        // built with it.
        controller.get().setTheme(R.style.AppTheme);
        mActivity = controller.setup().get();
    }

    private interface Condition {
        boolean met();
    }

    /**
     * Runs up to 500 rounds of looper idling plus a 10 ms sleep, about five seconds. An interrupt
     * ends the wait early, and the final assert fails the test if the condition was never met.
     */
    private static void waitUntil(Condition condition) {
        for (int i = 0; i < 500 && !condition.met(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        assertTrue(condition.met());
    }

    /**
     * Returns the view of the first ChoosePathFragment found, or null while the dialog is not
     * attached.
     */
    private View dialogView() {
        for (Fragment f : mActivity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ChoosePathDialog.ChoosePathFragment) {
                return f.getView();
            }
        }
        return null;
    }

    /**
     * Reads file names from the adapter's items rather than from drawn rows, so it works whether
     * or not the list has been laid out.
     */
    private static List<String> rows(ListView listView) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            names.add(((FileBaseAdapter.ItemData) listView.getAdapter().getItem(i)).file.getFileName());
        }
        return names;
    }

    /** Open a folder from the list, make a new one there, and choose it with OK. */
    @Test
    public void browseCreateAndChoose() {
        final List<String> result = new ArrayList<String>();
        ChoosePathDialog dialog = new ChoosePathDialog(mActivity, true);
        dialog.setStartPath(mDir.getPath());
        dialog.setDefaultCreateName("Archive");
        dialog.setOnResultListener(new ChoosePathDialog.OnResultListener() {
            @Override
            public void result(String path) {
                result.add(path);
            }
        });
        dialog.show();
        // Idling lets the fragment transaction from show() run, so dialogView can find the
        // fragment.
        shadowOf(Looper.getMainLooper()).idle();

        final View view = dialogView();
        assertNotNull(view);
        final ListView listView = (ListView) view.findViewById(R.id.choose_path_dialog_listview);
        waitUntil(new Condition() {
            public boolean met() {
                return rows(listView).contains("sub");
            }
        });

        // tap "sub"
        int pos = rows(listView).indexOf("sub");
        // The row view is built straight from the adapter; its own click handling opens the
        // folder.
        listView.getAdapter().getView(pos, null, listView).performClick();
        waitUntil(new Condition() {
            public boolean met() {
                // "sub" is empty, so the only row left is the ".." entry back to mDir.
                return rows(listView).size() == 1;
            }
        });
        assertEquals("..", rows(listView).get(0));

        // new folder with the default name
        view.findViewById(R.id.choose_path_dialog_create).performClick();
        // The name prompt is a platform AlertDialog, which the shadow records as the latest one
        // shown.
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(nameDialog);
        EditText edit = findEditText(nameDialog.getWindow().getDecorView());
        // The prompt is pre-filled with the name given to setDefaultCreateName.
        assertEquals("Archive", edit.getText().toString());
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(new Condition() {
            public boolean met() {
                return rows(listView).contains("Archive");
            }
        });
        // The new folder is made inside the folder being shown, sub, not inside the start folder.
        assertTrue(new File(mDir, "sub/Archive").isDirectory());

        view.findViewById(R.id.choose_path_dialog_ok_buuton).performClick();
        // OK returns the folder being shown, not the folder just created. The listener has already
        // run by the time performClick returns.
        assertEquals(new File(mDir, "sub").getPath(), result.get(0));
    }

    /**
     * Depth-first search that returns the first EditText in the tree, or null if there is none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
