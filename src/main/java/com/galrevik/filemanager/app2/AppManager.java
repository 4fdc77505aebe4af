/*
 * Lists the device's launcher apps of one kind, user or system, with icon and size, and lets the
 * user select rows to uninstall or to back up their APK files. refreshList clears the list and
 * starts a worker thread. The worker queries launcher activities through the PackageManager,
 * builds one row map per package and posts it to a Handler, which appends the row and updates the
 * totals on the thread that called refreshList. The row list, the selection count, the app count
 * and the size total are shared by the handler, the click listeners and the uninstall callbacks,
 * which keep them in step. A broadcast receiver registered in the constructor reruns the scan, and
 * onDestroy must be called to unregister it.
 */
package com.galrevik.filemanager.app2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.broadcast.TBroadcastSender;
import com.galrevik.filemanager.common.TSlientUninstallApp;
import com.galrevik.filemanager.common.Utils;
import com.galrevik.filemanager.core.TFile;
import com.galrevik.filemanager.core.TFileFactory;
import com.galrevik.filemanager.entities.BaseFile;
import com.galrevik.filemanager.listener.ActionBarListener;
import com.galrevik.filemanager.listener.OnFragmentChangeListener;
import com.galrevik.filemanager.ui.TPastedOrMove;
import com.galrevik.filemanager.ui.customview.TCheckBox;
import com.galrevik.filemanager.utils.FileCopyHelper;
import com.galrevik.filemanager.utils.ISortListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * app manager
 *
 */
public class AppManager extends Pager implements ActionBarListener{
	
	private static final String TAG  = "AppManager";
	
	/** normal start activity for result */
	private static final int ACTIVITY_RESULT_NORMAL  = 0;
	
	/** show user app */
	public static final int TYPE_USER_APP = 0;
	/**
	 * Each row stores one of these type values under LIST_ITEM_TYPE, and each is also a valid
	 * mShowType for choosing which rows are kept.
	 */
	public static final int TYPE_SYSTEM_APP = 1;
	
	
	/** handler message type */
	private static final int MSG_INSERT_ITEM = 0;
	/**
	 * Handler message codes: the worker sends one MSG_INSERT_ITEM per row, then a single
	 * MSG_SCAN_COMPLETED.
	 */
	private static final int MSG_SCAN_COMPLETED = 1;
	
	
	private ListView mListView = null;
	private TextView mTextView = null;
	
	/**
	 * Keys of each row map. The first four are bound to row views through strFrom in init. The
	 * rest carry the data used by uninstall, backup and the totals.
	 */
	private static final String LIST_ITEM_APP_NAME = "app_name";
	private static final String LIST_ITEM_APP_PACKAGE_SIZE = "package_size";
	private static final String LIST_ITEM_APP_ICON = "app_icon";
	private static final String LIST_ITEM_CHECKBOX = "checkbox";
	private static final String LIST_ITEM_PACKAGE_NAME = "package_name";
	private static final String LIST_ITEM_TYPE = "item_type";  // system app or user app
	/**
	 * Holds the size in MiB as a Double so totals can be added and subtracted, while
	 * LIST_ITEM_APP_PACKAGE_SIZE holds the same value as display text.
	 */
	private static final String LIST_ITEM_APP_SIZE_F = "app_size_f";
	private static final String LIST_ITEM_APP_INFO = "app_info";
	/**
	 * Backing list of mListAdapter. The worker thread only builds row maps; rows are added to this
	 * list by the handler.
	 */
	private ArrayList<HashMap<String, Object>> mArrayList = new ArrayList<HashMap<String, Object>>();
	private SimpleAdapter mListAdapter = null;
	
	/**
	 * Used by the worker to get a PackageStats for each package it lists.
	 */
	private PackageInfoGetter mPackageInfoGetter = new PackageInfoGetter();
	
	/**
	 * Fixed at construction; rows whose type differs from this value are never added.
	 */
	private int mShowType = TYPE_USER_APP;
	private Activity mActivity = null;
	private View mView = null;
	private Context mContext = null;
	/**
	 * Stays true until the first refreshList call.
	 */
	private boolean mFirstShow = true;
	/**
	 * Volatile because the worker thread sets it back to true while the UI thread reads it. While
	 * it is false, refreshList returns at once.
	 */
	private volatile boolean mIsLoadFinish = true;
	/**
	 * Polled by the worker loop so a scan stops early after onStop. The completion message is
	 * still sent, leaving a partial list.
	 */
	private volatile boolean mIsStop = false;
	/**
	 * Number of checked rows. Click handlers, onSelectAll, onActivityResult and the uninstall
	 * callback adjust it by hand rather than recounting.
	 */
	private volatile int mSelectNum = 0;
	
