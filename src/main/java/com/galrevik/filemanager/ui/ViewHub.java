/*
 * Static helpers that build the file manager's dialogs and set up list empty views and action-bar
 * overflow menus. Dialogs that change files hand the work to background tasks. Folder creation
 * goes through CreateFolderTask, deletion through TFileDelete, and renaming through an inline
 * AsyncTask that can fall back to a copy-and-move on the external SD card. The delete dialog fills
 * in its name and size text from two asynchronous sources and stops the size calculation when the
 * dialog goes away. The two overflow helpers share OVERFLOW_MENUITEM_ID so menu callbacks can
 * recognise the submenu they add.
 */
package com.galrevik.filemanager.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnShowListener;
import android.os.AsyncTask;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.common.SingleAsync;
import com.galrevik.filemanager.common.TCalcFolderSize;
import com.galrevik.filemanager.common.TFileDelete;
import com.galrevik.filemanager.common.TimeCostAnalyzer;
import com.galrevik.filemanager.common.Utils;
import com.galrevik.filemanager.core.TFile;
import com.galrevik.filemanager.core.TFileFactory;
import com.galrevik.filemanager.datacenter.MediaStoreUpdater;
import com.galrevik.filemanager.entities.BaseFile;
import com.galrevik.filemanager.listener.OnDialogFileDeleteListener;
import com.galrevik.filemanager.listener.OnFileCreateListener;
import com.galrevik.filemanager.listener.OnFileRenameListener;
import com.galrevik.filemanager.utils.FileCopyHelper;
import com.galrevik.filemanager.utils.FileUtils;
import com.galrevik.filemanager.utils.StringUtils;

import java.io.File;
import java.util.List;

public class ViewHub {

	/**
	 * Id of the overflow submenu item that addOverflowItems and addWhiteOverflowItems create, so
	 * callers can recognise it in their menu callbacks.
	 */
	public static final int OVERFLOW_MENUITEM_ID = 0x6F000001;

