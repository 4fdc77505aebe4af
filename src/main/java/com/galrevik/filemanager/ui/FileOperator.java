/*
 * Carries out IFileOperator file actions on top of a FragmentActivity. Copy and move open
 * SelectAndCopyFileFragment, delete and rename go through ViewHub dialogs, share and compress pass
 * the work to TFileSharer and TCompress, and jumpto opens DirectFragmentActivity. detail and
 * rename first check the file on a SingleAsync task (existence, plus writability for rename) and
 * act in its onFinish. copy and moveFiles cast the activity to BaseActivity to show their
 * fragment.
 */
package com.galrevik.filemanager.ui;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.common.CopyPathHelper;
import com.galrevik.filemanager.common.SingleAsync;
import com.galrevik.filemanager.common.TCompress;
import com.galrevik.filemanager.common.TFileSharer;
import com.galrevik.filemanager.core.TFile;
import com.galrevik.filemanager.detail.TFileDetailDialogFragment;
import com.galrevik.filemanager.detail.TMusicDialogFragment;
import com.galrevik.filemanager.detail.TPicDetailDialogFragment;
import com.galrevik.filemanager.entities.BaseFile;
import com.galrevik.filemanager.imageloader.Utils;
import com.galrevik.filemanager.listener.OnFileRenameListener;
import com.galrevik.filemanager.ui.activities.BaseActivity;
import com.galrevik.filemanager.ui.directory.DirectFragmentActivity;
import com.galrevik.filemanager.utils.FileUtils;

import java.util.List;

public class FileOperator implements IFileOperator {

	private FragmentActivity activity;

	public FileOperator(FragmentActivity activity) {
		this.activity = activity;
	}

	public FragmentActivity getActivity() {
		return activity;
	}

	@Override
	public void copy(List<BaseFile> files, final CopyPathHelper.FileType filetype, final OnCopyListener l) {
		//选择界面
		final SelectAndCopyFileFragment fragment = SelectAndCopyFileFragment.newInstance();
		fragment.setSourceFiles(files);
		fragment.setFileType(filetype);
		// The fragment chooses the target and performs the copy; its success count is passed on to
		// l when l is not null.
		fragment.setOnCopyListener(new SelectAndCopyFileFragment.OnCopyListener() {
			@Override
			public void onCopyed(int successNum) {
				if (l != null) {
					l.onFinish(successNum);
				}
			}
		});
		((BaseActivity) getActivity()).showDialogFragment(fragment, "selectAndCopyDialog");
	}

	@Override
	public void delete(List<BaseFile> files, OnDeleteListener l) {
		// Confirmation and deletion are both handled by ViewHub, which receives l directly.
		ViewHub.showDeleteFileDialog(getActivity(), files, l);
	}

	@Override
	public void share(List<BaseFile> files, String strBasePath) {
		new TFileSharer().share(getActivity(), files, strBasePath);
	}

	@Override
	public void jumpto(BaseFile file) {
		// Resolves the BaseFile to a TFile, using the activity as context.
		jumpto(file.getFile(activity));
	}

	@Override
	public void jumpto(TFile file) {
        // Paths that are not local are ignored without any message.
        if (FileUtils.isLocalPath(file.getPath())) {
            if (file.exists()) {
                boolean bIsFile = file.isFile();
                Intent intent = new Intent(getActivity(),
                        DirectFragmentActivity.class);
                // A file opens its parent folder and is passed as "selected"; a directory is
                // opened directly.
                String dirpath = bIsFile ? file.getParent() : file.getPath(); // 打开的目录
                intent.putExtra("path", dirpath);
                if (bIsFile) {
                    intent.putExtra("selected", file.getPath()); // 选择一个文件
                }
                intent.putExtra("clear_cache", true);//打开新目录，清空脏缓存
                // Started with request code 1; clear_cache asks the target to drop cached
                // listings.
                activity.startActivityForResult(intent, 1);
            } else {
                Toast.makeText(activity, activity.getResources().getString(R.string.toast_jump_to_fail), Toast.LENGTH_SHORT).show();
            }
        }
	}

