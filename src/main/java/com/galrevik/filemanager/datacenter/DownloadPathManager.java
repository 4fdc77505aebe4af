/*
 * Manages the download folders offered to the user: built-in folders found on external storage
 * plus user-added ones kept in SharedPreferences. User entries sit under one key as name|path
 * pairs joined by ':', so each read splits that string and each change rewrites it whole.
 * getPathList returns the built-ins that exist on disk, then the stored entries, then a final
 * placeholder entry for adding a path. savePath refuses a folder whose canonical path matches any
 * listed one.
 */
package com.galrevik.filemanager.datacenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.utils.StringUtils;
import com.galrevik.filemanager.utils.TEnvironment;
import com.galrevik.filemanager.utils.TStorageOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadPathManager {

	private static final String TAG = DownloadPathManager.class.getSimpleName();
	
	/**
	 * Built-in templates set subPath and leave path null; entries built for the list set a full
	 * path.
	 */
	public static class PathData {
		
		private static final String SPLIT = "|";
		public static final int USER_TYPE = 0;
		public static final int SYSTEM_TYPE = 1;
		public String name;
		public String path;
		public int type = USER_TYPE;
		public String subPath;
		
		public PathData() {
		}
		
		public PathData(String name, String subPath, int type) {
			this.name = name;
			this.subPath = subPath;
			this.type = type;
		}
		
		/**
		 * Splits at the first '|', so a name must not contain '|' and neither part may contain
		 * ':', the entry separator. An entry with no '|' makes substring throw.
		 */
		public PathData(String str) {
			int index = str.indexOf(SPLIT);
			name = str.substring(0, index);
			path = str.substring(index + 1);
		}

		@Override
		public String toString() {
			super.toString();
			return name + SPLIT + path;
		}
		
		/**
		 * Equal when name|path match; type and subPath are ignored, so modify and removePath find
		 * entries by name and path only.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj != null) {
				return obj.toString().equals(toString());
			}
			return super.equals(obj);
		}
	}
	
	private static String FILE_NAME = "SharedPreferences";  
	private static String PATH = "download_path";
	
	private static final List<PathData> mDefaultDownloadPath = new ArrayList<PathData>();
	
	static {
		addDefaultDownloadPath("ExtSdcard download", "Download", PathData.SYSTEM_TYPE);
		addDefaultDownloadPath("Weixin download", "tencent/MicroMsg/Download", PathData.SYSTEM_TYPE);
		addDefaultDownloadPath("QQ download", "tencent/QQfile_recv", PathData.SYSTEM_TYPE);
	}
	
	private static void addDefaultDownloadPath(String name, String subPath, int type) {
		mDefaultDownloadPath.add(new PathData(name, subPath, type));
	}
	
	public static boolean savePath(Context context, String name, String path) {
		boolean ret = false;
		if (checkPathExists(context, path)) {
			String tips = String.format(StringUtils.getStr(context, R.string.download_path_exists), path);
			Toast.makeText(context, tips, Toast.LENGTH_SHORT).show();
			return ret;
		}
		PathData data = new PathData();
		data.name = name;
		data.path = path;
		SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);  
		String paths = sp.getString(PATH, "");
		// Appends to the stored string, e.g. stored "A|/x" plus name B and path /y gives
		// "A|/x:B|/y".
		if (paths.equals("")) {
			paths = data.toString();
		} else {
			paths = paths + ":" + data.toString();
		}
		SharedPreferences.Editor editor = sp.edit();  
		editor.putString(PATH, paths);  
		editor.commit();
		ret = true;
		return ret;
	}
	
	/**
	 * 
	 * @param context
	 * @param newPath
	 * @return true 该路径已经存在
	 */
	private static boolean checkPathExists(Context context, String newPath) {
		boolean ret = false;
		// Stored paths are made canonical too, so two forms of one folder compare equal.
		String newFileCanonicalPath = TEnvironment.getCanonicalFile(newPath);
		// The compared list includes the built-in folders, so a user path that matches one of them
		// is refused as well.
		List<PathData> currentPaths = getPathList(context);
		if(currentPaths != null) {
			for(PathData path : currentPaths) {
				if(newFileCanonicalPath.equals(TEnvironment.getCanonicalFile(path.path))) {
					ret = true;
					break;
				}
			}
		}
		return ret;
	}
	
	public static void savePaths(Context context, List<PathData> pathList) {
		if (pathList == null) {
			Log.e(TAG, "savePaths pathlist is null");
			return;
		}
		SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);  
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(PATH, StringUtils.join(pathList, ":"));
		editor.commit();
	}
	
	/**
	 * Rebuilds the stored list in order and swaps every entry equal to data for modifyData.
	 * Built-ins are not read here, so they are never written back.
	 */
	public static void modify(Context context, PathData data, PathData modifyData) {
		SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);  
		String path = sp.getString(PATH, "");
		List<PathData> pathList = new ArrayList<PathData>();
		String[] pathArr = path.split(":");
		for (String str : pathArr) {
			if (!str.equals("")) {
				PathData tmp = new PathData(str);
				Log.v(TAG, "tmp:" + tmp.toString() + " data:" + data.toString());
				if (tmp.equals(data)) {
					pathList.add(modifyData);
				} else {
					pathList.add(tmp);
				}
			}
		}
		savePaths(context, pathList);
	}
	
	public static List<PathData> getPathList(Context context) {
		SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);  
		String path = sp.getString(PATH, "");
		List<PathData> pathList = new ArrayList<PathData>();
		List<PathData> defaultPaths = getDefaultDownloadPath();
		if (defaultPaths != null) {
			pathList.addAll(defaultPaths);
		}
		String[] pathArr = path.split(":");
		for (String str : pathArr) {
			if (!str.equals("")) {
				pathList.add(new PathData(str));
			}
		}
		// Trailing placeholder with only a name set; its path stays null.
		PathData addPath = new PathData();
		addPath.name = context.getResources().getString(R.string.add_other_download_path);
		pathList.add(addPath);
		return pathList;
	}
	
	/**
	 * Drops every stored entry equal to data, duplicates included, and writes back the rest in
	 * their order.
	 */
	public static void removePath(Context context, PathData data) {
		
		SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);  
		String path = sp.getString(PATH, "");
		List<PathData> pathList = new ArrayList<PathData>();
		String[] pathArr = path.split(":");
		for (String str : pathArr) {
			if (!str.equals("")) {
				PathData tmp = new PathData(str);
				Log.v(TAG, "tmp:" + tmp.toString() + " data:" + data.toString());
				if (!tmp.equals(data)) {
					pathList.add(tmp);
				}
			}
		}
		savePaths(context, pathList);
	}
	
	public static void clear(Context context) {
		SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(PATH, "");
		editor.commit();
	}

	private static List<PathData> getDefaultDownloadPath() {
		// Returns null when the storage list is null. Results are grouped by template, then by
		// storage. With roots /a and /b and only /a/Download present, the ExtSdcard download
		// template yields one entry for /a/Download.
		List<TStorageOptions.TStorageData> sdCards = TStorageOptions.getExternalDirs();
		List<PathData> ret = null;
		if (sdCards != null) {
			String downloadPath;
			ret = new ArrayList<PathData>();
			for (PathData pathData : mDefaultDownloadPath) {
				for (TStorageOptions.TStorageData dir : sdCards) {
					downloadPath = dir.path + "/" + pathData.subPath;
					if (new File(downloadPath).exists()) {
						PathData defaultPath = new PathData();
						defaultPath.name = pathData.name;
						defaultPath.path = downloadPath;
						defaultPath.type = pathData.type;
						ret.add(defaultPath);
					}
				}
			}
		}
		
		return ret;
	}
}
