package com.galrevik.filemanager.ui.pic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galrevik.filemanager.PinnedHeaderListView.PinnedHeaderListView;
import com.galrevik.filemanager.R;
import com.galrevik.filemanager.entities.BaseFile;
import com.galrevik.filemanager.entities.Pic;
import com.galrevik.filemanager.entities.listviewitem.PicListViewItem;
import com.galrevik.filemanager.imageloader.ImageResizer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The picture thumbnails of PicThumbFragment, grouped in sections (one per day, in the order of
 * the map it gets): each section is a header with the day and its number of pictures, then rows
 * of up to three pictures (PicListViewItem). Selection lives in the pictures (Pic.isChecked); the
 * list is in select mode while at least one picture is checked, and a tap then toggles a picture
 * instead of opening it.
 */
public class PicListViewAdapter extends BaseAdapter implements PinnedHeaderListView.PinnedSectionedHeaderAdapter {
    private static final String TAG = PicListViewAdapter.class.getSimpleName();

    private static final int PICS_PER_ROW = 3;
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ROW = 1;

    /**
     * Hears the taps on the pictures.
     */
    public interface OnPicSelectListener {
        /**
         * The picture was checked or unchecked (long press, check mark, or a tap in select mode).
         */
        void onSelect(Pic model);

        /**
         * The picture was tapped outside select mode; openView is its thumbnail.
         */
        void onOpen(Pic model, View openView);
    }

    /** One day: its pictures and the rows that show them. */
    private static class Section {
        final String mDay;
        final List<Pic> mPics = new ArrayList<Pic>();
        final List<PicListViewItem> mRows = new ArrayList<PicListViewItem>();
        /** The list position of the section's header. */
        int mHeaderPos;

        Section(String day) {
            mDay = day;
        }
    }

    private final Context mContext;
    private final ImageResizer mImageResizer;
    private final List<Section> mSections = new ArrayList<Section>();
    private boolean mSelectable = true;
    private OnPicSelectListener mListener;
    private int mCount = 0;

    public PicListViewAdapter(Context context, ImageResizer imageResizer) {
        mContext = context;
        mImageResizer = imageResizer;
    }

    /**
     * Whether a long press may check a picture. Takes effect for rows built afterwards.
     */
    public void setSelectable(boolean selectable) {
        mSelectable = selectable;
    }

    public void setPicClickListener(OnPicSelectListener listener) {
        mListener = listener;
    }

    /**
     * Shows these pictures instead of the ones before.
     *
     * @return the number of pictures taken
     */
    public int setPics(Map<String, List<Pic>> pics) {
        mSections.clear();
        return addPics(pics);
    }

    /**
     * Adds pictures after the ones shown; pictures of a day already shown join its section.
     *
     * @return the number of pictures added
     */
    public int addPics(Map<String, List<Pic>> pics) {
        int added = 0;
        if (pics != null) {
            for (Map.Entry<String, List<Pic>> entry : pics.entrySet()) {
                List<Pic> list = entry.getValue();
                if (list == null || list.isEmpty()) {
                    continue;
                }
                Section section = findSection(entry.getKey());
                if (section == null) {
                    section = new Section(entry.getKey());
                    mSections.add(section);
                }
                section.mPics.addAll(list);
                added += list.size();
            }
        }
        rebuild();
        return added;
    }

    private Section findSection(String day) {
        for (Section section : mSections) {
            if (section.mDay.equals(day)) {
                return section;
            }
        }
        return null;
    }

    /**
     * Makes the rows of every section again and numbers the list positions.
     */
    private void rebuild() {
        int pos = 0;
        for (Iterator<Section> it = mSections.iterator(); it.hasNext();) {
            Section section = it.next();
            if (section.mPics.isEmpty()) {
                it.remove();
                continue;
            }
            section.mHeaderPos = pos;
            section.mRows.clear();
            for (int i = 0; i < section.mPics.size(); i += PICS_PER_ROW) {
                List<Pic> rowPics = section.mPics.subList(i, Math.min(i + PICS_PER_ROW, section.mPics.size()));
                PicListViewItem row = new PicRow(section.mDay, new ArrayList<Pic>(rowPics));
                row.setlPic(rowPics.get(0));
                row.setmPic(rowPics.size() > 1 ? rowPics.get(1) : null);
                row.setrPic(rowPics.size() > 2 ? rowPics.get(2) : null);
                section.mRows.add(row);
            }
            pos += 1 + section.mRows.size();
        }
        mCount = pos;
    }

    /**
     * A row that asks the adapter whether the list is in select mode and passes the taps on.
     */
    private class PicRow extends PicListViewItem {

        PicRow(String day, List<Pic> pics) {
            super(mImageResizer, mContext, day, pics, mSelectable);
        }

