/*
 * Fills a panel with rows for a path's permission mode, owner and group, and lets the user change
 * them through dialogs. The constructor binds three view holders, and setPermissionData stores a
 * FileStatData and writes its values into them. Each change button opens a dialog, and its result
 * is written back into mPermissionData and redrawn through setPermissionData. setPermissionData
 * must therefore be called before any change result arrives. The change area is hidden unless the
 * path is local, the device is a root environment and root is enabled in the settings.
 */
package com.galrevik.filemanager.ui.customview;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.common.SpConfig;
import com.galrevik.filemanager.common.TFilePermissionSetDialog;
import com.galrevik.filemanager.common.TUserGoupData;
import com.galrevik.filemanager.common.TUserGroupSetDialog;
import com.galrevik.filemanager.core.TFile;
import com.galrevik.filemanager.core.TFileFactory;
import com.galrevik.filemanager.core.TRootChecker;
import com.galrevik.filemanager.nativeinterface.FileStatData;
import com.galrevik.filemanager.utils.FileUtils;

import java.util.List;

/**
 * 权限显示和修改
 *
 */
public class TPermissionShowAndChange {
	private Context mContext;
	private FragmentActivity mActivity;
	private String mPath;
	private PermissionViewHolder[] mPermissionViewHolders;
	private FileStatData mPermissionData;
	private View mDivideLine;

	public TPermissionShowAndChange(FragmentActivity activity,
			String path, View permissionView) {
		// The base context is used for settings, toasts, loading users and groups, and opening the
		// root file.
		mContext = activity.getBaseContext();
		mActivity = activity;
		mPath = path;
		mDivideLine = permissionView.findViewById(R.id.privilege_divideline);
        mPermissionViewHolders = initPermissionViewHolders(permissionView);
        
        //只有root环境和本地路径可以修改文件的权限、属主、属组。
        TRootChecker rootChecker = TRootChecker.getSingleton();
        boolean isRootOpened = SpConfig.isRootOpened(mContext);
        // Failing any one of the three checks hides both the divider and the privilege section.
        if (!FileUtils.isLocalPath(path) || !rootChecker.isRootEnvironment() || !isRootOpened) {
        	mDivideLine.setVisibility(View.GONE);
        	permissionView.findViewById(R.id.privilege).setVisibility(View.GONE);
        }
		
	}

