/*
 * Shows a details dialog for one file or folder. It lists the name, icon, type, size, modified
 * time, parent path, read and write flags, permission bits and optional extra rows, plus actions
 * that depend on the page type. show() builds a fresh fragment, fills its VData with loadData on
 * an AsyncTask background thread, and only then shows it, because onCreateDialog and initView read
 * mData. For folders, the size rows are refreshed by a TCalcFolderSize count that polls mIsStop,
 * which the OK button and onDismiss set. Subclasses can supply extra rows through loadExtendData
 * and their own type through newInstance.
 */
package com.galrevik.filemanager.detail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.broadcast.TBroadcastSender;
import com.galrevik.filemanager.common.FileIconManager;
import com.galrevik.filemanager.common.TCalcFolderSize;
import com.galrevik.filemanager.common.TShortcut;
import com.galrevik.filemanager.core.TFile;
import com.galrevik.filemanager.datacenter.DirectoryHistoryManager;
import com.galrevik.filemanager.entities.BaseFile;
import com.galrevik.filemanager.nativeinterface.FileStatData;
import com.galrevik.filemanager.nativeinterface.NativeUtils;
import com.galrevik.filemanager.sql.HideFileManager;
import com.galrevik.filemanager.ui.FileOperator;
import com.galrevik.filemanager.ui.customview.TPermissionShowAndChange;
import com.galrevik.filemanager.ui.hiden.TCommonHidenActivity;
import com.galrevik.filemanager.utils.FileUtils;
import com.galrevik.filemanager.utils.TimeUtils;

import java.util.List;

public class TFileDetailDialogFragment extends DialogFragment {
    /**
     * Selects the actions. 0 enables add-to-common and the desktop shortcut. 5 hides the hide
     * button. 1 to 4 are doc pages, whose hide action opens TCommonHidenActivity.
     */
    private int mPageType;
    /**
     * Set by loadData before the dialog is shown; onCreateDialog needs it to be non-null.
     */
    private VData mData;
    private Context mContext;

    /**
     * Written from the UI by OK and onDismiss, and read by the folder-size task through isStop();
     * volatile so the write is seen there.
     */
    private volatile boolean mIsStop;
    private View mContentView;


    /**
     * One label and value pair, shown as an inflated row in the more section.
     */
    class ExtendData {
        public String name;
        public String content;

        public ExtendData(String name, String content) {
            this.name = name;
            this.content = content;
        }
    }

    private void setData(VData data) {
        mData = data;
    }

    /**
     * Everything the dialog shows, computed off the UI thread in loadData; the strings are final
     * display text.
     */
    protected static class VData {
        TFile file;
        String path;
        String parentPath;
        boolean isDirectory;
        Drawable icon;
        String type;
        String fileName;
        String modifiedTime;
        String size;
        String detailSize;
        String readable;
        String writable;
        List<ExtendData> extendDatas;
        FileStatData permissionData;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mContext = getActivity().getBaseContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.details_dialog_title);

        mContentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_detail2, null);
        builder.setView(mContentView);
        builder.setPositiveButton(R.string.positive_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mIsStop = true;
                dialog.dismiss();
            }
        });

        initView(mContentView);

        // Only folders get a live count; a file keeps the size computed in loadData.
        if (mData.isDirectory) {
            asynCalcFolderSize(mData.file);
        }

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Back or a touch outside also ends the count: its reports need getActivity().
        mIsStop = true;
        super.onDismiss(dialog);
    }

    /**
     * Each progress report rewrites both size rows; for example, a count of 12 shows "<formatted
     * size> ( 12 files )" in the detail row.
     */
    private void asynCalcFolderSize(TFile file) {
        TCalcFolderSize calcTask = new TCalcFolderSize();

        calcTask.asynCalc(file, new TCalcFolderSize.OnProgressListener() {
            @Override
            public void onProgress(long size, int count) {
                String strSize = Formatter.formatFileSize(getActivity(), size);
                String strDetailSize = strSize + " ( " + count + " files )";

                setValue(mContentView, R.id.filesize, strSize);
                setValue(mContentView, R.id.detail_size, R.string.details_size, strDetailSize);
            }

            @Override
            public boolean isStop() {
                return mIsStop;
            }
        });
    }

    /**
     * Fills each row from mData. Rows set through the three-argument setValue are single views,
     * while the keyed ones are title/content row layouts.
     */
    private void initView(View view) {
        setValue(view, R.id.icon, mData.icon);
        setValue(view, R.id.filename, mData.fileName);
        setValue(view, R.id.filesize, mData.size);
        setValue(view, R.id.modified_time, mData.modifiedTime);
        setValue(view, R.id.filetype, R.string.details_type, mData.type);
        setValue(view, R.id.detail_size, R.string.details_size, mData.detailSize);
        setValue(view, R.id.file_parent_path, R.string.details_path, mData.parentPath);
        setValue(view, R.id.readable, R.string.details_readable, mData.readable);
        setValue(view, R.id.writable, R.string.details_writable, mData.writable);

        // null means there is no extra data, so the divider and the more section are hidden.
        if (mData.extendDatas == null) {
            view.findViewById(R.id.more_divideline).setVisibility(View.GONE);
            view.findViewById(R.id.more).setVisibility(View.GONE);
        } else {
            initExtendData(view, mData.extendDatas);
        }

        // Created on every page; it gets permission bits only when loadData could stat the path,
        // which happens only for local paths.
        TPermissionShowAndChange psc = new TPermissionShowAndChange(getActivity(), mData.path, view);

        if (mData.permissionData != null) {
            psc.setPermissionData(mData.permissionData);
        }

        initButton(view);
        initPath(view);
    }

    private void initButton(View view) {
        final Button btAddToCommon = (Button) view.findViewById(R.id.bt_add_to_common);
        final Button btSendToDesktop = (Button) view.findViewById(R.id.bt_send_to_desktop);
        // Only page type 0 wires the shortcut buttons; every other page hides the whole
        // file_operator group.
        if (mPageType == 0) {
            btAddToCommon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DirectoryHistoryManager.getIntance().savePath(mContext, mData.path);
                    Toast.makeText(mContext, R.string.add_to_common_suc, Toast.LENGTH_SHORT).show();
                }
            });

            btSendToDesktop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TShortcut.sendFileToDesktop(mContext, mData.path);
                }
            });
        } else {
            view.findViewById(R.id.file_operator).setVisibility(View.GONE);
        }

        final Button btHide = (Button) view.findViewById(R.id.bt_hide);
        if (5 == mPageType) {
            btHide.setVisibility(View.GONE);
        } else {
            btHide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks on non-local paths do nothing.
                    if (FileUtils.isLocalPath(mData.path)) {
                        if (isDocPage()) {
                            Intent it = new Intent(getActivity().getBaseContext(), TCommonHidenActivity.class);
                            it.putExtra("selected_path", mData.parentPath);
                            it.putExtra("type", mPageType);
                            // Passes the parent folder rather than the file, with request code 5.
                            getActivity().startActivityForResult(it, 5);
                        } else {
                            // Dismisses first, then records the hide and broadcasts it.
                            TFileDetailDialogFragment.this.dismiss();
                            HideFileManager.addHideFileByPath(mContext, mData.path, 0);
                            TBroadcastSender.hidePath(mContext, mData.path);
                        }
                    }
                }
            });
        }

        final Button btCopy = (Button) view.findViewById(R.id.bt_copy_path);
        btCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cmb = (ClipboardManager) mContext.getSystemService(
                        Context.CLIPBOARD_SERVICE);
                // Copies the parent folder path, the same value shown in the path row.
                cmb.setText(mData.parentPath);
                Toast.makeText(mContext, R.string.copy_to_clip_suc, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void initPath(View view) {
        TextView txPath = (TextView) view.findViewById(R.id.file_parent_path).findViewById(R.id.content);
        //设置字体样式
        txPath.setTextAppearance(mContext, R.style.myTextApprearence_small_blue);
        //下划线
        int flag = txPath.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG;
        // ORing into the current flags adds the underline and keeps the paint's other flags.
        txPath.getPaint().setFlags(flag);

        txPath.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the underlined parent path hands the file itself to FileOperator.jumpto.
                new FileOperator(getActivity()).jumpto(mData.file);
            }
        });
    }

    /**
     * An ImageView needs a Drawable, and null clears it. A TextView gets String.valueOf, so null
     * shows as "null". Any other view type throws.
     */
    private void setValue(View view, int viewId, Object value) {
        View v = view.findViewById(viewId);
        if (v instanceof ImageView) {
            ((ImageView) v).setImageDrawable((Drawable) value);
        } else if (v instanceof TextView) {
            ((TextView) v).setText(String.valueOf(value));
        } else {
            throw new RuntimeException("no support");
        }
    }

    private void setValue(View view, int viewId, int keyResId, Object value) {
        // Resolves the label string, then fills the row's title and content.
        setValue(view, viewId, getString(keyResId), value);
    }

    private void setValue(View view, int viewId, String key, Object value) {
        // A viewId of 0 means the given view is itself the row, as with the inflated extra rows.
        View v = viewId != 0 ? view.findViewById(viewId) : view;

        TextView txKey = (TextView) v.findViewById(R.id.title);
        txKey.setText(key);
        TextView txValue = (TextView) v.findViewById(R.id.content);
        txValue.setText(String.valueOf(value));
    }

    private void initExtendData(View view, List<ExtendData> extendDatas) {
        if (extendDatas != null) {
            LinearLayout moreLayout = (LinearLayout) view.findViewById(R.id.more);
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            for (ExtendData data : extendDatas) {
                // Each pair gets its own row, added to the more section in list order.
                View itemView = inflater.inflate(R.layout.layout_detail_dialog_item, null);
                moreLayout.addView(itemView);
                setValue(itemView, 0, data.name, data.content);
            }
        }
    }

    private void setPageType(int pageType) {
        mPageType = pageType;
    }

    /**
     * Overridable so that show() builds a subclass's own type.
     */
    protected TFileDetailDialogFragment newInstance() {
        return new TFileDetailDialogFragment();
    }

    /**
     * The fragment shown is a new instance, not this one; the page type and data go to it. Data
     * loads in the background, and the dialog is shown on the UI thread in onPostExecute.
     */
    public void show(final FragmentActivity activity, final TFile file, int pageType) {
        final Context context = activity.getBaseContext();
        final TFileDetailDialogFragment dialog = newInstance();
        dialog.setPageType(pageType);

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                dialog.loadData(context, new BaseFile(file));
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                dialog.show(activity.getSupportFragmentManager(), "detail_dialog");
            }
        };

        task.execute();
    }

    /**
     * Runs on the background thread, so file access, icon lookup and the native stat stay off the
     * UI thread.
     */
    private void loadData(Context context, BaseFile basefile) {
        VData data = new VData();

        TFile file = basefile.getFile(context);
        boolean isDirectory = file.isDirectory();

        data.file = file;
        data.path = file.getPath();
        data.parentPath = file.getParent();
        data.isDirectory = isDirectory;

        FileIconManager.FileTypeData fileTypeData = basefile.getFileTypeData(context);
        if (fileTypeData.iconResId != 0) {
            data.icon = context.getResources().getDrawable(fileTypeData.iconResId);
        } else if (fileTypeData.iconDrawable != null) {
            data.icon = fileTypeData.iconDrawable;
        }
        data.type = fileTypeData.strDescription;

        data.fileName = basefile.getFileName();

        String modifiedTimeFormat = "MM/dd/yyyy HH:mm:ss a";
        data.modifiedTime = context.getString(R.string.details_modified) + TimeUtils.convertMillisToDate(context, basefile.getModifyTime(), modifiedTimeFormat);
        data.size = Formatter.formatFileSize(context, basefile.getSize());
        // Folders start with " ( 1 file )" until the first progress report replaces it.
        data.detailSize = data.size + (isDirectory ? " ( 1 file )" : "");
        data.readable = file.canRead() ? "true" : "false";
        data.writable = file.canWrite() ? "true" : "false";

        // Called on the new instance, so a subclass override decides the extra rows.
        data.extendDatas = loadExtendData(context, file.getPath());

        if (FileUtils.isLocalPath(data.path)) {
            data.permissionData = NativeUtils.fileStat(data.path);
        }

        setData(data);
    }

    /**
     * Returns null here, which hides the more section; subclasses may return rows for the path.
     */
    protected List<ExtendData> loadExtendData(Context context, String path) {
        return null;
    }

    /**
     * Page types 1 to 4.
     */
    private boolean isDocPage() {
        return 4 == mPageType
                || 1 == mPageType
                || 2 == mPageType
                || 3 == mPageType;
    }
}
