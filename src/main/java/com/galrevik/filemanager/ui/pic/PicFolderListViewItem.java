/*
 * Binds one PictureFolders.FolderData to a row view. getView inflates a row or reuses a recycled
 * one, fills in the folder name, item count and path, and hands the cover Pic to the shared
 * ImageResizer for the icon. Row clicks go through one fixed listener to the overridable onClick.
 */
package com.galrevik.filemanager.ui.pic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.datacenter.picture.PictureFolders;
import com.galrevik.filemanager.entities.Pic;
import com.galrevik.filemanager.entities.listviewitem.ListViewCustomItem;
import com.galrevik.filemanager.imageloader.ImageResizer;

/**
 * One list row for a picture folder. The base onClick does nothing, so subclasses
 * supply the behaviour.
 */
public class PicFolderListViewItem extends ListViewCustomItem {
    private Context mContext;
    protected PictureFolders.FolderData mFolder;
    private Pic mPic;

    private ImageResizer mImageResizer;

    public PicFolderListViewItem(Context context, PictureFolders.FolderData folder, ImageResizer imageResizer, Pic pic) {
        this.mContext = context;
        mFolder = folder;
        mImageResizer = imageResizer;
        mPic = pic;
    }

    static class ViewHolder {
        TextView title;
        TextView fileNum;
        TextView filePath;
        ImageView icon;
    }

    public PictureFolders.FolderData getData() {
        return mFolder;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A recycled view is reused only if its tag is this ViewHolder. Any other view is inflated
        // again.
        if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
            holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.listview_pic_folder_item, null);
            holder.title = (TextView) convertView.findViewById(R.id.file_title);
            holder.fileNum = (TextView) convertView.findViewById(R.id.file_num);
            holder.filePath = (TextView) convertView.findViewById(R.id.file_path);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.title.setText(mFolder.mFolderName);
        // Concatenating with "" turns the count into text. Passing the int straight to setText
        // would make it be read as a string resource id.
        holder.fileNum.setText("" + mFolder.mItemsCount);
        holder.filePath.setText(mFolder.mFolderPath);
        mImageResizer.loadImage(mPic, holder.icon);

        // The listener is set on every bind because a recycled view may still carry the listener
        // of the row it showed before.
        convertView.setOnClickListener(mClickListener);
        return convertView;
    }

    /**
     * There is one listener per item, and it calls this.onClick, so a subclass override is what
     * runs.
     */
    private final View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PicFolderListViewItem.this.onClick(v);
        }
    };

    @Override
    public void onClick(View view) {

    }

}
