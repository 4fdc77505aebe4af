/*
 * Scans external storage for APK files on a background thread and lists them with installed
 * packages first. Each row has a checkbox for selecting files to delete, and tapping a
 * not-yet-installed row opens the system installer. The scan thread reports through a Handler
 * created in refreshList, using found, scanning and completed messages. That handler adds rows to
 * mPackageList and keeps the running count and total size. mSelectNum counts checked rows; the
 * row, select-all and delete paths each adjust it and call updateSelectState. A broadcast receiver
 * registered in the constructor and removed in onDestroy triggers a rescan, and onActivityResult
 * rechecks the row last sent to the installer.
 */
package com.galrevik.filemanager.app2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.broadcast.TBroadcastSender;
import com.galrevik.filemanager.listener.ActionBarListener;
import com.galrevik.filemanager.listener.OnFragmentChangeListener;
import com.galrevik.filemanager.ui.customview.TCheckBox;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PackageManager extends Pager implements ActionBarListener{

	private ListView mListView = null;
	private SimpleAdapter mPkgAdapter = null;
	private ArrayList<HashMap<String, Object>> mPackageList = null;
	private TextView mTextViewTitle = null;
	private Button mDeleteButton = null;
	private TCheckBox mSelectAll = null;
	private View mView = null;
	private Context mContext = null;
	private Activity mActivity = null;

	private boolean mFirstShow = true;
	/**
	 * Written by the scan thread when it finishes and read on the UI thread, hence volatile; true
	 * whenever no scan is running.
	 */
	private volatile boolean mIsLoadFinish = true;
	/**
	 * Set by onStop and cleared by onStart; handed to the search through SearchSdcardApk.isStop.
	 */
	private volatile boolean mIsStop = false;
	/**
	 * Number of rows whose checked flag is true. It is not recomputed from the list, so every path
	 * that changes a flag must adjust it as well.
	 */
	private volatile int mSelectNum = 0;
	private MyPackageRefreshReceiver mPackageRefreshReceiver = new MyPackageRefreshReceiver();

	/**
	 * File path of the row last handed to the system installer. updateInstallState matches rows
	 * against it and clears it only once the install is confirmed.
	 */
	private String mCurrentInstallingApk = null;
	/**
	 * Count and byte total of listed APKs, built up by scan messages, reduced by deletion and
	 * shown in the title through updateSizeInfo.
	 */
	private int mApkCount = 0;
	private long mApkTotalSize = 0;
	private OnFragmentChangeListener mFragmentChangeListener;

	public PackageManager(Activity activity) {
		mActivity = activity;
		LayoutInflater inflater = activity.getLayoutInflater();
		mView = inflater.inflate(R.layout.activity_package_manager, null);
		mContext = activity.getBaseContext();
		init();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(TBroadcastSender.ACTION_PACKAGE_REFRESH);
		// A refresh broadcast calls refreshList; the registration lasts until onDestroy
		// unregisters it.
		mActivity.registerReceiver(mPackageRefreshReceiver, intentFilter);
	}

	@Override
	public void onActivityResult(int nRequestCode, int nResultCode, Intent data) {
		// 6 is the request code used when a row opens the installer. The result code is ignored,
		// and success is judged by querying the package instead.
		if (nRequestCode == 6) {
			updateInstallState();
		}
	}

	@Override
	public View getView() {
		return mView;
	}

	@Override
	public void onStop() {
		mIsStop = true;
	}

	@Override
	public void onStart() {
		mIsStop = false;
	}

	@Override
	public void onDestroy() {
		mActivity.unregisterReceiver(mPackageRefreshReceiver);
	}

	class MyPackageRefreshReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshList();
		}
	}

	@Override
	public boolean isFirstShow() {
		return mFirstShow;
	}
	
	@Override
	public boolean isLoadFinish() {
		return mIsLoadFinish;
	}
	
	private void updateSizeInfo(int count, long size) {
		// Size is shown in megabytes: for example, 2 files totalling 5,242,880 bytes format as
		// count 2 and 5.0.
		mTextViewTitle.setText(String.format(mContext.getString(R.string.strPackageManagerScanCompleted), 
				count, (double)size / 1024 / 1024));
	}
	
	@Override
	public void refreshList() {	
		if (!mIsLoadFinish) {
			return;
		}
		// Cleared before the scan thread starts, so a second call returns above until this scan
		// is done.
		mIsLoadFinish = false;

		mFirstShow = false;
		mApkCount = 0;
		mApkTotalSize = 0;
		mPackageList.clear();
		mPkgAdapter.notifyDataSetChanged();
		// The rows come back unchecked, so the selection starts again from none.
		mSelectNum = 0;
		updateAllCheckBoxState();

		// The no-argument Handler binds to the calling thread's looper, so list and title changes
		// run there while the scan thread only posts messages.
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case PackageManager.MSG_APK_FOUND:
					ApkInfo apkinfo = (ApkInfo) msg.obj;
					addListItem(apkinfo);
					// The count and size are accumulated per message so that the completion title
					// reflects every file found.
					mApkCount++;
					mApkTotalSize += apkinfo.mFileSize;
					break;
				case PackageManager.MSG_SCAN_COMPLETED:
					updateSizeInfo(mApkCount, mApkTotalSize);
					break;
				case PackageManager.MSG_SCANNING:
					String strFileName = (String)msg.obj;
					mTextViewTitle.setText(String.format(mContext.getString(R.string.strPackageManagerScanning),
							strFileName));
					break;
				default:
					break;
				}
			}
		};
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				SearchSdcardApk searchSdcardApk = new SearchSdcardApk(
						mContext, handler);
				searchSdcardApk
						.search(Environment.getExternalStorageDirectory()
								.getPath(), 2, 0);
				// The completed message is queued on the same handler after every found message,
				// so the final title is set only after all rows are added.
				Message msg = new Message();
				msg.what = PackageManager.MSG_SCAN_COMPLETED;
				msg.obj = null;
				handler.sendMessage(msg);
				// Set only after the completed message is queued, so any refresh requested before
				// this point is ignored.
				mIsLoadFinish = true;
			}
		});
		thread.start();
	}

	/**
	 * Turns the search callbacks into handler messages so that results cross from the worker
	 * thread to the handler's thread.
	 */
	class SearchSdcardApk extends SearchApkFromPath {
		private Handler mHandler = null;

		public SearchSdcardApk(Context context, Handler handler) {
			super(context);
			mHandler = handler;
		}

		@Override
		public void apkFound(ApkInfo apkinfo) {
			// Null results are dropped, so the handler never receives a null ApkInfo.
			if (apkinfo != null) {
				Message msg = new Message();
				msg.what = PackageManager.MSG_APK_FOUND;
				msg.obj = apkinfo;
				mHandler.sendMessage(msg);
			}
		}

		@Override
		public void scanning(String strFileName) {
			Message msg = new Message();
			msg.what = PackageManager.MSG_SCANNING;
			msg.obj = strFileName;
			mHandler.sendMessage(msg);
		}

		@Override
		public boolean isStop() {
			return mIsStop;
		}
	}

	private void init() {
		mDeleteButton = (Button) mView.findViewById(R.id.idPackageManagerDelete);

		// ListView
		mPackageList = new ArrayList<HashMap<String, Object>>();
		mListView = (ListView) mView.findViewById(R.id.idPackageManagerInstalledPackageList);

		// Adapter
		String[] strAdapterFrom = { LIST_NODE_ICON,
				LIST_NODE_APK_DESC,
				LIST_NODE_PACKAGE_SIZE_DESC };
		int[] strAdapterTo = { R.id.layout_li_mtt_mbt_rcheckbox_limage,
				R.id.layout_li_mtt_mbt_rcheckbox_mttext,
				R.id.layout_li_mtt_mbt_rcheckbox_mbtext };

		mPkgAdapter = new MyAdapter(mContext, mPackageList,
				R.layout.layout_li_mtt_mbt_rcheckbox, strAdapterFrom,
				strAdapterTo);
		// 需要setViewBinder
		mPkgAdapter.setViewBinder(new MyListBinder());
		mListView.setAdapter(mPkgAdapter);

		mTextViewTitle = (TextView) mView.findViewById(R.id.idPackageManagerPackageCount);

		// delete button
		mDeleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//  delete list node and file
				if (isSelected()) {
					onDeleteButtonClick();
				} else {
					Toast.makeText(mContext, R.string.please_select_apk,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		mSelectAll = (TCheckBox) mView.findViewById(R.id.all_checkbox);
		mSelectAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPkgAdapter != null
						&& !mPkgAdapter.isEmpty()) {
					// The new state is computed from the box's current state and applied by hand,
					// then pushed to every row; nothing happens when the list is empty.
					boolean isSelectedAll = !mSelectAll.isChecked();
					mSelectAll.setChecked(isSelectedAll);
					onSelectAll(isSelectedAll);
				}
			}
		});
	}

	/**
	 * Binds each row's checkbox and installed/uninstalled flag from its map node and wires the row
	 * and checkbox clicks.
	 */
	private class MyAdapter extends SimpleAdapter {

		public MyAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View vRet = super.getView(position, convertView, parent);
			final TCheckBox cb = ((TCheckBox) vRet
					.findViewById(R.id.layout_li_mtt_mbt_rcheckbox_checkbox));

			final HashMap<String, Object> hmNode = (HashMap<String, Object>) this
					.getItem(position);
			// Every node must carry checked and install-type entries, which addListItem always
			// sets; a missing entry would fail on unboxing.
			Boolean blChecked = (Boolean) hmNode.get(LIST_NODE_CHECKED);
			final int nInstallType = (Integer) hmNode.get(LIST_NODE_INSTALL_TYPE);

			cb.setChecked(blChecked);
			// A checkbox tap flips the node's flag and moves mSelectNum by one, so the count stays
			// equal to the number of checked nodes.
			cb.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					boolean isChecked = !cb.isChecked();
					cb.setChecked(isChecked);
					hmNode.put(LIST_NODE_CHECKED, isChecked);
					mSelectNum += isChecked ? 1 : -1;
					updateSelectState();
				}
			});

			// 处理item选取
			vRet.setBackgroundResource(R.drawable.list_corner_shape);
			vRet.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Installed rows toggle selection on tap. Uninstalled rows open the installer
					// instead, so they can only be selected through their checkbox or select-all.
					if (nInstallType == ID_INSTALLED_PACKAGE) {
						boolean isChecked = !cb.isChecked();
						cb.setChecked(isChecked);
						hmNode.put(LIST_NODE_CHECKED, isChecked);
						mSelectNum += isChecked ? 1 : -1;
						updateSelectState();
					} else if (nInstallType == ID_UNINSTALLED_PACKAGE) {
						// 记录当前安装apk
						mCurrentInstallingApk = (String)hmNode.get(LIST_NODE_FILE_PATH);
						
						// 启动系统安装窗口
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(new File((String) hmNode.get(LIST_NODE_FILE_PATH))),
										"application/vnd.android.package-archive");
						// Request code 6 is the value onActivityResult checks before calling
						// updateInstallState.
						mActivity.startActivityForResult(intent, 6);
						
						// 安装完成后在onActivityResult中处理
					}
				}
			});

			TextView tvFlag = (TextView) vRet
					.findViewById(R.id.layout_li_mtt_mbt_rcheckbox_flag);
			tvFlag.setVisibility(View.VISIBLE);
			if (nInstallType == ID_INSTALLED_PACKAGE) {
				tvFlag.setTextAppearance(mContext,
						R.style.myTextApprearence_micro_light);
				tvFlag.setText(mContext
						.getString(R.string.strPackageManagerInstalled));
			} else if (nInstallType == ID_UNINSTALLED_PACKAGE) {
				tvFlag.setTextAppearance(mContext,
						R.style.myTextApprearence_micro_danger);
				tvFlag.setText(mContext
						.getString(R.string.strPackageManagerUninstalled));
			}

			return vRet;
		}
	}
	/**
	 * The box is checked only when at least one row is checked and the count equals mApkCount.
	 * With 3 APKs and 3 checked it is on; with 0 APKs it stays off.
	 */
	private void updateAllCheckBoxState() {
		TCheckBox cb = (TCheckBox) mView.findViewById(R.id.all_checkbox);
		if (!(mSelectNum == 0) && (mSelectNum == mApkCount)) {
			cb.setChecked(true);
		} else {
			cb.setChecked(false);
		}
	}

	/**
	 * Sets every node's flag and calls notifyDataSetChanged only if some flag actually changed.
	 * The count is then assigned directly as the list size or zero, not adjusted step by step.
	 */
	private void onSelectAll(boolean isSelectAll){
		boolean isChanged = false;
		for (Map<String, Object> nodeData : mPackageList) {
			boolean isOldState = (Boolean) nodeData
					.get(LIST_NODE_CHECKED);
			if (isOldState != isSelectAll){
				nodeData.put(LIST_NODE_CHECKED,isSelectAll);
				isChanged = true;
			}
		}
		if (isChanged){
			mPkgAdapter.notifyDataSetChanged();
		}
		mSelectNum = (isSelectAll)?mPackageList.size():0;
		updateSelectState();
	}
	
	/**
	 * Reads the node flags instead of mSelectNum; returns false for an empty list.
	 */
	private boolean isSelected() {
		for (HashMap<String, Object> map:mPackageList) {
			boolean isChecked = (boolean)map.get(LIST_NODE_CHECKED);
			if (isChecked) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Installed packages are inserted at the head and uninstalled ones appended. Installed rows
	 * therefore group at the top, in reverse order of discovery.
	 */
	private void addListItem(ApkInfo apkinfo) {
		Boolean blInstalled = AppManagerStatic.ifAppInstalled(mContext,
				apkinfo.mPackageName);

		HashMap<String, Object> hmNode = new HashMap<String, Object>();
		hmNode.put(LIST_NODE_ICON, apkinfo.mIcon);
		hmNode.put(LIST_NODE_APK_DESC, apkinfo.mAppName);
		hmNode.put(LIST_NODE_PACKAGE_NAME, apkinfo.mPackageName);
		hmNode.put(LIST_NODE_PACKAGE_SIZE, apkinfo.mFileSize);
		hmNode.put(LIST_NODE_PACKAGE_SIZE_DESC, String.format(mContext.getString(R.string.strPackageManagerPackageSize),
				(double)apkinfo.mFileSize / 1024 / 1024));
		hmNode.put(LIST_NODE_FILE_PATH, apkinfo.mFilePath);
		hmNode.put(LIST_NODE_CHECKED, false);

		if (blInstalled == true) {
			hmNode.put(LIST_NODE_INSTALL_TYPE, ID_INSTALLED_PACKAGE);
			mPackageList.add(0, hmNode);
			mPkgAdapter.notifyDataSetChanged();
		} else {
			hmNode.put(LIST_NODE_INSTALL_TYPE, ID_UNINSTALLED_PACKAGE);
			mPackageList.add(hmNode);
			mPkgAdapter.notifyDataSetChanged();
		}
	}

	private void onDeleteButtonClick() {
		// alert
		new AlertDialog.Builder(mActivity)
				.setTitle(mContext
						.getString(R.string.strPackageManagerDeletePackageTitle))
				.setMessage(
						mContext.getString(R.string.strPackageManagerDeletePackageContent))
				.setPositiveButton(mContext.getString(R.string.positive_btn), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Checked nodes are collected first and removed in a second pass, because
						// removing from alDataList while iterating it would throw
						// ConcurrentModificationException. A file is deleted only if it exists,
						// and its row is removed whatever delete returns.
						ArrayList<HashMap<String, Object>> alDataList = mPackageList;
						SimpleAdapter pkgAdapter = mPkgAdapter;

						// copy the selected(delete) items to a new list
						ArrayList<HashMap<String, Object>> alRemoveNodeList = new ArrayList<HashMap<String, Object>>();
						for (HashMap<String, Object> hmDataNode : alDataList) {
							Boolean blTmp = (Boolean) hmDataNode.get(LIST_NODE_CHECKED);
							if (blTmp.booleanValue() == true) {
								// delete file
								String strFullFilePath = (String) hmDataNode.get(LIST_NODE_FILE_PATH);
								File fFile = new File(strFullFilePath);
								if (fFile.exists()) {
									fFile.delete();
								}
								alRemoveNodeList.add(hmDataNode);
							}
						}
						// delete the selected(delete) items
						for (HashMap<String, Object> hmDataNode : alRemoveNodeList) {
							// Each removed node lowers the count by one and the total by its
							// stored byte size. For example, removing a 2,097,152-byte APK from a
							// 5,242,880-byte total leaves 3,145,728.
							mApkCount--;
							mApkTotalSize -= (long)hmDataNode.get(LIST_NODE_PACKAGE_SIZE);
							alDataList.remove(hmDataNode);
							pkgAdapter.notifyDataSetChanged();
						}
						// revert select state
						mSelectNum = 0;
						updateSelectState();
						// update title
						updateSizeInfo(mApkCount, mApkTotalSize);
					}
				})
				.setNegativeButton(mContext.getString(R.string.negative_btn),
						null).show();
	}
	@Override
	public void onDoneClick() {
		//  当点击ac的完成按钮，取消所有的选择
		onSelectAll(false);
	}
	@Override
	public void onSelectAllClick(boolean all) {
		onSelectAll(all);
	}
	public void setOnFragmentChangeListener(OnFragmentChangeListener listener) {
		mFragmentChangeListener = listener;
	}

	/**
	 * Same rule as updateAllCheckBoxState: false when nothing is selected or when fewer than all
	 * listed APKs are selected.
	 */
	private boolean isAllSelected() {
		if ((mSelectNum == 0) || (mSelectNum != mApkCount)) {
			return false;
			}
		return true;
	}

	/**
	 * The listener is optional; without one, only the select-all box is updated.
	 */
	private void updateSelectState() {
		//  更新 ActionBar 的选中数和全选按钮
		if(mFragmentChangeListener != null) {
			mFragmentChangeListener.setTopBarSelectedNum(mSelectNum);
			mFragmentChangeListener.onSelectAll(isAllSelected());
		}
		updateAllCheckBoxState();
	}

	/**
	 * Marks each row whose path matches the remembered file as installed, but only if the package
	 * is now reported installed, and then sends the refresh broadcast. If the install is not
	 * confirmed, the path is kept for the next result.
	 */
	private void updateInstallState() {
		if (mCurrentInstallingApk == null) {
			return;
		}
		boolean isInstallSuc = false;
		ArrayList<HashMap<String, Object>> alDataList = mPackageList;
		for (HashMap<String, Object> data : alDataList) {
			String apkPath = (String)data.get(LIST_NODE_FILE_PATH);
			if (mCurrentInstallingApk.equals(apkPath)) {
				// 判断是否安装成功
				String packageName = (String)data.get(LIST_NODE_PACKAGE_NAME);
				if (AppManagerStatic.ifAppInstalled(mContext, packageName)) {
					data.put(LIST_NODE_INSTALL_TYPE, ID_INSTALLED_PACKAGE);
					isInstallSuc = true;
				}
			}
		}
		if (isInstallSuc) {
			// 更新界面
			mPkgAdapter.notifyDataSetChanged();
			mCurrentInstallingApk = null;
			
			// 通知apk列表刷新
			TBroadcastSender.apkRefresh(mContext);
		}
	}
	/**
	 * what codes sent from the scan thread to the handler in refreshList.
	 */
	public static final int MSG_APK_FOUND = 0;
	public static final int MSG_SCANNING = 1;
	public static final int MSG_SCAN_COMPLETED = 2;

	// Adapter
	private static final String LIST_NODE_ICON = "icon";
	private static final String LIST_NODE_APK_DESC = "desc";
	private static final String LIST_NODE_PACKAGE_SIZE_DESC = "package_size_desc";

	private static final String LIST_NODE_CHECKED = "checked";
	private static final String LIST_NODE_INSTALL_TYPE = "install_type";
	private static final String LIST_NODE_FILE_PATH = "file_path"; // apk file
																	// full path
	private static final String LIST_NODE_PACKAGE_NAME = "package_name";
	private static final String LIST_NODE_PACKAGE_SIZE = "package_size";

	// install state
	private static final int ID_INSTALLED_PACKAGE = 0;
	private static final int ID_UNINSTALLED_PACKAGE = 1;
	
}
