/*
 * Asks the launcher to place a home-screen shortcut for a local path by broadcasting an
 * install-shortcut intent. A folder shortcut opens DirectFragmentActivity at that path, with a
 * desktop-launch marker and the folder icon. A file shortcut opens through a view intent, with the
 * MIME type and the icon derived from the file's name.
 */
package com.galrevik.filemanager.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.ui.directory.DirectFragmentActivity;
import com.galrevik.filemanager.utils.FileUtils;

import java.io.File;

public class TShortcut {

    public static void sendFileToDesktop(Context context, String path){

        // Non-local paths return silently, with no toast.
        if(!FileUtils.isLocalPath(path)){
            return;
        }

        Intent shortcutIntent;
        int iconResId;
        File file = new File(path);
        if(file.isDirectory()){
            shortcutIntent = new Intent(context, DirectFragmentActivity.class);
            shortcutIntent.setAction(Intent.ACTION_MAIN);
            shortcutIntent.putExtra("path", path);
            shortcutIntent.putExtra("launch", DirectFragmentActivity.LAUNCH_FROM_DESKTOP);
            iconResId = R.drawable.ic_folder;
        }else{
            shortcutIntent = new Intent();
            shortcutIntent.setAction(Intent.ACTION_VIEW);
            String strMimeType = CommonStaticMethods.getMimeTypeFromPath(path);
            shortcutIntent.setDataAndType(Uri.fromFile(file), strMimeType);
            iconResId = FileIconManager.getFileIconResId(file.getName());
        }

        // Applies to both branches, so the shortcut starts in a new task and clears any activities
        // above a matching one.
        shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
                Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);

        // The shortcut label is the last segment of the path.
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, file.getName());

        Intent.ShortcutIconResource iconRes =
                Intent.ShortcutIconResource.fromContext(context, iconResId);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);

        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        context.sendBroadcast(addIntent);

        // Shown as soon as the broadcast is sent; it does not wait for, or reflect, any answer
        // from the launcher.
        Toast.makeText(context, R.string.send_file_to_desktop, Toast.LENGTH_SHORT).show();
    }

}
