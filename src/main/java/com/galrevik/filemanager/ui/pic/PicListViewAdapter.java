/*
 * Keeps pictures per day in the base adapter's mDays and builds from them a flat list of
 * positions: each Section takes a header position followed by one position per row of pictures.
 * Every change to mDays (setPics, addPics, deleteSelectedFiles, clear) ends in rebuild, which
 * makes the sections, their rows and mCount again. getCount, getItem, getView and the
 * pinned-header methods all read those positions. Taps go from each PicRow to the single
 * OnPicSelectListener; the adapter itself neither checks nor opens pictures.
 */
package com.galrevik.filemanager.ui.pic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrevik.filemanager.PinnedHeaderListView.PinnedHeaderListView;
import com.galrevik.filemanager.R;
import com.galrevik.filemanager.adapter.DayGroupedAdapter;
import com.galrevik.filemanager.entities.Pic;
import com.galrevik.filemanager.entities.listviewitem.PicListViewItem;
import com.galrevik.filemanager.imageloader.ImageResizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The picture thumbnails of PicThumbFragment, grouped in sections (one per day, in the order of
 * the map it gets): each section is a header with the day and its number of pictures, then rows
 * of up to three pictures (PicListViewItem). Selection lives in the pictures (Pic.isChecked); the
 * list is in select mode while at least one picture is checked, and a tap then toggles a picture
 * instead of opening it.
 */
public class PicListViewAdapter extends DayGroupedAdapter<Pic> implements PinnedHeaderListView.PinnedSectionedHeaderAdapter {
    private static final String TAG = PicListViewAdapter.class.getSimpleName();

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
        final List<Pic> mPics;
        final List<PicListViewItem> mRows = new ArrayList<PicListViewItem>();
        /** The list position of the section's header. */
        int mHeaderPos;

        Section(String day, List<Pic> pics) {
            mDay = day;
            mPics = pics;
        }
    }

    /** The sections of the days held, made again by rebuild. */
    private final List<Section> mSections = new ArrayList<Section>();
    private OnPicSelectListener mListener;
    /**
     * The total number of list positions: one header plus the row count for every section.
     */
    private int mCount = 0;

    public PicListViewAdapter(Context context, ImageResizer imageResizer) {
        super(context, imageResizer);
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
        // Clearing first makes addPics start from an empty map, so the returned count covers only
        // the new pictures.
        mDays.clear();
        return addPics(pics);
    }

    /**
     * Adds pictures after the ones shown; pictures of a day already shown join its section.
     *
     * @return the number of pictures added
     */
    public int addPics(Map<String, List<Pic>> pics) {
        int added = putFiles(pics);
        // The positions must be remade after every change to mDays, or getCount and getView would
        // still describe the old layout.
        rebuild();
        return added;
    }

    /**
     * Makes the sections and their rows again from the days held and numbers the list positions.
     */
    private void rebuild() {
        mSections.clear();
        int pos = 0;
        // Sections follow the map's iteration order, so the days appear in whatever order that map
        // keeps.
        for (Map.Entry<String, List<Pic>> entry : mDays.entrySet()) {
            Section section = new Section(entry.getKey(), entry.getValue());
            section.mHeaderPos = pos;
            // E.g. a day with 7 pictures gets rows of 3, 3 and 1; if it comes first, its header is
            // position 0, its rows are 1 to 3, and the next day's header is position 4.
            for (int i = 0; i < section.mPics.size(); i += ITEMS_PER_ROW) {
                List<Pic> rowPics = section.mPics.subList(i, Math.min(i + ITEMS_PER_ROW, section.mPics.size()));
                // The row gets a copy because a subList is a view of the section's list and
                // becomes unusable once that list changes structurally.
                PicListViewItem row = new PicRow(section.mDay, new ArrayList<Pic>(rowPics));
                row.setlPic(rowPics.get(0));
                // In a short row, the cells after its last picture are null.
                row.setmPic(rowPics.size() > 1 ? rowPics.get(1) : null);
                row.setrPic(rowPics.size() > 2 ? rowPics.get(2) : null);
                section.mRows.add(row);
            }
            mSections.add(section);
            pos += 1 + section.mRows.size();
        }
        // E.g. days of 7 and 2 pictures give 1 + 3 + 1 + 1 = 6 positions.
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
            // Select mode is read from the current selected count on each call, so it ends by
            // itself when the last picture is unchecked.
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
        return getFiles();
    }

    public int getPicNum() {
        return getFileNum();
    }

    /**
     * Drops the checked pictures (after they were deleted), and the days left without pictures.
     */
    public void deleteSelectedFiles() {
        // removeSelected changes mDays, so rebuild must follow it.
        removeSelected();
        rebuild();
    }

    public void clear() {
        mDays.clear();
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
                // A linear search over every picture of every section; the first match wins.
                if (section.mPics.get(i).getOrigId() == origId) {
                    // E.g. the fifth picture of the first day (index 4) is in row 1, cell 1, and
                    // [2] + [4] - 1 = 0 + 2 - 1 = 1, the position of row 0 just above it.
                    int row = i / ITEMS_PER_ROW;
                    return new int[] { s, row, section.mHeaderPos, i % ITEMS_PER_ROW, row + 1 };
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
        // Index 0 is the header; index k is row k - 1 of the section.
        int index = position - section.mHeaderPos;
        return index == 0 ? section.mDay : section.mRows.get(index - 1);
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeader(position) ? TYPE_HEADER : TYPE_ROW;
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
        // A position is a header only when it equals some section's stored header position.
        for (Section section : mSections) {
            if (section.mHeaderPos == position) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Scanning from the last section, the first header at or before the position owns it; e.g.
        // with headers at 0 and 4, position 5 belongs to section 1. -1 comes back only when there
        // are no sections or the position is negative.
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
        // A convertView is reused only if its tag is a HeaderHolder, so a recycled picture row is
        // never filled in as a header.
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
        // The count shown is the section's number of pictures, not its number of rows.
        holder.count.setText(String.valueOf(s.mPics.size()));
        return convertView;
    }

    private static final class HeaderHolder {
        TextView day;
        TextView count;
    }
}