	/**
	 * Shows a single-line name field, prefilled with defaultName and the cursor placed at its end;
	 * the positive button starts CreateFolderTask and passes it the dialog so the task can dismiss
	 * it once the folder work is done.
	 */
	public static void showCreateFolderDialog(final Context context, final String curPath,
			final OnFileCreateListener listener, String defaultName) {

		final EditText text = new EditText(context);
		text.setSingleLine();

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		if (!Utils.strEmpty(defaultName)) {
			text.setText(defaultName);
			text.setSelection(defaultName.length());
		}

		builder.setTitle(R.string.dlg_title_create_folder)
				.setMessage(R.string.dlg_msg_create_folder).setIcon(null)
				.setView(text)
				.setPositiveButton(R.string.positive_btn, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						new CreateFolderTask(text, curPath, context, listener, dialog).execute();
					}
				});
		builder.setNegativeButton(R.string.negative_btn, new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog dlg = builder.create();
		// The keyboard is requested only once the dialog is shown, when the text field is attached
		// and can receive input.
		dlg.setOnShowListener(new OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				InputMethodManager imm = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(text, InputMethodManager.SHOW_IMPLICIT);
			}
		});
		dlg.show();
	}

	/**
	 * Same dialog with an empty name field.
	 */
	public static void showCreateFolderDialog(final Context context, String curPath,
			final OnFileCreateListener listener) {

		showCreateFolderDialog(context, curPath, listener, null);
	}

	/**
	 * Returns whatever text was typed, empty or not, to the listener with no validation; the
	 * listener decides what a usable name is.
	 */
	public static void showCreateNameDialog(final Context context, final String defaultName,
			final OnNewNameListener listener) {
		final EditText text = new EditText(context);
		if (!defaultName.equals("")) {
			text.setText(defaultName);
			text.setSelection(defaultName.length());
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.dlg_title_create_new_name)
				.setMessage(R.string.dlg_msg_create_path_name).setIcon(null)
				.setView(text)
				.setPositiveButton(R.string.positive_btn, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						String name = text.getText().toString();
						listener.onCreated(name);
					}
				});
		builder.setNegativeButton(R.string.negative_btn, new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}

	/**
	 * Asks for confirmation before deleting the named path; the listener's onDelete runs only when
	 * the positive button is pressed.
	 */
	public static void showDeleteDownloadPathDialog(final Context context, String name,
			final OnDialogFileDeleteListener changerListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.dlg_title_delete_file);
		builder.setMessage(String.format(context.getResources().getString(
				R.string.dlg_title_delete_x_path_name), name));
		builder.setPositiveButton(R.string.positive_btn, new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				changerListener.onDelete();
			}
		});
		builder.setNegativeButton(R.string.negative_btn, new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Confirmation dialog for deleting one or more files, with name and size text filled in
	 * asynchronously. TCalcFolderSize reports running totals through onProgress, while the code
	 * below sets initial text that those updates can later overwrite.
	 */
	public static void showDeleteFileDialog(final Context context, final List<BaseFile> fileList,
			final IFileOperator.OnDeleteListener listener) {

		View view = LayoutInflater.from(context).inflate(R.layout.delete_confirm_dialog, null);

		final TextView textName = (TextView) view.findViewById(R.id.text_name);
		final TextView textSize = (TextView) view.findViewById(R.id.text_size);

		final TCalcFolderSize calcFolderSize = new TCalcFolderSize();
		calcFolderSize.asynCalc(Utils.convert(context, fileList),
				new TCalcFolderSize.OnProgressListener() {

					@Override
					public boolean isStop() {
						// Always false, so the calculation runs until onStop is called from the
						// dialog's dismiss listener.
						return false;
					}

					@Override
					public void onProgress(long size, int count) {
						String strSize = Formatter.formatFileSize(context, size);
						// Count selects the text: with 1 only the size line uses the single-item
						// format; with more than 1 both lines switch to the multi-item format
						// built from the first file's name and the count; with 0 the plain
						// formatted size is shown.
						if (count == 1) {
							strSize = String.format(
									context.getResources().getString(
											R.string.dlg_msg_delete_titleSize), strSize);
						} else if (count > 1) {
							textName.setText(String.format(
									context.getResources().getString(
											R.string.dlg_msg_delete_mub_title), fileList.get(0)
											.getFileName(), count));
							strSize = String.format(
									context.getResources().getString(
											R.string.dlg_msg_delete_mub_titleSize), count, strSize);
						}
						textSize.setText(strSize);
					}
				});

		// A single entry needs a disk check to choose the folder or file wording, so it runs in
		// SingleAsync; for a folder the size line is left to the size calculator, for a plain file
		// it comes directly from getSize.
		if (fileList.size() == 1) {
			final BaseFile file = fileList.get(0);
			new SingleAsync<Boolean>().run(context, new SingleAsync.OnRunTask<Boolean>() {

				@Override
				public Boolean onRun() {
					return file.getFile(context).isDirectory();
				}

				@Override
				public void onFinish(Boolean result) {
					if (result) {
						textName.setText(String.format(context.getResources().getString(
								R.string.dlg_msg_delete_folder_title), file.getFileName()));
					} else {
						textName.setText(String.format(context.getResources().getString(
								R.string.dlg_msg_delete_title), file.getFileName()));
						textSize.setText(String.format(context.getResources().getString(
								R.string.dlg_msg_delete_titleSize),
								Formatter.formatFileSize(context, file.getSize())));
					}
				}
			});

		} else {
			// With several entries the text is built from the first entry's name and size and the
			// list length, for example three files give a count of 3 in both lines.
			final BaseFile file = fileList.get(0);
			textName.setText(String.format(context.getResources().getString(
					R.string.dlg_msg_delete_mub_title), file.getFileName(), fileList.size()));
			textSize.setText(String.format(context.getResources().getString(
					R.string.dlg_msg_delete_mub_titleSize), fileList.size(),
					Formatter.formatFileSize(context, file.getSize())));
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(view);
		builder.setTitle(R.string.dlg_title_delete_file);
		builder.setPositiveButton(R.string.positive_btn, new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The dialog is dismissed first, which also stops the size calculation through the
				// dismiss listener before deletion starts.
				TFileDelete.delete(context, fileList, listener);
			}
		});
		builder.setNegativeButton(R.string.negative_btn, new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dlg = builder.create();
		// Fires on every dismissal, whether by a button or by cancelling, so the size calculation
		// never outlives the dialog.
		dlg.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				calcFolderSize.onStop();
			}
		});
		dlg.show();
	}

	/**
	 * Rename dialog prefilled with the current name and the cursor at its end, or at 0 when the
	 * name is null. A blank entry only shows a toast. Any other entry starts a background rename,
	 * and the UI-thread step that reports the outcome may hand off to a copy-and-move instead.
	 */
	public static void showRenameFileDialog(final Context context, final BaseFile oldBaseFile,
			final OnFileRenameListener changeListener) {

		final EditText text = new EditText(context);
		final String fileName = oldBaseFile.getFileName();
		text.setSingleLine();
		text.setText(fileName);
		text.setSelection(fileName == null ? 0 : fileName.length());

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.dlg_title_rename);
		builder.setMessage(R.string.dlg_msg_rename);
		builder.setIcon(null);
		builder.setView(text).setPositiveButton(R.string.positive_btn, new OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, int which) {
				final String newName = text.getText().toString();

				if (StringUtils.isEmpty(newName)) {
					Utils.showToast(context, R.string.create_folder_null);
				} else {
					new AsyncTask<Void, Object, Boolean>() {
						@Override
						protected Boolean doInBackground(Void... params) {
							String curFileName = oldBaseFile.getFileName();
							TimeCostAnalyzer analyzer = new TimeCostAnalyzer("rename");
							analyzer.start();
							Boolean result = null;
							// When the name is unchanged, result stays null and no progress is
							// published. So neither a toast nor onRename happens, and the task
							// only dismisses the dialog.
							if (!curFileName.equals(newName)) {

								// The new file is placed in the old file's parent directory, so
								// renaming never moves the file elsewhere.
								TFile oldFile = oldBaseFile.getFile(context);
								TFile newFile = TFileFactory.newFile(context, oldFile.getParent()
										+ File.separator + newName);
								boolean bOK = FileUtils.renameFile(oldFile, newFile);

								analyzer.complete("rename finish");
								if (bOK) {
									String[] needUpdateFiles = {
											oldFile.getPath(),
											newFile.getPath()
									};

									// Both old and new paths go to the media store; isAdd is true
									// only when the result is not a directory.
									boolean isAdd = !newFile.isDirectory();
									analyzer.start();
									new MediaStoreUpdater().update(context, needUpdateFiles, isAdd);
									analyzer.complete("update db finish");
								}
								// Values are published in a fixed order, old path, new path,
								// success flag, which onProgressUpdate relies on when it casts
								// them.
								publishProgress(oldFile.getPath(), newFile.getPath(), bOK);
								result = bOK;
							}

							return result;
						}

						@Override
						protected void onPostExecute(Boolean result) {
							// Dismisses the dialog on every path, including the unchanged-name
							// case where no progress was published.
							dialog.dismiss();
							super.onPostExecute(result);
						}

						@Override
						protected void onProgressUpdate(Object... values) {
							final String oldFile = (String) values[0];
							final String newFile = (String) values[1];
							final boolean isSuc = (Boolean) values[2];
							// A plain rename can fail on the external SD card since KitKat; fall back to copy/move
							if (!isSuc && FileUtils.isExtSdCardFile(oldFile)
									&& Utils.hasKitKat()) {
								// In this branch the toast and onRename wait for the copy-and-move
								// to finish, with success judged by at least one pasted item.
								TPastedOrMove pm = new TPastedOrMove(context);
								pm.setOnPasteListener(new TPastedOrMove.OnPasterListener() {

									@Override
									public void onSingleCopyFinish(BaseFile srcBaseFile,
											TFile destFile, boolean isSuc) {
									}

									@Override
									public void onFinish(int pastedNum) {
										boolean isSuc = pastedNum > 0;
										Utils.showToast(context,
												isSuc ? R.string.toast_rename_suc
														: R.string.toast_rename_failed);
										// Receives the same old and new paths as the direct
										// branch, whether or not the operation succeeded.
										changeListener.onRename(oldFile, newFile);
									}
								});
								pm.setTitle(R.string.dialog_title_extsdcard_rename);
								pm.start(new FileCopyHelper.CopyBaseFile(oldBaseFile.getFile(context), newName),
										new File(oldFile).getParent(), true);
							} else {
								// onRename is called even when the rename failed, so the listener
								// gets the paths in both outcomes.
								Utils.showToast(context,
										isSuc ? R.string.toast_rename_suc
												: R.string.toast_rename_failed);
								changeListener.onRename(oldFile, newFile);
							}
							super.onProgressUpdate(values);
						}

					}.execute();
				}
			}
		});
		builder.setNegativeButton(R.string.negative_btn, new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog dlg = builder.create();
		dlg.setOnShowListener(new OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				InputMethodManager imm = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(text, InputMethodManager.SHOW_IMPLICIT);
			}
		});
		dlg.show();
	}

	/**
	 * Adds a centered tip text as the list's empty view, at most once, because an existing empty
	 * view skips all work. The tip is inserted into the parent only for a RelativeLayout or
	 * FrameLayout; for any other parent it is set as the empty view without being added.
	 */
	public static void setEmptyView(Context context, AbsListView view, int txtResId) {
		if (view.getEmptyView() == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewGroup parentView = (ViewGroup) view.getParent();
			View v = inflater.inflate(R.layout.layout_empty_tip, null);
			TextView tv = (TextView) v.findViewById(R.id.text);
			tv.setText(txtResId);
			if (parentView instanceof RelativeLayout) {
				RelativeLayout.LayoutParams pars = new LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				pars.addRule(RelativeLayout.CENTER_IN_PARENT);
				parentView.addView(v, pars);
			} else if (parentView instanceof FrameLayout) {
				FrameLayout.LayoutParams pars = new FrameLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				pars.gravity = Gravity.CENTER;
				parentView.addView(v, pars);
			}
			view.setEmptyView(v);
		}
	}

	/**
	 * Clears the menu before adding the overflow submenu.
	 */
	public static void addOverflowItems(Menu menu, int... itemTitleResIds) {
		addOverflowItems(menu, true, itemTitleResIds);
	}

	/**
	 * Adds one submenu with OVERFLOW_MENUITEM_ID and an empty title, and one child item per title
	 * resource. The children are added with no id of their own, so callers tell them apart by
	 * title. For example, two resource ids with clearMenu true leave the menu holding just one
	 * always-visible overflow button with two entries.
	 */
	public static void addOverflowItems(Menu menu, boolean clearMenu, int... itemTitleResIds) {
		if (clearMenu)
			menu.clear();
		SubMenu subMenu = menu.addSubMenu(Menu.NONE, OVERFLOW_MENUITEM_ID, Menu.NONE, "");
		for (Integer resId : itemTitleResIds)
			subMenu.add(resId);

		MenuItem subMenuItem = subMenu.getItem();
		subMenuItem.setIcon(R.drawable.ic_action_overflow);
		subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
				| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	/**
	 * Same as addOverflowItems except for the white overflow icon.
	 */
	public static void addWhiteOverflowItems(Menu menu, boolean clearMenu, int... itemTitleResIds) {
		if (clearMenu)
			menu.clear();
		SubMenu subMenu = menu.addSubMenu(Menu.NONE, OVERFLOW_MENUITEM_ID, Menu.NONE, "");
		for (Integer resId : itemTitleResIds)
			subMenu.add(resId);

		MenuItem subMenuItem = subMenu.getItem();
		subMenuItem.setIcon(R.drawable.ic_action_overflow_white);
		subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
				| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	/**
	 * One-button warning shown when a change on the external SD card has failed.
	 */
	public static void showExtSdcardOperateFailedDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.warning);
		builder.setMessage(R.string.dlg_msg_extSdCard_changeFile_failed);
		builder.setPositiveButton(R.string.positive_btn, new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		});
		builder.create().show();
	}

	/**
	 * Callback for showCreateNameDialog, receiving the raw typed text.
	 */
	public interface OnNewNameListener {
		public void onCreated(String name);
	}

}