	private MyAPPRefreshReceiver mAppRefreshReceiver = new MyAPPRefreshReceiver();
	
	// the total number of app manager 
	private int mAppCount = 0;
	// the total size of app manager (unit : M)
	private double mAppSize = 0;
	
	private OnFragmentChangeListener mFragmentChangeListener;
	
	
	/**
	 * init runs before the receiver is registered, so the adapter exists before any refresh
	 * broadcast can arrive. The list stays empty until refreshList is called.
	 */
	public AppManager(Activity activity, int nShowType) {
		mActivity = activity;
		mShowType = nShowType;
		mView = activity.getLayoutInflater().inflate(R.layout.activity_app_manager, null);
		mContext = activity.getBaseContext();
		init();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(TBroadcastSender.ACTION_APP_REFRESH);
		mActivity.registerReceiver(mAppRefreshReceiver, filter);
	}
	
	/**
	 * Request code 0 is used both for the app details screen and for the uninstall intent. The
	 * result code is ignored; each selected row is checked against the installed packages instead.
	 * Example: with 3 rows selected and 1 uninstalled, that row is removed, mAppCount drops by 1,
	 * mAppSize drops by its MiB, the other two are unchecked, and mSelectNum goes from 3 to 0.
	 */
	@Override
	public void onActivityResult(int nRequestCode, int nResultCode, Intent data) {
		switch (nRequestCode) {
		case ACTIVITY_RESULT_NORMAL:
			Iterator<HashMap<String, Object>> iter = mArrayList.iterator();
			while (iter.hasNext()) {
				HashMap<String, Object> nodeData = iter.next();
				// The worker stores a Boolean under this key in every row, so the unboxing cast
				// holds.
				boolean isSelected = (Boolean) nodeData.get(LIST_ITEM_CHECKBOX);
				String packageName = (String) nodeData.get(LIST_ITEM_PACKAGE_NAME);
				if (isSelected) {
					if (!AppManagerStatic.ifAppInstalled(mContext, packageName)) {
						iter.remove();
						--mAppCount;
						mAppSize -= (Double) nodeData.get(LIST_ITEM_APP_SIZE_F);
					} else {
						nodeData.put(LIST_ITEM_CHECKBOX, false);
					}
					--mSelectNum;
				}
			}
			mListAdapter.notifyDataSetChanged();
			// Refreshes the summary text, the header checkbox and the top bar from the adjusted
			// counters.
			updateState();
			
			
			// send package refresh broadcast
			TBroadcastSender.packageRefresh(mContext);
			break;

		default:
			break;
		}
	}
	
	private void updateState() {
		updateSizeInfo(mAppCount, mAppSize);
		updateAllCheckBoxState();
		updateSelectState();
	}
	
	/**
	 * The format string receives the count and the MiB total, e.g. 12 apps and 340.5.
	 */
	private void updateSizeInfo(int count, double size) {
		mTextView.setText(String.format(mContext.getString(R.string.strAppManagerScanCompleted),
				count,
				size));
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
		mActivity.unregisterReceiver(mAppRefreshReceiver);
	}
	
	@Override
	public boolean isFirstShow() {
		return mFirstShow;
	}
	
	@Override
	public boolean isLoadFinish() {
		return mIsLoadFinish;
	}
	
