/*
 * Writes go through the static methods, all sharing one SQLiteOpenHelper per application context.
 * Reads go through an instance, which caches each type's paths on first use and never refreshes
 * them. An instance therefore does not see entries added or removed after it read that type. Every
 * path is normalized before it is stored or compared, so "/a/" and "/a" are the same entry.
 */
package com.galrevik.filemanager.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The list of files and folders the user hid, kept in SQLite. Each entry is a path with a type:
 * 0 general file list, 1 music, 2 video, 3 documents, 4 pictures; a path can be hidden under
 * several types. The static methods change the list; an instance answers whether paths are
 * hidden, reading each type's list once and keeping it for its own later questions, so a load
 * makes one instance and asks it about every row.
 */
public class HideFileManager {
	private static final String DB_NAME = "hide_file.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE = "hide_file";
	private static final String COL_ID = "_id";
	private static final String COL_PATH = "path";
	private static final String COL_TYPE = "type";

	private static HideDbHelper sHelper;
	/**
	 * Remembers which application context sHelper was made for, so getHelper can tell when it must
	 * build a new one.
	 */
	private static Context sHelperContext;

	/** The hidden paths of each type asked about, read on first use. */
	private final Map<Integer, List<String>> mHidePaths = new HashMap<Integer, List<String>>();

	/**
	 * One hidden entry: its row id and its path.
	 */
	public static class HideData {
		public final long id;
		public final String path;

		HideData(long id, String path) {
			this.id = id;
			this.path = path;
		}
	}

	/**
	 * True when path itself is hidden under type.
	 */
	public boolean isHide(Context context, String path, int type) {
		if (path == null) {
			return false;
		}
		// A linear search of the cached list.
		return getHidePaths(context, type).contains(normalize(path));
	}

	/**
	 * True when path is hidden under type or lies inside a folder hidden under type.
	 */
	public boolean isHideFuzzyMatching(Context context, String path, int type) {
		if (path == null) {
			return false;
		}
		String target = normalize(path);
		for (String hidden : getHidePaths(context, type)) {
			// Appending "/" keeps siblings apart. With "/sdcard/a" hidden, "/sdcard/a/b.txt"
			// matches but "/sdcard/ab" does not. A hidden root "/" matches every absolute path.
			if (target.equals(hidden) || target.startsWith(hidden.endsWith("/") ? hidden : hidden + "/")) {
				return true;
			}
		}
		return false;
	}

	private List<String> getHidePaths(Context context, int type) {
		List<String> paths = mHidePaths.get(type);
		if (paths == null) {
			paths = new ArrayList<String>();
			for (HideData data : getHideList(context, type)) {
				paths.add(data.path);
			}
			// An empty list is cached too, so a type with no entries is queried only once per
			// instance.
			mHidePaths.put(type, paths);
		}
		return paths;
	}

	/**
	 * Hides path under type. Hiding an entry that is already there changes nothing.
	 */
	public static void addHideFileByPath(Context context, String path, int type) {
		if (path == null) {
			return;
		}
		SQLiteDatabase db = getHelper(context).getWritableDatabase();
		// The UNIQUE (path, type) constraint together with CONFLICT_IGNORE makes a repeat insert a
		// no-op.
		db.insertWithOnConflict(TABLE, null, values(path, type), SQLiteDatabase.CONFLICT_IGNORE);
	}

	/**
	 * Hides every path of paths under type, in one transaction.
	 */
	public static void addHideFileListByPath(Context context, List<String> paths, int type) {
		if (paths == null || paths.isEmpty()) {
			return;
		}
		SQLiteDatabase db = getHelper(context).getWritableDatabase();
		// An exception before setTransactionSuccessful leaves the transaction unmarked, so
		// endTransaction rolls back every insert of the batch.
		db.beginTransaction();
		try {
			for (String path : paths) {
				if (path != null) {
					db.insertWithOnConflict(TABLE, null, values(path, type),
							SQLiteDatabase.CONFLICT_IGNORE);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Shows path again for type.
	 */
	public static void removeHideFile(Context context, String path, int type) {
		if (path == null) {
			return;
		}
		// Normalized first, so the argument matches the stored form whether or not it ends with
		// "/".
		getHelper(context).getWritableDatabase().delete(TABLE,
				COL_PATH + "=? AND " + COL_TYPE + "=?",
				new String[] { normalize(path), String.valueOf(type) });
	}

	/**
	 * Shows the entry with row id (HideData.id) again, if it belongs to type.
	 */
	public static void removeHideFile(Context context, long id, int type) {
		getHelper(context).getWritableDatabase().delete(TABLE,
				COL_ID + "=? AND " + COL_TYPE + "=?",
				new String[] { String.valueOf(id), String.valueOf(type) });
	}

	/**
	 * Shows every entry of type again.
	 */
	public static void removeAll(Context context, int type) {
		getHelper(context).getWritableDatabase().delete(TABLE, COL_TYPE + "=?",
				new String[] { String.valueOf(type) });
	}

	/**
	 * The entries hidden under type, oldest first. Empty, never null, when there are none.
	 */
	public static List<HideData> getHideList(Context context, int type) {
		List<HideData> list = new ArrayList<HideData>();
		Cursor cursor = getHelper(context).getReadableDatabase().query(TABLE,
				new String[] { COL_ID, COL_PATH }, COL_TYPE + "=?",
				new String[] { String.valueOf(type) }, null, null, COL_ID + " ASC");
		if (cursor == null) {
			return list;
		}
		try {
			while (cursor.moveToNext()) {
				// Columns 0 and 1 follow the order of the projection: id, then path.
				list.add(new HideData(cursor.getLong(0), cursor.getString(1)));
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	private static ContentValues values(String path, int type) {
		ContentValues values = new ContentValues();
		values.put(COL_PATH, normalize(path));
		values.put(COL_TYPE, type);
		return values;
	}

	/**
	 * Paths are stored and compared without a trailing slash, except the root "/".
	 */
	private static String normalize(String path) {
		String result = path;
		// Example: "/sdcard/a//" becomes "/sdcard/a", while "/" stays "/" because the loop stops
		// at length 1.
		while (result.length() > 1 && result.endsWith("/")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	/**
	 * One helper per application. The application only changes in a new process, or when a test
	 * runner starts a new one for each test.
	 */
	private static synchronized HideDbHelper getHelper(Context context) {
		Context appContext = context.getApplicationContext();
		// Compares by identity. When the context differs, the old helper is closed before it is
		// dropped.
		if (sHelper == null || sHelperContext != appContext) {
			if (sHelper != null) {
				sHelper.close();
			}
			sHelper = new HideDbHelper(appContext);
			sHelperContext = appContext;
		}
		return sHelper;
	}

	private static class HideDbHelper extends SQLiteOpenHelper {

		HideDbHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " ("
					+ COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ COL_PATH + " TEXT NOT NULL, "
					+ COL_TYPE + " INTEGER NOT NULL, "
					+ "UNIQUE (" + COL_PATH + ", " + COL_TYPE + "))");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// version 1 is the only one so far
		}
	}
}
