package com.galrevik.filemanager.common;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.adapter.FileExploreListAdapter;
import com.galrevik.filemanager.adapter.IFileExploreListAdapter;
import com.galrevik.filemanager.core.TFile;
import com.galrevik.filemanager.core.TFileFactory;
import com.galrevik.filemanager.entities.BaseFile;
import com.galrevik.filemanager.listener.OnFileCreateListener;
import com.galrevik.filemanager.ui.ViewHub;
import com.galrevik.filemanager.ui.activities.BaseActivity;
import com.galrevik.filemanager.ui.directory.PathBar;
import com.galrevik.filemanager.ui.directory.TCommonDirPopupFragment;

import java.util.List;

/**
 * Wraps a ChoosePathFragment. Every setter forwards to the fragment, which reads the values only
 * when it builds its view, so they must be called before show().
 */
public class ChoosePathDialog
{
	private BaseActivity		mActivity	= null;
	private ChoosePathFragment	mFragment	= null;
	private String mStartPath = null;

	public ChoosePathDialog(BaseActivity activity, boolean bFilterNetPath )
	{
		if (activity == null)
		{
			throw new NullPointerException("activity cannot be null.");
		}

		mActivity = activity;
		mFragment = new ChoosePathFragment();
		mFragment.setFilterNetPath(bFilterNetPath);

	}

	public void setDefaultCreateName(String name)
	{
		mFragment.setDefaultCreateName(name);
	}
	
	/**
	 * A null start path makes the listing begin at the external storage root.
	 */
	public void setStartPath(String strStartPath)
	{
		mStartPath = strStartPath;
		mFragment.setStartPath(mStartPath);
	}

	public void show()
	{
		mActivity.showDialogFragment(mFragment);
	}

	public void setOnResultListener(OnResultListener listener)
	{
		mFragment.setOnResultListener(listener);
	}
	
	public static class ChoosePathFragment extends DialogFragment
	{
		/**
		 * Set in onPause and checked by the folder-creation callback, which then leaves the list
		 * and scroll position untouched.
		 */
		volatile boolean			isPause				= false;
		boolean						mFilterNetPath		= false;
		FileExploreListAdapter		mAdapter			= null;
		private PathBar				mPathBar			= null;
		Context						mContext			= null;
		private View				mContentView		= null;
		String						mDefaultCreateName	= null;
		private String		mStartPath	= null;
		OnResultListener			mResultListener		= null;
		
		public void setFilterNetPath(boolean filterNetPath)
		{
			mFilterNetPath = filterNetPath;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog_MinWidth);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			mContext = getActivity().getBaseContext();
			mContentView = inflater.inflate(R.layout.choose_path_dialog, null);
			mPathBar = (PathBar) mContentView.findViewById(R.id.choose_path_dialog_pathbar);
			mPathBar.setTextStyle(R.style.myTextApprearence_small);
			
			mPathBar.setOnClickListener(new PathBar.OnClickListener()
			{

				@Override
				public void onClick(String path)
				{
					asyncLoadList(TFileFactory.newFile(mContext, path),false);
				}
			});
			
			initView();
			return mContentView;
		}

		@Override
		public void onResume()
		{
			isPause = false;
			super.onResume();
		}

		@Override
		public void onPause()
		{
			isPause = true;
			super.onPause();
		}

		public void setDefaultCreateName(String name)
		{
			mDefaultCreateName = name;
		}
		
		public void  setStartPath(String strStartPath)
		{
			mStartPath = strStartPath;
		}
		
		public void setOnResultListener(OnResultListener listener)
		{
			mResultListener = listener;
		}

		private void initView()
		{
			
			mAdapter = new FileExploreListAdapter(mContext, new IFileExploreListAdapter.Listener()
			{
				@Override
				public void onItemClick(BaseFile file)
				{
					if (file.isDirectory())
						asyncLoadList(file.getFile(mContext), false);
				}
				@Override
				public void onLoadFinish(String path, List<BaseFile> subFiles, boolean isSearchResult)
				{
					if (subFiles == null)
					{
						String strError = String.format(getString(R.string.open_path_error), path);
						Utils.showToast(mContext, strError, Toast.LENGTH_SHORT);
					}
					mAdapter.jumpToFirstHightLightItem((ListView) mContentView.findViewById(R.id.choose_path_dialog_listview));
				};
				@Override
				public boolean canHandleEvent()
				{
					return !isPause;
				}
			} ,null);
			mAdapter.setShowCheckBox(false);

			if (mStartPath != null)
				mAdapter.setPath(TFileFactory.newFile(mContext, mStartPath));
			else
				mAdapter.setPath(TFileFactory.newFile(mContext, Environment.getExternalStorageDirectory().getPath()));

			final ListView listView = (ListView) mContentView.findViewById(R.id.choose_path_dialog_listview);
			listView.setAdapter(mAdapter);

			// The initial load, the path bar and the common-paths handler all pass false. Only the
			// refresh after creating a folder passes true.
			asyncLoadList(mAdapter.getCurrentPath(),false);

			View btCommon = mContentView.findViewById(R.id.bt_common);
			btCommon.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					TCommonDirPopupFragment pop = new TCommonDirPopupFragment();
					pop.setPopOnClickListener(new TCommonDirPopupFragment.OnPopClickListener()
					{

						@Override
						public void onClick(String path)
						{
							asyncLoadList(TFileFactory.newFile(mContext, path), false);
						}

					});
					pop.show(getActivity(), mFilterNetPath);
				}
			});

			View ok = mContentView.findViewById(R.id.choose_path_dialog_ok_buuton);
			ok.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// The listener gets the directory currently shown, not a selected item. The
					// dialog closes even when no listener is set.
					if (mResultListener != null)
					{
						String path = mAdapter.getCurrentPath().getPath();
						mResultListener.result(path);
					}
					dismiss();

				}
			});

			View cancel = mContentView.findViewById(R.id.choose_path_dialog_cancel_buuton);
			cancel.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					dismiss();
				}
			});

			View create = mContentView.findViewById(R.id.choose_path_dialog_create);
			create.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// Captured when the button is pressed, so navigating while the name dialog is
					// open does not change the parent folder.
					final String pwd = mAdapter.getCurrentPath().getPath();
					ViewHub.showCreateFolderDialog(getActivity(), pwd, new OnFileCreateListener()
						{

							@Override
							public void onCreated(String path)
							{
								if (isPause)
								{
									return;
								}

								// Passes true, unlike the navigation calls, so the reloaded list
								// holds the new folder, which is then scrolled to and highlighted.
								mAdapter.clearHighLightItem();
								mAdapter.addNewFileItem(path);
								mAdapter.notifyPathChange(true);
							}

							@Override
							public void onExist(String path)
							{
								mAdapter.clearHighLightItem();
								mAdapter.addHighLightItem(path);
								mAdapter.notifyDataSetChanged();
								mAdapter.jumpToItem(path, listView);
							}
						}, mDefaultCreateName);
				}
			});
			
		}

		/**
		 * Clears any highlight left by folder creation before switching, and keeps the path bar in
		 * step with the adapter.
		 */
		final void asyncLoadList(final TFile path, final boolean noUseCache)
		{
			mAdapter.clearHighLightItem();
			mAdapter.setPath(path);
			mAdapter.notifyPathChange(noUseCache);
			mPathBar.setPath(path.getPath());
		}
	}
	
	public static abstract class OnResultListener
	{
		public abstract void result(String path);
	}
}
