/*
 * Draws one video-folder row. It reuses a recycled row when its tag is a ViewHolder and otherwise
 * inflates a new one, then fills in the folder name, item count and path and has the shared
 * ImageResizer load the cover video's thumbnail. Taps on the row are forwarded to onClick, which
 * is empty here so that subclasses can define the action.
 */
package com.galrevik.filemanager.ui.video;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.datacenter.video.VideoFolders;
import com.galrevik.filemanager.entities.Video;
import com.galrevik.filemanager.entities.listviewitem.ListViewCustomItem;
import com.galrevik.filemanager.imageloader.ImageResizer;

public class VideoFolderListViewItem extends ListViewCustomItem 
{
    /**
     * Stored as the row's tag so that reused rows skip the findViewById lookups.
     */
    static class ViewHolder 
    {
        TextView title;
        TextView fileNum;
        TextView filePath;
        ImageView icon;
    }

    private Context mContext;
    private Video mVideo;
    private ImageResizer mImageResizer;

	protected VideoFolders.FolderData mFolder;

    public VideoFolderListViewItem(Context context, VideoFolders.FolderData folder, ImageResizer imageResizer, Video video) 
    {
        mContext = context;
        mFolder = folder;
        mVideo = video;
        mImageResizer= imageResizer;
    }
    
    public VideoFolders.FolderData getData() {
    	return mFolder;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        View view = convertView;
        ViewHolder holder;
        // A recycled view whose tag is not a ViewHolder is not reused, and a fresh row is inflated
        // instead.
        if (view != null && view.getTag() instanceof ViewHolder) 
        {
            holder = (ViewHolder) view.getTag();
        } 
        else 
        {
            holder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.listview_video_folder_item, null);
            holder.title = ((TextView) view.findViewById(R.id.file_title));
            holder.fileNum = ((TextView) view.findViewById(R.id.file_num));
            holder.filePath = ((TextView) view.findViewById(R.id.file_path));
            holder.icon = (ImageView) view.findViewById(R.id.icon);
            view.setTag(holder);
        }

        holder.title.setText(mFolder.mFolderName);
        
        // Appending "" turns the count into text; passing the int itself would make setText treat
        // it as a resource id.
        holder.fileNum.setText(mFolder.mItemsCount + "");
        holder.filePath.setText(mFolder.mFolderPath);
        
        mImageResizer.loadImage(mVideo, holder.icon);
        
        // Set on every bind because a recycled view may still carry the listener of the row that
        // used it before.
        view.setOnClickListener(mOnClickListener);
        
        return view;
    }
    
    /**
     * Calls this item's own onClick, so subclasses that override onClick receive row taps.
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
	    
	    @Override
	    public void onClick(View v) {
	    	VideoFolderListViewItem.this.onClick(v);
    	}
    };

    @Override
    public void onClick(View view) 
    {
    }
}
