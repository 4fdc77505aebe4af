/*
 * Deletes a list of files through DeleteProgressDialog. A FileUtils.canDelete permission check
 * runs first, and only when exactly one file is given.
 */
package com.galrevik.filemanager.common;

import android.content.Context;
import android.widget.Toast;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.entities.BaseFile;
import com.galrevik.filemanager.ui.DeleteProgressDialog;
import com.galrevik.filemanager.ui.IFileOperator;
import com.galrevik.filemanager.utils.FileUtils;

import java.util.List;

/**
 * 执行删除
 *
 */
public class TFileDelete {
    /**
     * 删除
     * @param context 上下文
     * @param files 文件列表
     * @param listener 监听
     */
    public static void delete(Context context, List<BaseFile> files, IFileOperator.OnDeleteListener listener) {
        // files.get(0) runs before the size check, so an empty list throws
        // IndexOutOfBoundsException. For a single file that cannot be deleted, a toast names it
        // and the listener is never called.
        BaseFile firstFile = files.get(0); // 只有单个文件时才进行权限判断
        if (files.size() == 1 && false == FileUtils.canDelete(context, firstFile.getPath())) {
            String strTip = String.format(context.getString(R.string.file_cannot_deleted), firstFile.getFileName());
            Toast.makeText(context, strTip, Toast.LENGTH_SHORT).show();
        } else {
            DeleteProgressDialog delete = new DeleteProgressDialog(context);
            delete.setOnDeleteListener(listener);
            delete.start(files);
        }
    }
}
