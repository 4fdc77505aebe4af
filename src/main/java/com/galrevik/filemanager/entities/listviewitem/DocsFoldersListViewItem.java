/*
 * Renders one document folder as a list row with name, path and item count. The path line is
 * hidden for the folder whose id is -1. The row is inflated once with its views cached in a
 * ViewHolder tag. Every bind attaches one shared listener that forwards row taps to this item's
 * onClick.
 */
package com.galrevik.filemanager.entities.listviewitem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.datacenter.doc.DocumentFolders;

public class DocsFoldersListViewItem extends BaseListViewItem<DocumentFolders.FolderData> {
    @SuppressWarnings("unused")
    private static final String TAG = "DocsFoldersListViewItem";

    /**
     * One listener per item. It forwards to onClick, which is empty in BaseListViewItem unless
     * overridden.
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DocsFoldersListViewItem.this.onClick(v);
        }
    };

    public DocsFoldersListViewItem(Context mContext, DocumentFolders.FolderData folder) {
        super(mContext, folder);
        this.mContext = mContext;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.listview_doc_folder_item, null);
            holder.title = (TextView) convertView
                    .findViewById(R.id.file_title);
            holder.subTitle = (TextView) convertView
                    .findViewById(R.id.path);
            holder.size = (TextView) convertView
                    .findViewById(R.id.file_num);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.title.setText(mData.mFolderName);
        // folders with id -1 show no path
        if (mData.mId == -1L) {
            holder.subTitle.setVisibility(View.GONE);
        } else {
            // Setting VISIBLE again is needed because a recycled row may come from the -1 folder,
            // where the path was hidden.
            holder.subTitle.setVisibility(View.VISIBLE);
            holder.subTitle.setText(mData.mFolderPath);
        }
        // Appending an empty string avoids the setText(int) overload, which would read the count
        // as a resource id.
        holder.size.setText(mData.mItemsCount + "");

        // Set on every bind, because a recycled row may hold another item's listener.
        convertView.setOnClickListener(mOnClickListener);

        return convertView;
    }

    public DocumentFolders.FolderData getFolder() {
        return mData;
    }

    public static final class ViewHolder {
        public TextView title, subTitle, size;
    }
}
