package com.galrevik.filemanager.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.utils.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds two independent lookups: a static extension-to-drawable table, and a per-instance type
 * table loaded from the file_type_inf.json asset.
 */
public class FileIconManager
{
	private HashMap<String, FileTypeNode> mFileTypeCache = new HashMap<String, FileTypeNode>();

	private static Map<String, Integer>	iconResMap;

	/**
	 * Lowercases with Locale.US so "JPG" matches the "jpg" key whatever the default locale.
	 * Extensions not in the table get file_default.
	 */
	public static int getFileIconResId(String fileName)
	{
		if (iconResMap == null)
		{
			initResMap();
		}
		
		String ext = FileUtils.getExtFromFilename(fileName);
		Integer iconResId = iconResMap.get(ext.toLowerCase(Locale.US));
		return iconResId == null? R.drawable.file_default : iconResId;
	}

	private static void initResMap()
	{
		iconResMap = new HashMap<String, Integer>();
		iconResMap.put("apk", R.drawable.file_apk);
		iconResMap.put("asf", R.drawable.file_asf);
		iconResMap.put("avi", R.drawable.file_avi);
		iconResMap.put("bat", R.drawable.file_bat);
		iconResMap.put("bin", R.drawable.file_bin);
		iconResMap.put("bmp", R.drawable.file_bmp);
		iconResMap.put("dll", R.drawable.file_dll);
		iconResMap.put("xls", R.drawable.file_excel);
		iconResMap.put("xlsx", R.drawable.file_excel);
		iconResMap.put("gif", R.drawable.file_gif);
		iconResMap.put("html", R.drawable.file_html);
		iconResMap.put("ico", R.drawable.file_ico);
		iconResMap.put("ini", R.drawable.file_ini);
		iconResMap.put("jpg", R.drawable.file_jpg);
		iconResMap.put("log", R.drawable.file_log);
		iconResMap.put("m4v", R.drawable.file_m4v);
		iconResMap.put("mov", R.drawable.file_mov);
		iconResMap.put("mp3", R.drawable.file_mp3);
		iconResMap.put("mp4", R.drawable.file_mp4);
		iconResMap.put("mpeg", R.drawable.file_mpeg);
		iconResMap.put("pdf", R.drawable.file_pdf);
		iconResMap.put("png", R.drawable.file_png);
		iconResMap.put("ppt", R.drawable.file_ppt);
		iconResMap.put("pptx", R.drawable.file_ppt);
		iconResMap.put("rar", R.drawable.file_rar);
		iconResMap.put("rtf", R.drawable.file_rtf);
		iconResMap.put("ttf", R.drawable.file_ttf);
		iconResMap.put("txt", R.drawable.file_txt);
		iconResMap.put("vob", R.drawable.file_vob);
		iconResMap.put("wav", R.drawable.file_wav);
		iconResMap.put("wma", R.drawable.file_wma);
		iconResMap.put("wmv", R.drawable.file_wmv);
		iconResMap.put("doc", R.drawable.file_word);
		iconResMap.put("docx", R.drawable.file_word);
		iconResMap.put("xml", R.drawable.file_xml);
		iconResMap.put("zip", R.drawable.file_zip);
	}

	private static FileIconManager	mInstance	= null;

	private FileIconManager()
	{

	}
	
	public static FileIconManager getInstance()
	{
		if(mInstance == null)
		{
			mInstance = new FileIconManager();
		}
		return mInstance;		
	}
	
	public FileTypeData getFileTypeData(Context context,String path,boolean isDir)
	{
		// Loaded on first use. If the asset cannot be read, or yields no entries, the cache stays
		// empty and every call tries again.
		if (mFileTypeCache.size() == 0)
		{
			initFileTypeData(context);
		}
		
		FileTypeData ret = null;
		
		if(isDir)
		{
			ret = new FileTypeData();
			ret.iconResId = R.drawable.ic_folder;
			ret.strDescription = context.getString(R.string.folder);
		}
		else
		{
		
			String strFileType = CommonStaticMethods.getFileSuffix(path);
			
			if (strFileType != null)
				strFileType = strFileType.toLowerCase(Locale.US);
						
			// With no suffix, the file gets the generic icon and the x_file string filled with
			// nothing, e.g. "file".
			if (strFileType == null)
			{ 
				ret = new FileTypeData();
				ret.iconResId = R.drawable.file_default;
				ret.strDescription = String.format(context.getString(R.string.x_file), "").trim();
				
			}
			else
			{
				// Only local APKs are parsed. Pointing sourceDir and publicSourceDir at the
				// archive lets PackageManager load the icon from the file itself rather than from
				// an installed package.
				if (strFileType.equals("apk")&&FileUtils.isLocalPath(path))
				{
					PackageManager pm = context.getPackageManager();
					PackageInfo packageInfo = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
					if (packageInfo != null)
					{	
						ApplicationInfo ai = packageInfo.applicationInfo;
						ai.sourceDir = path;
						ai.publicSourceDir = path;
						ret = new FileTypeData();
						ret.strDescription = context.getString(R.string.file_type_desc_apk);
						ret.iconDrawable = pm.getApplicationIcon(ai);						
					}
				}
				
				// Falls back to the type table when the APK cannot be parsed or has no icon. The
				// APK description is replaced in that case.
				if(ret == null || ret.iconDrawable == null)
				{
					ret = new FileTypeData();

					FileTypeNode fileTypeNode = mFileTypeCache.get(strFileType);

					Resources resources = context.getResources();
					int resId;
					if (fileTypeNode != null) {
						// getIdentifier returns 0 when no drawable by that name exists.
						resId = resources.getIdentifier(fileTypeNode.strIconName, "drawable", "com.galrevik.filemanager");
						ret.strDescription = fileTypeNode.strDescription;
					} else {
						resId = R.drawable.file_default;
						// For example, "abc" fills x_file with "ABC".
						ret.strDescription = String.format(context.getString(R.string.x_file),
								strFileType.toUpperCase(Locale.US));
					}

					ret.iconResId = resId;
				}
			}
		}
		
		return ret;
	}
	
	private void initFileTypeData(Context context)
	{
		InputStream is = null;
		try
		{
			is = context.getAssets().open("file_type_inf.json");
			String strJson = CommonStaticMethods.inputStream2String(is);
			if(strJson == null)
				return;
			
			// A parse error stops the loop, but entries read before it stay cached.
			try
			{
				JSONArray jsonArray = new JSONArray(strJson);
				for (int i = 0; i < jsonArray.length(); i++)
				{
					JSONObject item = jsonArray.getJSONObject(i);
					FileTypeNode ftd = new FileTypeNode();
					ftd.strIconName = item.getString("icon");
					// The key name is itself a string resource, so each locale reads a different
					// field of the same entry.
					ftd.strDescription = item.getString(Utils.getString(context, R.string.description));
					mFileTypeCache.put(item.getString("type"), ftd);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
		
	private static  class FileTypeNode
	{		
		public String strIconName;
		public String strDescription;
	}
	
	public static class FileTypeData
	{
		public  int iconResId;
		public  Drawable iconDrawable;
		public  String strDescription;
	}
	
}
