/*
 * Renders one row of a picture grid with left, center and right slots. Each slot holds a
 * thumbnail, a gif badge and a check overlay made of a mark and a blur view. getView reuses or
 * inflates the row, fills each slot through initPicItem and tags each slot container with its
 * coordinates. A tap goes through handleClickOrLongPress, which toggles the Pic when isSelectMode
 * is true and otherwise calls onOpenPic; when selectable, a long press always toggles and then
 * calls onCheckBox. The checked flag lives on each Pic, so it survives row recycling.
 */
package com.galrevik.filemanager.entities.listviewitem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.entities.Pic;
import com.galrevik.filemanager.imageloader.ImageResizer;

import java.util.List;
import java.util.Locale;

/**
 * 图片ListView的Item
 * 
 */
public class PicListViewItem extends ListViewCustomItem {

	protected static final String TAG = "PicListViewItem";
	private String day;
	/**
	 * Slot contents; each stays null until its setter runs, and a null slot is hidden.
	 */
	private Pic lPic;
	private Pic mPic;
	private Pic rPic;
	// 是否允许长按选择
	private boolean mSelectable = true;
	/**
	 * Must be non-null whenever a slot holds a Pic, because initPicItem loads every present Pic
	 * through it.
	 */
	private ImageResizer mImageResizer;
	private Context mContext;

	public PicListViewItem(ImageResizer imageResizer, Context context, String day, List<Pic> pics, boolean selectable) {
		super();

		mImageResizer = imageResizer;
		mContext = context;
		this.day = day;

		mSelectable = selectable;
	}

	@Override
	public View getView(int section, int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = LayoutInflater.from(mContext);
		final ViewHolder holder;
		// A convertView is reused only when its tag is this class's ViewHolder; any other view is
		// replaced by a fresh inflation.
		if (convertView != null && convertView.getTag() instanceof ViewHolder) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.listview_pic_picitem, null);
			holder.lPic = getPicViewHolder(convertView.findViewById(R.id.left_pic));
			holder.mPic = getPicViewHolder(convertView.findViewById(R.id.center_pic));
			holder.rPic = getPicViewHolder(convertView.findViewById(R.id.right_pic));
			convertView.setTag(holder);
		}
		initPicItem(holder.lPic, lPic);
		initPicItem(holder.mPic, mPic);
		initPicItem(holder.rPic, rPic);
		// The tags join section, row and slot with '#'. For example, the center slot of row 5 in
		// section 2 gets "2#5#1".
		holder.lPic.container.setTag(section + "#" + position + "#" + 0);
		holder.mPic.container.setTag(section + "#" + position + "#" + 1);
		holder.rPic.container.setTag(section + "#" + position + "#" + 2);
		return convertView;
	}

	/**
	 * 初始化图片
	 * 
	 * @param holder
	 * @param pic
	 */
	private void initPicItem(final PicViewHolder holder, final Pic pic) {
		// An empty slot hides all four of its views so that a recycled row shows nothing left over
		// from an earlier Pic.
		if (pic == null) {
			holder.pic.setVisibility(View.GONE);
			holder.checkBox.setVisibility(View.GONE);
			holder.blur.setVisibility(View.GONE);
			holder.icon.setVisibility(View.GONE);

		} else {
			holder.pic.setVisibility(View.VISIBLE);

			// Locale.US keeps the lowercase step independent of the device locale, so "A.GIF"
			// becomes "a.gif" and matches.
			boolean isGif = pic.getFileName().toLowerCase(Locale.US).endsWith(".gif");
			holder.icon.setVisibility(isGif ? View.VISIBLE : View.GONE);

			mImageResizer.loadImage(pic, holder.pic);
			holder.pic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleClickOrLongPress(holder.checkBox, holder.blur, pic, v);
				}
			});
			if (mSelectable) {
				// Returning true consumes the long press, so the tap listener does not also fire
				// for it.
				holder.pic.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						handleLongPress(holder.checkBox, holder.blur, pic);
						onCheckBox(pic);
						return true;
					}
				});
			}
			// The overlay follows the Pic's own flag, so a recycled row shows the state of the Pic
			// it holds now.
			setCheckedVisibility(holder.checkBox, holder.blur, pic.isChecked());
			holder.checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleClickOrLongPress(holder.checkBox, holder.blur, pic, v);
				}
			});
		}
	}

	/**
	 * 长按触发选择事件
	 * 
	 * @param checkBox
	 * @param pic
	 */
	protected void handleLongPress(ImageView checkBox, View blurView, Pic pic) {
		// Flips the Pic's flag and the overlay together; the long-press listener then reports the
		// change through onCheckBox.
		boolean isCheck = !pic.isChecked();
		checkBox.setPressed(true);
		pic.setChecked(isCheck);
		setCheckedVisibility(checkBox, blurView, isCheck);
		checkBox.setPressed(false);
	}

	/**
	 * 单击或选择模式下的复选框触发事件
	 * 
	 * @param checkBox
	 * @param blurView
	 * @param pic
	 */
	protected void handleClickOrLongPress(ImageView checkBox, View blurView, Pic pic, View view) {
		// In select mode a tap toggles the Pic and reports it, the same as a long press; otherwise
		// it opens the picture along with the tapped view.
		if (isSelectMode()) {
			boolean isCheck = !pic.isChecked();
			checkBox.setPressed(true);
			pic.setChecked(isCheck);
			setCheckedVisibility(checkBox, blurView, isCheck);
			onCheckBox(pic);
			checkBox.setPressed(false);
		} else {
			onOpenPic(pic, view);
		}
	}

	/**
	 * 设置可见行
	 * 
	 * @param checkBox
	 * @param blurView
	 * @param isChecked
	 */
	protected void setCheckedVisibility(final View checkBox, final View blurView, final boolean isChecked) {

		if (isChecked) {
			checkBox.setVisibility(View.VISIBLE);
			blurView.setVisibility(View.VISIBLE);
		} else {
			checkBox.setVisibility(View.GONE);
			blurView.setVisibility(View.GONE);
		}
	}

	/**
	 * Base rows are never in select mode; subclasses override this so that taps toggle selection.
	 */
	public boolean isSelectMode() {
		return false;
	}

	public void onCheckBox(Pic pic) {
		// 选择（取消）逻辑处理。
	}

	public void onOpenPic(Pic pic, View v) {
	}

	/** 图片ViewHolder **/
	class PicViewHolder {
		public View container;
		public ImageView pic;
		public View blur;
		public ImageView checkBox;
		public ImageView icon;
	}

	private static final class ViewHolder {
		public PicViewHolder lPic;
		public PicViewHolder mPic;
		public PicViewHolder rPic;
	}

	private PicViewHolder getPicViewHolder(View layout) {
		PicViewHolder holder = new PicViewHolder();
		holder.container = layout;
		holder.pic = (ImageView) layout.findViewById(R.id.pic);
		holder.blur = layout.findViewById(R.id.blur);
		holder.checkBox = (ImageView) layout.findViewById(R.id.checkbox);
		holder.icon = (ImageView) layout.findViewById(R.id.icon);
		return holder;
	}

	@Override
	public void onClick(View view) {

	}

	public Pic getlPic() {
		return lPic;
	}

	public void setlPic(Pic lPic) {
		this.lPic = lPic;
	}

	public Pic getmPic() {
		return mPic;
	}

	public void setmPic(Pic mPic) {
		this.mPic = mPic;
	}

	public Pic getrPic() {
		return rPic;
	}

	public void setrPic(Pic rPic) {
		this.rPic = rPic;
	}

	public String getDay() {
		return day;
	}

}