	/**
	 * Returns the holders in the fixed order mode, owner, group, which setPermissionData indexes
	 * as 0, 1 and 2.
	 */
	private PermissionViewHolder[] initPermissionViewHolders(View contentView) {
		final PermissionViewHolder auth = initPermissionViewHolder(
				contentView.findViewById(R.id.permission));
		auth.name.setText(R.string.file_permissions);
		auth.content.setText("- - -");
		auth.changeBt.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TFilePermissionSetDialog dialog = new TFilePermissionSetDialog();
						dialog.setPath(mPath);
						dialog.setOnPermissionChanged(new TFilePermissionSetDialog.OnPermissionChangedListener() {
									@Override
									public void changed(long newMode) {
										// Only the mode is replaced, then the whole panel is
										// redrawn from mPermissionData.
										mPermissionData.mMode = newMode;
										setPermissionData(mPermissionData);
									}
								});
						dialog.show(mActivity.getSupportFragmentManager(), "dialog_permission_set");
					}
				});

		final PermissionViewHolder owner = initPermissionViewHolder(
				contentView.findViewById(R.id.owner));
		owner.name.setText(R.string.file_owner);
		owner.content.setText("- - -");
		owner.changeBt.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Role 1 is the owner and role 2 the group. The tag holds the current name
						// set by setPermissionData and is passed on as the default choice.
						changePermission(1, (String) v.getTag());
					}
				});

		final PermissionViewHolder group = initPermissionViewHolder(
				contentView.findViewById(R.id.group));
		group.name.setText(R.string.file_group);
		group.content.setText("- - -");
		group.changeBt.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						changePermission(2, (String) v.getTag());
					}
				});
		return new PermissionViewHolder[] {
				auth, owner, group
			};
	}

	private PermissionViewHolder initPermissionViewHolder(View view) {
		PermissionViewHolder viewHolder = new PermissionViewHolder();
		viewHolder.name = (TextView) view.findViewById(R.id.name);
		viewHolder.content = (TextView) view.findViewById(R.id.content);
		viewHolder.changeBt = (Button) view.findViewById(R.id.bt_change);
		return viewHolder;
	}

	public void setPermissionData(FileStatData permissionData) {
		mPermissionData = permissionData;
		String permision = FileStatData.getPermissionDesc(permissionData.mMode);
		mPermissionViewHolders[0].content.setText(permision);

		String ownerName = permissionData.mUserName;
		mPermissionViewHolders[1].content.setText(ownerName);
		// The name is stored on the button so that its click handler can read it without access to
		// mPermissionData.
		mPermissionViewHolders[1].changeBt.setTag(ownerName);

		String groupName = permissionData.mGroupName;
		mPermissionViewHolders[2].content.setText(groupName);
		mPermissionViewHolders[2].changeBt.setTag(groupName);
	}

	/**
	 * Loads every user and group entry off the UI thread; when the result is null, no dialog is
	 * shown.
	 */
	private void changePermission(final int role, final String defaultValue) {
		new AsyncTask<Void, Void, List<TUserGoupData.Data>>() {
			protected List<TUserGoupData.Data> doInBackground(Void... arg0) {
				return TUserGoupData.getAll(mContext);
			};

			protected void onPostExecute(List<TUserGoupData.Data> result) {
				if (null != result) {
					TUserGroupSetDialog dialog = new TUserGroupSetDialog();
					dialog.setOnSelectedListener(new TUserGroupSetDialog.OnSelectedListener() {
								@Override
								public void onSelected(long id, String name) {
									asynChangePermission(role, id, name);
								}
							});
					// Role 2 gets the group title; any other role gets the owner title.
					dialog.setTitle(2 == role? R.string.dialog_title_change_group : R.string.dialog_title_change_owner);
					dialog.setData(result, defaultValue);
					dialog.show(mActivity.getSupportFragmentManager(), "dialog_permission_set");
					super.onPostExecute(result);
				}
			};
		}.execute();
	}

	private void asynChangePermission(final int role, final long id, final String name) {
		new AsyncTask<Void, Void, Boolean>() {
			protected Boolean doInBackground(Void... arg0) {
				TFile file = TFileFactory
						.newRootFile(mContext, mPath);
				// Role 1 passes the id as the first argument and role 2 as the second, with -1 in
				// the other places. Any other role returns false without touching the file.
				return 1 ==role ? file.changeMode(id, -1L, -1L)
						: 2 == role? file.changeMode(-1L, id, -1L): false;
			};

			protected void onPostExecute(Boolean result) {
				// Every role other than 1 is treated as the group here.
				boolean isOwner = 1 == role;
				if (result) {
					if (isOwner) {
						// The local copy changes only after the file change succeeded, so the
						// panel keeps matching the file.
						mPermissionData.mUserId = id;
						mPermissionData.mUserName = name;
					} else {
						mPermissionData.mGroupId = id;
						mPermissionData.mGroupName = name;
					}
					setPermissionData(mPermissionData);
				} else {
					int tip = isOwner? R.string.toast_change_owner_failed
							: R.string.toast_change_group_failed;
					Toast.makeText(mContext, tip, Toast.LENGTH_SHORT).show();
				}
				super.onPostExecute(result);
			};
		}.execute();
	}

	/**
	 * Holds the label, the value text and the change button of one panel row.
	 */
	class PermissionViewHolder {
		public TextView name;
		public TextView content;
		public Button changeBt;
	}
}
