/*
 * Shows the saved hosts of one network storage type as a list. onCreateView inflates the layout,
 * and init then reads every auth entry for mType from AuthStorage. It loads those entries into a
 * HostListRender and attaches the render's adapter to the list view. The list is filled once each
 * time the view is created.
 */
package com.galrevik.filemanager.netstorage;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.ui.TBaseFragment;

import java.util.List;

public class HostListFragment extends TBaseFragment {
	
	private int mType = 0;
	private View mContentView = null;
	private Context mContext = null;
	private HostListRender mDataRender = null;
	
	public HostListFragment(int nType) {
		mType = nType;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.host_list_fragment, container, false);
		// Needs the fragment to be attached to an activity; the base context is shared by the
		// storage lookup and the adapter.
		mContext = this.getActivity().getBaseContext();
		init();
		return mContentView;
	}
	
	private void init() {
		AuthStorage authStorage = AuthStorage.getInstance(mContext);
		List<AuthStorage.BaseAuthData> authDatas = authStorage.getAllAuthDatas(mType);
		mDataRender = new HostListRender(mContext);
		mDataRender.loadDatas(authDatas);
		ListView listView = (ListView)mContentView.findViewById(R.id.host_list_fragment_listview);
		listView.setAdapter(mDataRender.getAdapter());
		// loadDatas changes the adapter's backing list without notifying it, so the refresh has to
		// be triggered here.
		mDataRender.getAdapter().notifyDataSetChanged();
	}
}
