/*
 * Turns auth entries into rows for a SimpleAdapter. Each row map holds the entry's name under
 * KEY_HOST_NAME, which is bound to the host_list_item_name view, and the whole entry under
 * KEY_AUTH_DATA. The adapter wraps mData itself, so reloading that list changes what the adapter
 * shows once it is notified.
 */
package com.galrevik.filemanager.netstorage;

import android.content.Context;
import android.widget.SimpleAdapter;

import com.galrevik.filemanager.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HostListRender {
	private static final String KEY_HOST_NAME = "host_name";
	private static final String KEY_AUTH_DATA = "auth_data";
	private SimpleAdapter mAdapter = null;
	private List<Map<String, Object>> mData = null;
	
	public HostListRender(Context context) {
		String[] strFrom = {KEY_HOST_NAME};
		int[] nTo = {R.id.host_list_item_name};
		
		mData = new ArrayList<Map<String, Object>>();
		mAdapter = new SimpleAdapter(context, mData, R.layout.host_list_item, strFrom, nTo);
	}
	
	/**
	 * Replaces all rows in input order. Callers must then call notifyDataSetChanged on
	 * getAdapter(). A null list throws in the for loop.
	 */
	public void loadDatas(List<AuthStorage.BaseAuthData> datas) {
		mData.clear();
		for (AuthStorage.BaseAuthData data : datas) {
			Map<String, Object> node = new HashMap<String, Object>();
			node.put(KEY_HOST_NAME, data.mName);
			// Not bound to any view; it stays in the row map so the full entry can be read back
			// from a row.
			node.put(KEY_AUTH_DATA, data);
			mData.add(node);
		}
	}
	
	public SimpleAdapter getAdapter() {
		return mAdapter;
	}
}