        @Override
        public boolean isSelectMode() {
            return getSelectedNum() > 0;
        }

        @Override
        public void onCheckBox(Pic pic) {
            if (mListener != null) {
                mListener.onSelect(pic);
            }
        }

        @Override
        public void onOpenPic(Pic pic, View v) {
            if (mListener != null) {
                mListener.onOpen(pic, v);
            }
        }
    }

    /**
     * All pictures in the order shown.
     */
    public List<Pic> getPicList() {
        List<Pic> pics = new ArrayList<Pic>();
        for (Section section : mSections) {
            pics.addAll(section.mPics);
        }
        return pics;
    }

    public int getPicNum() {
        int num = 0;
        for (Section section : mSections) {
            num += section.mPics.size();
        }
        return num;
    }

    public int getSelectedNum() {
        int num = 0;
        for (Section section : mSections) {
            for (Pic pic : section.mPics) {
                if (pic.isChecked()) {
                    num++;
                }
            }
        }
        return num;
    }

    /**
     * The checked pictures in the order shown.
     */
    public List<BaseFile> getSelectedFiles() {
        List<BaseFile> files = new ArrayList<BaseFile>();
        for (Section section : mSections) {
            for (Pic pic : section.mPics) {
                if (pic.isChecked()) {
                    files.add(pic);
                }
            }
        }
        return files;
    }

    /**
     * Checks or unchecks every picture.
     *
     * @return whether any picture changed
     */
    public boolean setSelectAll(boolean selectAll) {
        boolean changed = false;
        for (Section section : mSections) {
            for (Pic pic : section.mPics) {
                if (pic.isChecked() != selectAll) {
                    pic.setChecked(selectAll);
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Drops the checked pictures (after they were deleted), and the days left without pictures.
     */
    public void deleteSelectedFiles() {
        for (Section section : mSections) {
            for (Iterator<Pic> it = section.mPics.iterator(); it.hasNext();) {
                if (it.next().isChecked()) {
                    it.remove();
                }
            }
        }
        rebuild();
    }

    public void clear() {
        mSections.clear();
        rebuild();
    }

    /**
     * Where the picture with this MediaStore id is shown: [0] its section, [1] its row in the
     * section, [2] the list position of the section's header, [3] its cell in the row (0 left, 1
     * centre, 2 right), [4] its row + 1. So [2] + [4] - 1 is the position just above the row, which
     * a list scrolled there shows below the pinned header. null when no picture has the id.
     */
    public int[] getPosition(long origId) {
        for (int s = 0; s < mSections.size(); s++) {
            Section section = mSections.get(s);
            for (int i = 0; i < section.mPics.size(); i++) {
                if (section.mPics.get(i).getOrigId() == origId) {
                    int row = i / PICS_PER_ROW;
                    return new int[] { s, row, section.mHeaderPos, i % PICS_PER_ROW, row + 1 };
                }
            }
        }
        return null;
    }

    @Override
    public int getCount() {
        return mCount;
    }

    /**
     * The day of a header, the PicListViewItem of a row.
     */
    @Override
    public Object getItem(int position) {
        Section section = mSections.get(getSectionForPosition(position));
        int index = position - section.mHeaderPos;
        return index == 0 ? section.mDay : section.mRows.get(index - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeader(position) ? TYPE_HEADER : TYPE_ROW;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Taps on rows go to their pictures, so no list item is selectable as a whole.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int s = getSectionForPosition(position);
        Section section = mSections.get(s);
        int index = position - section.mHeaderPos;
        if (index == 0) {
            return getSectionHeaderView(s, convertView, parent);
        }
        return section.mRows.get(index - 1).getView(s, index - 1, convertView, parent);
    }

    @Override
    public boolean isSectionHeader(int position) {
        for (Section section : mSections) {
            if (section.mHeaderPos == position) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getSectionForPosition(int position) {
        for (int s = mSections.size() - 1; s >= 0; s--) {
            if (mSections.get(s).mHeaderPos <= position) {
                return s;
            }
        }
        return -1;
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        HeaderHolder holder;
        if (convertView != null && convertView.getTag() instanceof HeaderHolder) {
            holder = (HeaderHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.listview_day_header, parent, false);
            holder = new HeaderHolder();
            holder.day = (TextView) convertView.findViewById(R.id.header_day);
            holder.count = (TextView) convertView.findViewById(R.id.header_count);
            convertView.setTag(holder);
        }
        Section s = mSections.get(section);
        holder.day.setText(s.mDay);
        holder.count.setText(String.valueOf(s.mPics.size()));
        return convertView;
    }

    private static final class HeaderHolder {
        TextView day;
        TextView count;
    }
}