	/**
	 * The adapter maps the four keys in strFrom, in order, to the four view ids.
	 */
	private void init() {
		mListView = (ListView) mView.findViewById(R.id.activity_app_manager_listview);
		mTextView = (TextView) mView.findViewById(R.id.activity_app_manager_textview);
		
		String strFrom[] = {
				LIST_ITEM_APP_NAME,
				LIST_ITEM_APP_PACKAGE_SIZE,
				LIST_ITEM_APP_ICON,
				LIST_ITEM_CHECKBOX
		};
		
		mListAdapter = new SimpleAdapter(
				mContext, 
				mArrayList, 
				R.layout.layout_li_mtt_mbt_rbutton,
				strFrom,
				new int[] {R.id.layout_li_mtt_mbt_rbutton_mttext,
						R.id.layout_li_mtt_mbt_rbutton_mbtext,
						R.id.layout_li_mtt_mbt_rbutton_limage,
						R.id.checkbox}) {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
			    // super.getView binds the row's values. The listeners below are then set again
			    // each time, because recycled views carry listeners for an earlier position.
			    View vRet = super.getView(position, convertView, parent);
			    vRet.setBackgroundResource(R.drawable.list_corner_shape);
			    // The row map is kept as the tag so the row click handler can read the package
			    // name from the view.
			    vRet.setTag(mArrayList.get(position));
			    TCheckBox checkbox = (TCheckBox) vRet.findViewById(R.id.checkbox);
			    checkbox.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						HashMap<String, Object> hmNode = mArrayList.get(position);
						boolean isSelected = (Boolean) hmNode.get(LIST_ITEM_CHECKBOX);
						isSelected = !isSelected;
						hmNode.put(LIST_ITEM_CHECKBOX, isSelected);
						((TCheckBox)v).setChecked(isSelected);
						// Keeps mSelectNum in step with the flags so the header checkbox and the
						// top bar count agree.
						mSelectNum += isSelected ? 1 : -1;
						updateSelectState();
						updateAllCheckBoxState();
					}
				});
			    // Opens the system details screen for the package. On return, onActivityResult
			    // reconciles any selected rows.
			    vRet.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String packageName = (String) ((HashMap<String, Object>) v.getTag()).get(LIST_ITEM_PACKAGE_NAME);
						Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						Uri uri = Uri.fromParts("package", packageName, null);
						intent.setData(uri);
						mActivity.startActivityForResult(intent, ACTIVITY_RESULT_NORMAL);
					}
				});
		        
			    return vRet;
			}
		};
		mListAdapter.setViewBinder(new MyListBinder());
		mListView.setAdapter(mListAdapter);
		
		Button btnBackup = (Button) mView.findViewById(R.id.app_all_backup);
		btnBackup.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				batchBackup();
			}
		});
		Button btnUnInstall = (Button) mView.findViewById(R.id.app_all_uninstall);
		btnUnInstall.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				tryBatchUnInstall();
			}
		});
		
		// The header checkbox toggles itself and then applies the new state to every row. Nothing
		// happens when the list is empty.
		TCheckBox allCheckBox = (TCheckBox) mView.findViewById(R.id.all_checkbox);
		allCheckBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mListAdapter == null || mListAdapter.isEmpty()) {
					return;
				}
				
				boolean isSelected = ((TCheckBox)v).isChecked();
				isSelected = !isSelected;
				((TCheckBox)v).setChecked(isSelected);
				
				onSelectAll(isSelected);
			}
		});
	}
	
	/**
	 * Checked only when every row is selected and at least one exists. For example, 0 of 0 stays
	 * unchecked and 4 of 5 stays unchecked.
	 */
	private void updateAllCheckBoxState() {
		TCheckBox allCheckBox = (TCheckBox) mView.findViewById(R.id.all_checkbox);
		if (mSelectNum == 0 ||  mSelectNum != mAppCount) {
			allCheckBox.setChecked(false);
		} else {
			allCheckBox.setChecked(true);
		}
	}
	
	/**
	 * The adapter is notified only if some row actually flipped. mSelectNum is then set to the
	 * adapter count or to 0 rather than being counted row by row.
	 */
	private void onSelectAll(boolean isSelected) {
		boolean isChanged = false;
		for (Map<String, Object> nodeData : mArrayList) {
			boolean isOldState = (Boolean) nodeData.get(LIST_ITEM_CHECKBOX);
			if (isOldState == isSelected) {
				// state no change
				continue;
			}
			nodeData.put(LIST_ITEM_CHECKBOX, isSelected);
			isChanged = true;
		}
		if (isChanged) {
			mListAdapter.notifyDataSetChanged();
		}
		
		mSelectNum = isSelected ? mListAdapter.getCount() : 0;
		updateSelectState();
	}
	
	/**
	 * For system apps the user must confirm in a warning dialog before anything is uninstalled.
	 * For user apps it proceeds at once. Any other show type does nothing.
	 */
	private void tryBatchUnInstall() {
		if (mShowType == TYPE_SYSTEM_APP) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle(R.string.warning);
			builder.setMessage(R.string.dlg_msg_uinstall_sys_app);
			builder.setPositiveButton(R.string.positive_btn, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					batchUnInstall();
				}
			});
			builder.setNegativeButton(R.string.negative_btn, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			AlertDialog dialog = builder.create();
			dialog.show();
		} else if (mShowType == TYPE_USER_APP) {
			batchUnInstall();
		}
	}
	
	/**
	 * Handles each selected row by its stored type. A user app gets the system ACTION_DELETE
	 * screen, with reconciliation in onActivityResult. A system app is passed to
	 * TSlientUninstallApp with its APK path and class name, and the result is handled in the
	 * callback.
	 */
	private void batchUnInstall() {
		Iterator<HashMap<String, Object>> iter = mArrayList.iterator();
		while (iter.hasNext()) {
			final Map<String, Object> nodeData = iter.next();
			boolean isSelected = (Boolean) nodeData.get(LIST_ITEM_CHECKBOX);
			if (isSelected) {
				final String packageName = (String) nodeData.get(LIST_ITEM_PACKAGE_NAME);
				int appType = (Integer) nodeData.get(LIST_ITEM_TYPE);
				if (appType == TYPE_USER_APP) {
					Intent intent = new Intent(Intent.ACTION_DELETE);
					Uri uri = Uri.fromParts("package", packageName, null);
					intent.setData(uri);
					mActivity.startActivityForResult(intent, ACTIVITY_RESULT_NORMAL);
				} else if (appType == TYPE_SYSTEM_APP) {
					MyAppInfo appInfo = (MyAppInfo) nodeData.get(LIST_ITEM_APP_INFO);
					TSlientUninstallApp slientUinstall = new TSlientUninstallApp(mActivity);
					// Removes the row by package name, not by position, since the list may have
					// changed by the time the callback runs. On failure the row is only unchecked.
					// In both cases one selection is released and the totals are redrawn.
					slientUinstall.setOnUninstallListener(new TSlientUninstallApp.OnUninstallListener() {
						
						@Override
						public void onUinstallFinish(boolean isSuc) {
							if (isSuc) {
								deleteItem(packageName);
								--mAppCount;
								mAppSize -= (Double) nodeData.get(LIST_ITEM_APP_SIZE_F);
							} else {
								nodeData.put(LIST_ITEM_CHECKBOX, false);
							}
							--mSelectNum;
							mListAdapter.notifyDataSetChanged();
							updateState();
							
							// send package refresh broadcast
							TBroadcastSender.packageRefresh(mContext);
						}
					});
					slientUinstall.uninstall(packageName, appInfo.packagePath, appInfo.className);
				}
			}
		}
	}
	
	/**
	 * delete item by package name
	 * @param packageName
	 */
	private void deleteItem(String packageName) {
		// Stops at the first match. Package names are unique within a scan because the worker
		// skips repeated packages.
		Iterator<HashMap<String, Object>> iter = mArrayList.iterator();
		while (iter.hasNext()) {
			Map<String, Object> nodeData = iter.next();
			String pkn = (String) nodeData.get(LIST_ITEM_PACKAGE_NAME);
			if (pkn.equals(packageName)) {
				iter.remove();
				break;
			}
		}
	}
	
	@Override
	public void refreshList() {
		
		// refresh
		if (!mIsLoadFinish)
			return;
		// Cleared here, before the worker starts, so a second call returns above until the scan
		// has queued its completion message and set it back to true.
		mIsLoadFinish = false;
		
		// Totals, rows and the selection are reset before the rescan, so the counts are rebuilt
		// from zero.
		mFirstShow = false;
		mAppCount = 0;
		mAppSize = 0;
		mSelectNum = 0;
		mArrayList.clear();
		mListAdapter.notifyDataSetChanged();
		
		// A no-argument Handler is bound to the looper of the thread calling refreshList, so rows
		// are added and views updated there, in the order the worker sent them.
		final Handler handler = new Handler() {
			
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_INSERT_ITEM:
					HashMap<String, Object> hmNode;
					hmNode = (HashMap<String, Object>) msg.obj;
					// set textview content
					mTextView.setText(String.format(mContext.getString(R.string.processManageScanning),
							(String) hmNode.get(LIST_ITEM_APP_NAME)));
					// Rows are inserted at index 0, so the list ends up in reverse scan order.
					if (mShowType == (Integer) hmNode.get(LIST_ITEM_TYPE)) {
						++mAppCount;
						mAppSize += (Double) hmNode.get(LIST_ITEM_APP_SIZE_F);
						mArrayList.add(0, hmNode);
						mListAdapter.notifyDataSetChanged();
					}
					break;
					
				// The summary and the selection widgets are refreshed once, after all earlier
				// insert messages have been handled.
				case MSG_SCAN_COMPLETED:
					updateSizeInfo(mAppCount, mAppSize);
					updateAllCheckBoxState();
					updateSelectState();
					break;
				}
			}
			
		};
		
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				android.content.pm.PackageManager pm = mContext.getPackageManager();
				 
			    // Only packages with a launcher activity are found. A package with several such
			    // activities appears more than once, hence the name set below.
			    Intent intent = new Intent(Intent.ACTION_MAIN, null);
			    intent.addCategory(Intent.CATEGORY_LAUNCHER);
			    List<ResolveInfo> infoList = pm.queryIntentActivities(intent, 0);
			     
			    Set<String> packageNameSet = new HashSet<String>();
			    if (infoList != null) {
				    for (ResolveInfo data : infoList) {
				    	// An onStop during the scan ends the loop early, and the code still falls
				    	// through to the completion message.
				    	if (mIsStop) {
				    		break;
				    	}
			            ApplicationInfo appinfo = data.activityInfo.applicationInfo;
			            if (!packageNameSet.contains(appinfo.packageName)) {
			                packageNameSet.add(appinfo.packageName);
			                int appType;
				            // FLAG_SYSTEM decides the type: any app without it counts as a user
				            // app.
				            if ((appinfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				                appType = TYPE_USER_APP;
				            } else {
				            	appType = TYPE_SYSTEM_APP;
				            }
				            
				            if (appType == mShowType) {
				            	HashMap<String, Object> hmNode = new HashMap<String, Object>();
				            	hmNode.put(LIST_ITEM_APP_NAME, appinfo.loadLabel(pm).toString());
				            	hmNode.put(LIST_ITEM_TYPE, appType);
				            	
				            	Drawable icon;
								// If loading the icon runs out of memory, a bundled default icon
								// is used so the row is still listed.
								try {
									icon = pm.getApplicationIcon(appinfo);
								} catch (OutOfMemoryError e) {
									e.printStackTrace();
									icon = mContext.getResources().getDrawable(R.drawable.ic_default_app);
								}
				            	hmNode.put(LIST_ITEM_APP_ICON, icon);
				            	// Cache, code and data bytes are summed and divided by 1,048,576
				            	// to give MiB. For example, 5,242,880 bytes gives 5.0.
				            	PackageStats ps = mPackageInfoGetter.getpkginfo(appinfo.packageName, pm);
				            	hmNode.put(LIST_ITEM_APP_PACKAGE_SIZE, String.format(
				            			mContext.getString(R.string.strAppManagerPackageSize),
				            			(ps.cacheSize + ps.codeSize + ps.dataSize) / 1.048576E06));
				            	hmNode.put(LIST_ITEM_APP_SIZE_F, (ps.cacheSize + ps.codeSize + ps.dataSize) / 1.048576E06);
				            	hmNode.put(LIST_ITEM_PACKAGE_NAME, appinfo.packageName);
				            	hmNode.put(LIST_ITEM_CHECKBOX, false);
				            	// sourceDir is the APK path, used later as the backup source and
				            	// passed to the silent uninstaller.
				            	hmNode.put(LIST_ITEM_APP_INFO, new MyAppInfo(appinfo.sourceDir, appinfo.className));
				            	
				            	Message msg = new Message();
				                msg.what = MSG_INSERT_ITEM;
				                msg.obj = hmNode;
				                handler.sendMessage(msg);
				                
				                Log.d(TAG, "package path: " + appinfo.sourceDir);
				            }
			            }
				    }
			    }
			    // Sent even when the scan was stopped or the query returned null, so the summary
			    // is always written. The flag is set only after this message is queued.
			    Message msg = new Message();
                msg.what = MSG_SCAN_COMPLETED;
                msg.obj = null;
                handler.sendMessage(msg);
                mIsLoadFinish = true;
			}
		});
		thread.start();
	}
	
	/**
	 * sort total app list
	 * @param apps : app list
	 * @return sort result 
	 */
	private List<AppSortData> sortApp(List<ApplicationInfo> apps) {
	
		// Null or empty input gives null rather than an empty list. Otherwise each app is wrapped
		// with an empty name.
		if (null == apps || apps.size() == 0)
			return null;
		
		List<AppSortData> appSortDatas = new ArrayList<AppSortData>();
		for (ApplicationInfo appInfo: apps) {
			appSortDatas.add(new AppSortData(appInfo, ""));
		}

		if (appSortDatas.isEmpty())
			appSortDatas = null;
	
		return appSortDatas;
	}
	
	/**
	 * Clears every selection and the header checkbox.
	 */
	@Override
	public void onDoneClick() {
		onSelectAll(false);
		updateAllCheckBoxState();
	}

	@Override
	public void onSelectAllClick(boolean selected) {
		onSelectAll(selected);
		updateAllCheckBoxState();
	}
	
	/**
	 * Any ACTION_APP_REFRESH broadcast reruns the scan, or is ignored if a scan is already in
	 * progress.
	 */
	class MyAPPRefreshReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			refreshList();
		}
		
	}
	
	/**
	 * Only the name comes from the constructor. The size and date keys are 0, the suffix is null
	 * and the type is 0.
	 */
	class AppSortData implements ISortListener
	{
		public ApplicationInfo appInfo;
		public String appName;
		
		public AppSortData(ApplicationInfo appInfo, String appName)
		{
			this.appInfo = appInfo;
			this.appName = appName;
		}

		@Override
		public String getNameForSort() {
			return appName;
		}

		@Override
		public long getSizeForSort() {
			return 0;
		}

		@Override
		public long getDateForSort() {
			return 0;
		}

		@Override
		public String getSuffixForSort() {
			return null;
		}

		@Override
		public int getType(Context context) {
			return 0;
		}
	}
	
	public void setOnFragmentChangeListener(
			OnFragmentChangeListener listener) {
		mFragmentChangeListener = listener;
	}
	
	/**
	 * The same condition that checks the header checkbox in updateAllCheckBoxState.
	 */
	private boolean isAllSelected() {
		return mSelectNum != 0 && mSelectNum == mAppCount;
	}
	
	/**
	 * Does nothing until a listener has been set through setOnFragmentChangeListener.
	 */
	private void updateSelectState() {
		if (mFragmentChangeListener != null) {
			mFragmentChangeListener.setTopBarSelectedNum(mSelectNum);
			mFragmentChangeListener.onSelectAll(isAllSelected());
		}
	}
	
	/**
	 * Carries the APK path and class name from the scan to the uninstall and backup code.
	 */
	class MyAppInfo {
		public String packagePath;
		public String className;
		public MyAppInfo(String packagePath, String className) {
			this.packagePath = packagePath;
			this.className = className;
		}
	}
	
	/**
	 * Each selected row contributes its APK file under the name "<app name>.apk", and the whole
	 * batch is copied into Utils.getApkBackupPath(). Nothing starts when no row is selected.
	 */
	private void batchBackup() {
		Iterator<HashMap<String, Object>> iter = mArrayList.iterator();
		List<BaseFile> srcApkFiles = new ArrayList<BaseFile>();
		
		while (iter.hasNext()) {
			Map<String, Object> nodeData = iter.next();
			boolean isSelected = (Boolean) nodeData.get(LIST_ITEM_CHECKBOX);
			if (isSelected) {
				MyAppInfo appInfo = (MyAppInfo) nodeData.get(LIST_ITEM_APP_INFO);
				String appName = (String) nodeData.get(LIST_ITEM_APP_NAME);
				srcApkFiles.add(new FileCopyHelper.CopyBaseFile(TFileFactory.newFile(mContext, appInfo.packagePath), appName + ".apk"));
			}
		}
		
		if (!srcApkFiles.isEmpty()) {
			TPastedOrMove paste = new TPastedOrMove(mActivity);
			paste.setOnPasteListener(new TPastedOrMove.OnPasterListener() {
				
				@Override
				public void onSingleCopyFinish(BaseFile srcBaseFile, TFile destFile,
						boolean isSuc) {
					
				}
				
				@Override
				public void onFinish(int pastedNum) {
					// When the copy finishes, the selection is cleared and the header checkbox is
					// unchecked.
					onSelectAll(false);
					updateAllCheckBoxState();
					// send refresh broadcast 
					TBroadcastSender.packageRefresh(mContext);
				}
			});
			paste.setTitle(R.string.backuping_apk);
			paste.setFinishToast(R.string.toast_backup_suc, R.string.toast_backup_failed, R.string.toast_backup_stop);
			paste.start(srcApkFiles, Utils.getApkBackupPath(), false);
		}
	}
}
