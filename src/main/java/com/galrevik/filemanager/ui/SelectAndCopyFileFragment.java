/*
 * Lets the user browse to a target folder and copy or move a given list of files into it. The
 * caller sets the source files, a CopyPathHelper file type, the move flag and a copy listener
 * before the view is built, since initView reads the type and the move flag. The list opens at the
 * folder last saved for that type, or at the SD card when a saved local folder is gone, and
 * onDismiss saves the folder being shown. Browsing goes through the list adapter. Paste and
 * new-folder first check that the current folder is writable, and a finished paste reports its
 * count and highlights the new files.
 */
package com.galrevik.filemanager.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.adapter.FileExploreListAdapter;
import com.galrevik.filemanager.adapter.IFileExploreListAdapter;
import com.galrevik.filemanager.cache.CacheManager;
import com.galrevik.filemanager.common.CopyPathHelper;
import com.galrevik.filemanager.common.SingleAsync;
import com.galrevik.filemanager.core.TFile;
import com.galrevik.filemanager.core.TFileFactory;
import com.galrevik.filemanager.entities.BaseFile;
import com.galrevik.filemanager.infoc.TInfoc;
import com.galrevik.filemanager.listener.OnFileCreateListener;
import com.galrevik.filemanager.netstorage.dropbox.DropboxManager;
import com.galrevik.filemanager.ui.customview.BottomBarBtn;
import com.galrevik.filemanager.ui.directory.PathBar;
import com.galrevik.filemanager.ui.directory.TCommonDirPopupFragment;
import com.galrevik.filemanager.utils.FileUtils;

import java.util.List;
import java.util.Stack;

/**
 * 选择目录并粘贴的Dialog
 *
 */
public class SelectAndCopyFileFragment extends DialogFragment {
    private static final String TAG = "SelectAndCopyFileFragment";

    /**
     * Called with the pasted count when a paste finishes; it is called without a null check, so it
     * must be set before paste is pressed.
     */
    private OnCopyListener copyListener;

    private List<BaseFile> srcFiles;
    /**
     * Each directory opened from the list pushes the folder it left here.
     */
    private Stack<String> urlHistory = new Stack<String>();

    private View contentView;
    private ListView listView;
    private PathBar mPathBar;
    private FileExploreListAdapter adapter;
    /**
     * Set between onPause and onResume; canHandleEvent returns its opposite so the adapter can
     * ignore events while paused.
     */
    private boolean isPause;
    /**
     * Chooses which saved folder is read when the list opens and which one is written on dismiss.
     */
    private CopyPathHelper.FileType mFileType;
    private Context mContext;
    private boolean moveFile;

    public static SelectAndCopyFileFragment newInstance() {
        return new SelectAndCopyFileFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog_MinWidth);
        // The base context is kept for file creation, path storage and toasts, while dialogs and
        // SingleAsync still get getActivity().
        mContext = getActivity().getBaseContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.contentView = inflater.inflate(R.layout.select_copy_file_dialog, null);

        mPathBar = (PathBar) contentView.findViewById(R.id.path_bar);
        mPathBar.setTextStyle(R.style.myTextApprearence_small);
        this.mPathBar.setOnClickListener(new PathBar.OnClickListener() {
            @Override
            public void onClick(String path) {
                // A path bar jump loads the tapped folder with the cache allowed and, unlike a
                // list click, pushes nothing onto urlHistory.
                adapter.setPath(TFileFactory.newFile(mContext, path));
                adapter.notifyPathChange(false);// 点击路径跳转
                mPathBar.setPath(path);
            }
        });

        initView();

