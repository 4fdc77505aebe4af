/*
 * Lets the browser screens drive the list through this interface and its Listener without knowing
 * the adapter class; getAdapter gives the BaseAdapter to set on the ListView or GridView.
 */
package com.galrevik.filemanager.adapter;

import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.galrevik.filemanager.core.TFile;
import com.galrevik.filemanager.entities.BaseFile;
import com.galrevik.filemanager.utils.SortMethod;

import java.util.List;

/**
 * A list of the entries of one directory, shown in a ListView or GridView. The owner sets the
 * directory with setPath and asks for it to be read with notifyPathChange; the listener hears
 * when the read starts and ends, and about taps and check boxes.
 */
public interface IFileExploreListAdapter {

    /**
     * Callbacks of the list. They all arrive on the UI thread. Only onItemClick must be given;
     * the others do nothing by default.
     */
    public static abstract class Listener {

        /**
         * A row was tapped while nothing is selected. ".." stands for the parent directory: its
         * getFile gives the parent.
         */
        public abstract void onItemClick(BaseFile file);

        /**
         * A row's check box changed, by a tap on it or a long press.
         */
        public void onCheckBox(BaseFile file, boolean isChecked) {
        }

        /**
         * Reading a directory starts. showProgress is true when the read may take a while (the
         * directory is not on this device).
         */
        public void onLoadStart(boolean showProgress) {
        }

        /**
         * Reading a directory ended and the list shows its entries. subFiles are the entries
         * without "..": empty for an empty directory, null when the directory could not be read.
         */
        public void onLoadFinish(String path, List<BaseFile> subFiles, boolean isSearchResult) {
        }

        /**
         * False while the owner cannot take events (paused or gone); results are then dropped.
         */
        public boolean canHandleEvent() {
            // The default always takes events, so an owner that never overrides this gets every
            // result.
            return true;
        }
    }

    void setLongClick(boolean isEnable);

    /**
     * Sets the directory to show. Nothing is read until notifyPathChange.
     */
    IFileExploreListAdapter setPath(TFile path);

    /**
     * Reads the current directory off the UI thread and shows it. noUseCache reads it from
     * storage even when a listing of it is cached.
     */
    void notifyPathChange(boolean noUseCache);

    int getSelectedNum();

    /**
     * The checked entries, or null when none is checked.
     */
    List<BaseFile> getSelectedFiles();

    /**
     * Returns the adapter itself, like setPath, setListener and setFolderOnly, so the calls can be
     * chained.
     */
    IFileExploreListAdapter setSortMethod(SortMethod sortMethod);

    IFileExploreListAdapter setListener(Listener listener);

    BaseAdapter getAdapter();

    /**
     * Returns whether any entry changed; in FileExploreListAdapter the ".." row is never checked.
     */
    boolean setAllSelected();

    boolean disableAllSelected();

    TFile getCurrentPath();

    /**
     * FileExploreListAdapter reads this when a load starts, so it applies from the next
     * notifyPathChange and then drops every entry that is not a directory.
     */
    IFileExploreListAdapter setFolderOnly(boolean folderOnly);

    void setShowCheckBox(boolean isEnable);

    boolean isShowCheckBox();

    void sort(SortMethod sortMethod);

    int getItemPositionByPath(String path);

    void addHighLightItem(String item);

    void clearHighLightItem();

    void addNewFileItem(String fileItem);

    void jumpToFirstHightLightItem(AbsListView listview);

    void jumpToItem(String path, AbsListView listView);
}
