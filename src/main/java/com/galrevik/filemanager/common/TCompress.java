/*
 * Runs archive compression through ProgressZiper and reports the outcome with a toast, optionally
 * after the user picks a target folder in ChoosePathDialog. compressTo opens the dialog at a
 * default path and, when a path comes back, passes it to compress. compress builds the destination
 * path, attaches a result listener, turns the file list into path strings and starts the zipper.
 * The listener maps result code 0 to success, 2 to cancel and any other code to failure. Only on
 * success does it broadcast a file change and call OnCompressListener.onFinish.
 */
package com.galrevik.filemanager.common;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.archiver.ProgressZiper;
import com.galrevik.filemanager.broadcast.TBroadcastSender;
import com.galrevik.filemanager.core.TFileFactory;
import com.galrevik.filemanager.entities.BaseFile;
import com.galrevik.filemanager.ui.activities.BaseActivity;
import com.galrevik.filemanager.utils.FileUtils;

import java.util.List;

/**
 * 调用压缩的统一类
 *
 */
public class TCompress {
    /**
     * 定义压缩完成时的接口
     */
    public interface OnCompressListener {
        /**
         * 压缩完成后调用
         * @param newPath new Path
         */
        void onFinish(String newPath);
    }

    /**
     * 压缩
     * @param context  上下文
     * @param files   files
     * @param strBasePath  path
     * @param strDstPath  destination path
     * @param strDstName  target name.
     * @param listener  OnCompressListener
     */
    public static void compress(final Context context, final List<BaseFile> files, final String strBasePath, final String strDstPath,
            final String strDstName, final OnCompressListener listener) {
        // The cast requires context to be a BaseActivity; any other Context throws
        // ClassCastException here.
        ProgressZiper zipper = new ProgressZiper((BaseActivity) context);
        // The folder and name are joined with "/" and passed through
        // FileUtils.changeFileNameToUnique. That result, not the raw folder and name, is what the
        // zipper, the toast and onFinish receive.
        final String strNewDstPath = FileUtils.changeFileNameToUnique(context, TFileFactory.newFile(context, strDstPath + "/" + strDstName)).getPath();
        zipper.setOnResultListener(new ProgressZiper.CompressResultListener() {

            @Override
            public void onFinished(int nResult) {
                String strTip = null;
                switch (nResult) {
                    case 0: // 压缩成功
                        strTip = String.format(context.getString(R.string.toast_compress_suc), strNewDstPath);
                        TBroadcastSender.fileChanged(context);
                        // listener is called without a null check, so callers must pass one.
                        listener.onFinish(strNewDstPath);
                        break;
                    case 2: // 压缩被取消
                        strTip = context.getString(R.string.toast_compress_cancel);
                        break;
                    default:
                        strTip = context.getString(R.string.toast_compress_fail);
                        break;
                }
                Toast.makeText(context, strTip, Toast.LENGTH_SHORT).show();
            }
        });
        String[] srcPaths = ToArray(files);
        zipper.compress(strBasePath, srcPaths, strNewDstPath);
    }

    /**
     * 压缩到新位置中
     * @param activity activity
     * @param files files
     * @param strBasePath path
     * @param defaultDstPath 默认目标路径
     * @param strDstName strDstName
     * @param listener OnCompressListener
     */
    public static void compressTo(final Activity activity, final List<BaseFile> files,
            final String strBasePath, final String defaultDstPath, final String strDstName,
            final OnCompressListener listener) {
        // This is checked up front because ChoosePathDialog and compress both cast to
        // BaseActivity.
        if (false == activity instanceof BaseActivity) {
            throw new RuntimeException("not BaseActivity");
        }
        ChoosePathDialog cpd = new ChoosePathDialog((BaseActivity) activity, true);
        cpd.setOnResultListener(new ChoosePathDialog.OnResultListener() {

            @Override
            public void result(String strPath) {
                if (strPath != null) { // 路径为null则按取消操作处理
                    TCompress.compress(activity, files, strBasePath, strPath, strDstName, listener);
                }
            }
        });
        cpd.setStartPath(defaultDstPath);
        cpd.show();
    }

    /**
     * 将文件列表转换为路径数组
     * @param files BaseFile
     * @return  String
     */
    private static String[] ToArray(List<BaseFile> files) {
        // Keeps list order; an empty list gives an empty array.
        String[] result = new String[files.size()];
        int index = 0;
        for (BaseFile f : files) {
            result[index++] = f.getPath();
        }
        return result;
    }

}