        return this.contentView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Stores the folder in view for this file type, so the next dialog of the same type opens
        // there whether or not a paste happened.
        CopyPathHelper.setPath(mContext, mFileType, adapter.getCurrentPath().getPath());
    }

    @Override
    public void onResume() {
        isPause = false;
        super.onResume();
    }

    @Override
    public void onPause() {
        isPause = true;
        super.onPause();
    }

    public void setSourceFiles(List<BaseFile> files) {
        this.srcFiles = files;
    }

    public void setOnCopyListener(OnCopyListener copyListener) {
        this.copyListener = copyListener;
    }

    private void onPaste() {
        // The target folder is taken when paste is pressed, so browsing while the write check runs
        // does not change where the files go.
        final TFile curRootFile = this.adapter.getCurrentPath();

        // The writability check runs in onRun; the copy, the button changes or the denial toast
        // follow in onFinish, depending on its result.
        new SingleAsync<Boolean>().run(getActivity(), new SingleAsync.OnRunTask<Boolean>() {

            @Override
            public Boolean onRun() {
                return curRootFile.canWrite();
            }

            @Override
            public void onFinish(Boolean result) {
                // 如果有写的权限
                if (result) {
                    final TPastedOrMove paste = new TPastedOrMove(getActivity());

                    paste.setOnPasteListener(new TPastedOrMove.OnPasterListener() {
                        public void onFinish(int pastedNum) {
                            // 返回复制数
                            copyListener.onCopyed(pastedNum);
                            // 动画显示文件
                            animCopyedItem(paste.getCopyedFilePaths());
                        }

                        @Override
                        public void onSingleCopyFinish(BaseFile srcBaseFile, TFile destFile, boolean isSuc) {
                            // Don't care current callback
                        }
                    });

                    // The source files go into the current folder path, with moveFile passed on
                    // unchanged to choose between copying and moving.
                    paste.start(srcFiles, curRootFile.getPath(), moveFile);

                    // 隐藏其他工具
                    if (contentView != null) {
                        // 隐藏创建目录, 粘贴
                        contentView.findViewById(R.id.id_create_folder_button).setVisibility(View.GONE);
                        contentView.findViewById(R.id.id_paste_button).setVisibility(View.GONE);
                        // 取消按钮改成完成按钮
                        BottomBarBtn btn = (BottomBarBtn) contentView.findViewById(R.id.id_cancle_button);
                        btn.setText(R.string.bt_done);
                        btn.setIcon(R.drawable.done, 0);
                    }

                } else {
                    Toast.makeText(mContext, R.string.permission_denied, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 复制后，显示复制生成的文件
     */
    private void animCopyedItem(List<String> newFiles) {
        // A null list means there is nothing to show, so the existing highlights are left
        // untouched.
        if (null == newFiles) {
            return;
        }

        this.adapter.clearHighLightItem();

        // A single result is marked as a new file item, while several are only highlighted. For
        // example, pasting three files highlights all three, and pasting one marks that one as
        // new.
        final int size = newFiles.size();
        for (String file : newFiles) {
            if (1 == size) {
                this.adapter.addNewFileItem(file);
            } else {
                this.adapter.addHighLightItem(file);
            }
        }

        // true is the flag asyncLoadList calls noUseCache, so the folder is reloaded without the
        // cache and the new entries appear.
        this.adapter.notifyPathChange(true);
    }

    private void initView() {
        // 创建Adapter
        adapter = new FileExploreListAdapter(this.mContext, new IFileExploreListAdapter.Listener() {
            // The spinner for the load in progress, shared by onLoadStart and onLoadFinish.
            TDaisyProgressBar progressBar;

            @Override
            public void onItemClick(final BaseFile file) {
                // isDirectory is checked through SingleAsync; only folders are opened, and taps on
                // plain files do nothing.
                new SingleAsync<Boolean>().run(getActivity(), new SingleAsync.OnRunTask<Boolean>() {

                    @Override
                    public Boolean onRun() {
                        return file.getFile(mContext).isDirectory();
                    }

                    @Override
                    public void onFinish(Boolean result) {
                        if (result) {
                            // The folder being left is pushed before the new one is loaded.
                            urlHistory.push(adapter.getCurrentPath().getPath());

                            asyncLoadList(file.getFile(mContext), false);
                        }
                    }
                });
            }

            @Override
            public boolean canHandleEvent() {
                return !isPause;
            }

            @Override
            public void onLoadStart(boolean showProgress) {
                super.onLoadStart(showProgress);

                if (showProgress) {
                    // A new load may start before the last one finished, so any earlier spinner is
                    // dismissed first and at most one stays up.
                    if (this.progressBar != null) {
                        this.progressBar.dismiss();
                    }

                    this.progressBar = new TDaisyProgressBar(getActivity());
                    this.progressBar.show();
                }
            }

            @Override
            public void onLoadFinish(String path, List<BaseFile> subFiles, boolean isSearchResult) {
                super.onLoadFinish(path, subFiles, isSearchResult);

                // After each load the list scrolls to the first highlighted entry, such as a file
                // just pasted or created.
                adapter.jumpToFirstHightLightItem(listView);

                // Set to null so a later onLoadStart has no stale spinner to dismiss.
                if (this.progressBar != null) {
                    this.progressBar.dismiss();
                    this.progressBar = null;
                }
            }
        }, null);

        // Rows show no checkboxes; items here are only tapped to navigate.
        adapter.setShowCheckBox(false);

        String path = CopyPathHelper.getPath(this.mContext, mFileType);
        TFile file = TFileFactory.newFile(this.mContext, path);

        // 如果保存的本地路径不存在，设为SD卡目录
        if (FileUtils.isLocalPath(path) && !file.exists()) {
            file = TFileFactory.newFile(this.mContext, FileUtils.getSdCardDir());
        }

        listView = (ListView) contentView.findViewById(R.id.listview_files);
        this.listView.setAdapter(adapter.getAdapter());

        // The first load may use the cache, because noUseCache is false.
        asyncLoadList(file, false);

        // 取消
        View cancle = this.contentView.findViewById(R.id.id_cancle_button);
        cancle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Dismissal is posted to the main looper rather than done inline; with a delay of
                // 0 it runs as soon as the looper reaches it.
                delayDismiss(0);
            }
        });

        // 粘贴,移动
        BottomBarBtn paste = (BottomBarBtn) contentView.findViewById(R.id.id_paste_button);
        paste.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onPaste();
            }
        });
        // The label follows moveFile as it is when the view is built, so setMoveFile has to be
        // called before that.
        paste.setText(moveFile ? R.string.bt_move : R.string.bt_paste);

        // 创建目录
        View create = contentView.findViewById(R.id.id_create_folder_button);
        create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same write check as paste: the create-folder dialog opens only for a writable
                // folder, and otherwise a denial toast shows.
                final TFile curRootFile = adapter.getCurrentPath();

                new SingleAsync<Boolean>().run(getActivity(), new SingleAsync.OnRunTask<Boolean>() {

                    @Override
                    public Boolean onRun() {
                        return curRootFile.canWrite();
                    }

                    @Override
                    public void onFinish(Boolean result) {
                        if (result) {
                            ViewHub.showCreateFolderDialog(getActivity(), curRootFile.getPath(), new OnFileCreateListener() {
                                @Override
                                public void onCreated(String path) {
                                    // The directory cache is cleared so that the uncached reload
                                    // below lists the new folder.
                                    CacheManager.getInstance().getDirectorCache().clear();

                                    adapter.clearHighLightItem();
                                    adapter.addNewFileItem(path);
                                    adapter.notifyPathChange(true);
                                }

                                @Override
                                public void onExist(String path) {
                                    // If the name already exists, nothing is reloaded; the
                                    // existing entry is highlighted, the list is redrawn and
                                    // scrolled to it.
                                    adapter.clearHighLightItem();
                                    adapter.addHighLightItem(path);
                                    adapter.notifyDataSetChanged();
                                    adapter.jumpToItem(path, listView);
                                }
                            });
                        } else {
                            Toast.makeText(mContext, R.string.permission_denied, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });

        // 选择常用目录
        View btCommon = this.contentView.findViewById(R.id.bt_common);
        btCommon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TCommonDirPopupFragment pop = new TCommonDirPopupFragment();
                pop.setPopOnClickListener(new TCommonDirPopupFragment.OnPopClickListener() {

                    @Override
                    public void onClick(String path) {
                        // dropbox已经授权了才可以点击
                        if (!path.startsWith("dropbox://") || DropboxManager.getInstance().checkSession(getActivity(), true) != null) {
                            asyncLoadList(TFileFactory.newFile(mContext, path), false);
                        }
                    }
                });
                pop.show(getActivity());

                TInfoc.onEvent("directory_open_common");
            }
        });
    }

    /**
     * Every navigation drops old highlights, points the adapter at the folder, reloads it and
     * shows its path in the path bar; noUseCache true skips the cache.
     */
    private void asyncLoadList(TFile path, boolean noUseCache) {
        this.adapter.clearHighLightItem();

        this.adapter.setPath(path);
        this.adapter.notifyPathChange(noUseCache);

        this.mPathBar.setPath(path.getPath());
    }

    public void setFileType(CopyPathHelper.FileType fileType) {
        this.mFileType = fileType;
    }

    public void setMoveFile(boolean moveFile) {
        this.moveFile = moveFile;
    }

    private void delayDismiss(long time) {
        // The handler is bound to the main looper, so dismiss runs on the UI thread whichever
        // thread calls this.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            public void run() {
                dismiss();
            }
        }, time);
    }

    public interface OnCopyListener {
        void onCopyed(int copyedNum);
    }
}
