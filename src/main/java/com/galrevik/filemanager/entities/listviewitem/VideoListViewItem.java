/*
 * Stands for one row of a video grid with up to three slots (left, middle, right), filled through
 * the setters. getView reuses or inflates a row layout with three frames, wraps each frame in a
 * VideoViewHolder, and passes each slot with its Video to initVideoItem. That method hides an
 * empty slot, or loads the thumbnail through ImageResizer and wires the click, long-click and
 * check-box handlers. Each selection change sets the Video's checked flag, updates the check box
 * and blur through setCheckedVisibility, and calls the onCheckBoxClick hook. A thumbnail click
 * opens the file unless isSelectMode returns true, which it never does here.
 */
package com.galrevik.filemanager.entities.listviewitem;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.common.IntentBuilder;
import com.galrevik.filemanager.entities.Video;
import com.galrevik.filemanager.imageloader.ImageResizer;
import com.galrevik.filemanager.utils.TimeUtils;

public class VideoListViewItem extends ListViewCustomItem {
    protected static final String TAG = "VideoListViewItem";
    private Context mContext;
    private ImageResizer mImageResizer;
    private VideoListViewHeaderItem headerItem;
    private Video lVideo;
    private Video mVideo;
    private Video rVideo;
    private boolean mSelectable = true;

    public VideoListViewItem(Context context, ImageResizer imageResizer,
            VideoListViewHeaderItem header, boolean selectable) {
        mContext = context;
        mImageResizer = imageResizer;
        headerItem = header;
        mSelectable = selectable;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        Log.i(TAG, "图片list item调用：" + position);
        // A recycled view whose tag is not this ViewHolder, or that has no tag, is not reused, and
        // a fresh row is inflated instead.
        if (convertView != null && convertView.getTag() instanceof ViewHolder) {
            holder = (ViewHolder) convertView.getTag();
        } else {

            convertView =
                    LayoutInflater.from(mContext).inflate(R.layout.listview_video_videoitem, null);
            holder = new ViewHolder();
            holder.lVideo = new VideoViewHolder(convertView.findViewById(R.id.left));
            holder.mVideo = new VideoViewHolder(convertView.findViewById(R.id.mid));
            holder.rVideo = new VideoViewHolder(convertView.findViewById(R.id.right));

            convertView.setTag(holder);
        }

        initVideoItem(lVideo, holder.lVideo);
        initVideoItem(mVideo, holder.mVideo);
        initVideoItem(rVideo, holder.rVideo);

        return convertView;
    }

    private void initVideoItem(final Video video, final VideoViewHolder holder) {
        // An empty slot is made INVISIBLE rather than GONE, so it still takes its space. For
        // example, a last row with only a left video keeps that video in the left column.
        if (video == null) {
            holder.vFrame.setVisibility(View.INVISIBLE);
            return;
        }

        if (holder.imgView == null) {
            Log.e(TAG, "video img view is null");
        }

        holder.vFrame.setVisibility(View.VISIBLE);
        mImageResizer.loadImage(video, holder.imgView);

        holder.imgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onVideoClick(holder.checkBox, holder.checkBlur, video);
            }
        });

        // When mSelectable is false, no long-click listener is attached, so long-pressing a
        // thumbnail can't toggle selection.
        if (mSelectable) {
            holder.imgView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    onVideoLongClick(holder, video);
                    return true;
                }
            });
        }

        // The check box is hidden while unchecked, and an invisible view gets no taps. So the box
        // listener can only uncheck the item; checking it happens through a thumbnail click or a
        // long-press.
        setCheckedVisibility(holder.checkBox, holder.checkBlur, video.isChecked());
        holder.checkBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                video.setChecked(!video.isChecked());
                setCheckedVisibility(v, holder.checkBlur, video.isChecked());
                onCheckBoxClick(video);
            }
        });

        holder.duration.setText(TimeUtils.getHms(mContext, video.getDuration()));
    }

    /**
     * In select mode a click toggles the checked flag the same way the long-press does. Otherwise
     * it hands the video to IntentBuilder.openFile.
     */
    public void onVideoClick(View checkBox, View blur, Video video) {
        if (isSelectMode()) {
            boolean select = !video.isChecked();
            checkBox.setPressed(true);
            video.setChecked(select);
            setCheckedVisibility(checkBox, blur, select);
            onCheckBoxClick(video);
            checkBox.setPressed(false);
        } else {
            IntentBuilder.openFile(mContext, video);
        }
    }

    /**
     * Checked shows both the box and the blur and sets the checked drawable; unchecked hides both
     * and leaves the box background as it was.
     */
    protected void setCheckedVisibility(View checkBox, View blur, boolean select) {
        if (select) {
            checkBox.setVisibility(View.VISIBLE);
            blur.setVisibility(View.VISIBLE);
            checkBox.setBackgroundResource(R.drawable.check_true_pic);
        } else {
            checkBox.setVisibility(View.INVISIBLE);
            blur.setVisibility(View.INVISIBLE);
        }
    }

    protected void onCheckBoxClick(Video video) {

    }

    /**
     * Toggles the selection whatever isSelectMode returns, so with selectable rows a long-press
     * can check an item outside select mode.
     */
    protected void onVideoLongClick(VideoViewHolder holder, Video video) {
        boolean select = !video.isChecked();
        holder.checkBox.setPressed(true);
        video.setChecked(select);
        setCheckedVisibility(holder.checkBox, holder.checkBlur, select);
        onCheckBoxClick(video);
        holder.checkBox.setPressed(false);
    }

    public Video getlVideo() {
        return lVideo;
    }

    public void setlVideo(Video l) {
        this.lVideo = l;
    }

    public Video getmVideo() {
        return mVideo;
    }

    public void setmVideo(Video m) {
        this.mVideo = m;
    }

    public Video getrVideo() {
        return rVideo;
    }

    public void setrVideo(Video r) {
        this.rVideo = r;
    }

    /**
     * Looks up the thumbnail, check box, duration and blur inside one slot frame, so the same ids
     * resolve separately for the left, middle and right frames.
     */
    public static class VideoViewHolder {
        public ImageView imgView;
        public ImageView checkBox;
        public View vFrame;
        public View checkBlur;
        public TextView duration;

        public VideoViewHolder(View vFrame) {
            imgView = (ImageView) vFrame.findViewById(R.id.thumb);
            checkBox = (ImageView) vFrame.findViewById(R.id.checkbox);
            duration = (TextView) vFrame.findViewById(R.id.duration);
            checkBlur = vFrame.findViewById(R.id.blur);
            this.vFrame = vFrame;
        }
    }

    private static final class ViewHolder {
        VideoViewHolder lVideo;
        VideoViewHolder mVideo;
        VideoViewHolder rVideo;
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Always returns false in this class.
     */
    @Override
    public boolean isSelected() {
        return false;
    }

    /**
     * Always false here, so onVideoClick opens the file unless a subclass overrides this.
     */
    public boolean isSelectMode() {
        return false;
    }

    public VideoListViewHeaderItem getHeaderItem() {
        return headerItem;
    }

}