	@Override
	public void detail(final BaseFile file, final int pageType) {
		SingleAsync<Boolean> async = new SingleAsync<Boolean>();
		async.run(getActivity(), new SingleAsync.OnRunTask<Boolean>() {
			@Override
			public Boolean onRun() {
				// The existence check runs as the task's onRun step, and the toast or dialog
				// follows in onFinish.
				return checkFileExist(file);
			}

			@Override
			public void onFinish(Boolean isExist) {
				if (!isExist) {

					Toast.makeText(activity, activity.getResources().getString(R.string.file_no_exist), Toast.LENGTH_SHORT).show();
					return;
				} else {
					String path = file.getPath();
					TFile myFile = file.getFile(getActivity());
					TFileDetailDialogFragment detailDialog;
					// Image paths are checked first, then audio; anything else gets the generic
					// detail dialog.
					if (FileUtils.isImg(path)) {
						detailDialog = new TPicDetailDialogFragment();
					} else if (FileUtils.isAudio(path)) {
						detailDialog = new TMusicDialogFragment();
					} else {
						detailDialog = new TFileDetailDialogFragment();
					}
					detailDialog.show(getActivity(), myFile, pageType);
				}
			}
		});
	}

	@Override
	public void rename(final BaseFile file, final OnRenameListener l) {
		SingleAsync<Boolean[]> async = new SingleAsync<Boolean[]>();
		async.run(getActivity(), new SingleAsync.OnRunTask<Boolean[]>() {
			@Override
			public Boolean[] onRun() {
				boolean isExist = checkFileExist(file);
				boolean canWrite = checkFileCanWrite(file);
				// Both results are returned together: index 0 is exists, index 1 is writable.
				return new Boolean[] { isExist, canWrite };
			}

			@Override
			public void onFinish(Boolean[] checkResult) {
				boolean isExist = checkResult[0];
				boolean canWrite = checkResult[1];

				if (!isExist) {
					Toast.makeText(activity, activity.getResources().getString(R.string.file_no_exist), Toast.LENGTH_SHORT).show();
				} else if (!canWrite) {
					Toast.makeText(activity, activity.getResources().getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
				} else {
					ViewHub.showRenameFileDialog(getActivity(), file, new OnFileRenameListener() {

						@Override
						public void onRename(String oldName, String newName) {
							// A null newName is treated as a failed rename; for external SD files
							// on KitKat or later, the SD failure dialog is shown instead of
							// calling l.
							if (newName != null) {
								if (l != null) {
									l.onFinish(newName);
								}
							} else if (FileUtils.isExtSdCardFile(file.getPath()) && Utils.hasKitKat()) {
								ViewHub.showExtSdcardOperateFailedDialog(activity);
							}
						}
					});
				}
			}
		});
	}

	private boolean checkFileExist(BaseFile path) {
		return path.getFile(activity).exists();
	}

	private boolean checkFileCanWrite(BaseFile path) {
		return path.getFile(activity).canWrite();
	}

	@Override
	public void moveFiles(List<BaseFile> files, CopyPathHelper.FileType filetype, final OnCopyListener l) {
		final SelectAndCopyFileFragment fragment = SelectAndCopyFileFragment.newInstance();
		fragment.setMoveFile(true); // 仅有的不同。
		fragment.setSourceFiles(files);
		fragment.setFileType(filetype);
		fragment.setOnCopyListener(new SelectAndCopyFileFragment.OnCopyListener() {
			@Override
			public void onCopyed(int successNum) {
				if (l != null) {
					l.onFinish(successNum);
				}
			}
		});
		((BaseActivity) getActivity()).showDialogFragment(fragment, "selectAndCopyDialog");
	}

	@Override
	public void compress(List<BaseFile> files, String strZipName, final OnCompressListener l) {
		// The archive goes into getSdCardDir under strZipName; l is called without a null check,
		// so callers have to pass one.
		TCompress.compressTo(activity, files, null, FileUtils.getSdCardDir(), strZipName, new TCompress.OnCompressListener() {
			@Override
			public void onFinish(String zipPath) {
				l.onFinish(zipPath);
			}
		});
	}


}
