/*
 * Lists the configured download paths and lets the user add, edit or delete them, then reports
 * back whether anything changed. DownloadListAdpater renders the entries from
 * DownloadPathManager.getPathList, treating the last entry as an "add" row and SYSTEM_TYPE entries
 * as locked. Edits go through AddDownloadPathFragment dialogs and deletes through a confirmation
 * dialog. Each change sets mIsRefresh, which onBack places into the result intent as "is_refresh"
 * for the caller.
 */
package com.galrevik.filemanager.ui.download;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.datacenter.DownloadPathManager;
import com.galrevik.filemanager.datacenter.DownloadPathManager.PathData;
import com.galrevik.filemanager.listener.OnDialogFileDeleteListener;
import com.galrevik.filemanager.ui.AddDownloadPathFragment;
import com.galrevik.filemanager.ui.ViewHub;
import com.galrevik.filemanager.ui.activities.BaseActivity;

import java.util.List;

public class DownloadPathSetActivity extends BaseActivity {
    protected static final String TAG = DownloadPathSetActivity.class.getSimpleName();
    private ListView mListView;
    private DownloadListAdpater mAdapter;
    private Context mContext;
    public static final String ACTION_INTENT_REFRESH = "com.galrevik.filemanager.download.broadcast.refresh";
    public Handler mHandler = new Handler();
    /**
     * Becomes true after any add, edit or delete and is never reset; onBack returns it to the
     * caller.
     */
    private boolean mIsRefresh = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_download_path_set);
        initView();
    }

    private void initView() {
        // The adapter keeps this list object itself and edits it in place on add, modify and
        // delete.
        mAdapter = new DownloadListAdpater(mContext, DownloadPathManager.getPathList(mContext));
        mListView = (ListView) findViewById(R.id.listview);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    mAdapter.onItemClick(position);
                }
            });
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.download_path);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(R.drawable.home_button_setting);
    }

    public void asyncload() {
        new AsyncTask<Integer, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Integer[] params) {
                return null;
            }
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);

            }
        }.execute();
    }
    @Override
    public void onBackPressed() {
        onBack();
        super.onBackPressed();
    }

    /**
     * Writes "is_refresh" onto this activity's own launch intent and returns that intent with
     * RESULT_OK; DownloadActivity reads the extra under request code 3. Both the back key and the
     * home button reach this method.
     */
    public void onBack() {
        Log.v(TAG, "onBackPressed mIsRefresh:" + mIsRefresh);
        Intent i = getIntent();
        i.putExtra("is_refresh", mIsRefresh);
        setResult(RESULT_OK, getIntent());
        finish();
    }

    public void updateSelectAllBtn() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isFlag = false;
        if (item.getItemId() == android.R.id.home) {
            onBack();
            isFlag = true;
        } else {
            isFlag = super.onOptionsItemSelected(item);
        }
        return isFlag;
    }

    /**
     * Adapter over the path list in which the final entry is the "add path" row and every real
     * path sits before it, so inserts use index size-1. For example, with two paths plus the add
     * row (size 3), a new path goes in at index 2 and the add row moves to index 3.
     */
    public class DownloadListAdpater extends BaseAdapter {
        private Context mContext;
        private List<PathData> mFileList;

        public DownloadListAdpater(Context context, List<PathData> list) {
            mContext = context;
            mFileList = list;
        }

        public int getCount() {
            return mFileList.size();
        }

        public void setList(List<PathData> list) {
            mFileList = list;
        }

        public Object getItem(int position) {
            return mFileList.get(position);
        }

        public long getItemId(int position) {
            return 0l;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Rows are inflated once and their child views cached in a ViewHolder tag. Every
            // visibility is reset below because a recycled view may last have shown the other kind
            // of row.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.listview_download_path_item, null);
                holder.title = (TextView) convertView.findViewById(R.id.txt_path_title);
                holder.path = (TextView) convertView.findViewById(R.id.txt_path_name);
                holder.add = (TextView) convertView.findViewById(R.id.txt_add_path);
                holder.img = (ImageView) convertView.findViewById(R.id.cb_file);
                holder.layout = (FrameLayout) convertView.findViewById(R.id.layout_cb);
                holder.delete = (TextView) convertView.findViewById(R.id.txt_delete);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            // The last position shows only the add label, with its entry's name. Other rows show
            // title and path, and the delete label is hidden for SYSTEM_TYPE entries.
            if (position == mFileList.size() - 1) {
                holder.title.setVisibility(View.GONE);
                holder.path.setVisibility(View.GONE);
                holder.layout.setVisibility(View.GONE);
                holder.add.setVisibility(View.VISIBLE);
                holder.add.setText(mFileList.get(position).name);
            } else {
                holder.title.setVisibility(View.VISIBLE);
                holder.path.setVisibility(View.VISIBLE);
                holder.layout.setVisibility(View.VISIBLE);
                holder.add.setVisibility(View.GONE);
                holder.title.setText(mFileList.get(position).name);
                holder.path.setText(mFileList.get(position).path);

                if (mFileList.get(position).type == PathData.SYSTEM_TYPE) {
                    holder.delete.setVisibility(View.GONE);
				} else {
                    holder.delete.setVisibility(View.VISIBLE);
				}
            }

            // The listener reads the position from the view tag when clicked; the tag is set to
            // the current position on every bind, so a recycled view reports the row it now shows.
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (Integer) v.getTag();
                    // Taps on SYSTEM_TYPE entries are ignored; other entries ask for confirmation
                    // first.
                    if (mFileList.get(pos).type != PathData.SYSTEM_TYPE) {
                        ViewHub.showDeleteDownloadPathDialog(mContext, mFileList.get(pos).name, new OnDialogFileDeleteListener() {

                                @Override
                                public void onDelete() {
                                    // Removes the entry from the in-memory list, then from
                                    // DownloadPathManager, then redraws; pos is the position read
                                    // at click time.
                                    PathData data = mFileList.get(pos);
                                    mFileList.remove(pos);
                                    DownloadPathManager.removePath(mContext, data);
                                    notifyDataSetChanged();
                                    mIsRefresh = true;
								}
                            });
					}
                }
            });
            holder.layout.setTag(position);
            return convertView;
        }

        /**
         * Checks run in this order: a SYSTEM_TYPE entry only shows a toast, the last entry opens
         * the add dialog, and any other entry opens the dialog in modify mode.
         */
        public void onItemClick(final int pos) {
            if (mFileList.get(pos).type == PathData.SYSTEM_TYPE) {
                Toast.makeText(mContext, mContext.getResources().getString(R.string.download_not_modify), Toast.LENGTH_SHORT).show();
			} else if (pos == mFileList.size() - 1) {
                addPath();
            } else {
                final AddDownloadPathFragment fragment = AddDownloadPathFragment.newInstance();
                fragment.setPath(mFileList.get(pos));
                fragment.setType(AddDownloadPathFragment.TYPE_MODIFY);
                fragment.setOnSaveListener(new AddDownloadPathFragment.OnSaveListener() {

                        @Override
                        public void onSave(String name, String path) {
                            // The type was set to TYPE_MODIFY just above, so this callback edits
                            // the entry's name and path in place; the insert branch does the same
                            // insert as addPath.
                            if (fragment.getType() == AddDownloadPathFragment.TYPE_MODIFY) {
                                mFileList.get(pos).name = name;
                                mFileList.get(pos).path = path;
                            } else {
                                PathData data = new PathData();
                                data.name = name;
                                data.path = path;
                                mFileList.add(mFileList.size() - 1, data);
                            }
                            notifyDataSetChanged();
							mIsRefresh = true;
                        }
                    });
                ((BaseActivity) mContext).showDialogFragment(fragment);
            }
        }

        /**
         * Opens the dialog without setting a type and inserts the saved path just before the add
         * row.
         */
        public void addPath() {
            final AddDownloadPathFragment fragment = AddDownloadPathFragment.newInstance();
            fragment.setOnSaveListener(new AddDownloadPathFragment.OnSaveListener() {

					@Override
					public void onSave(String name, String path) {
                        PathData data = new PathData();
                        data.name = name;
                        data.path = path;
                        mFileList.add(mFileList.size() - 1, data);
                        notifyDataSetChanged();
                        mIsRefresh = true;
                    }
                });
            ((BaseActivity) mContext).showDialogFragment(fragment);
		}

        /**
         * Child views of one row, looked up once when the row is inflated.
         */
        class ViewHolder {
            public TextView title;
            public TextView path;
            public TextView add;
            public ImageView img;
            public FrameLayout layout;
            public TextView delete;
	    }
	}
}
