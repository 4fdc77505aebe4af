/*
 * Feeds a file list or grid from a list of ItemData rows, each wrapping a BaseFile whose checked
 * flag is the selection state. getView inflates or reuses a row, shows a thumbnail through
 * ImageResizer or a type icon, and wires click, checkbox and long-click handlers that either open
 * the file through Listener or toggle its check. Two path sets drive styling: highlighted paths
 * get a highlight background, and new-file paths also play an add animation once and are then
 * dropped. Sorting swaps in a sorted copy of the rows, and the jump methods scroll an AbsListView
 * to a row found by path.
 */
package com.galrevik.filemanager.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.common.FileIconManager;
import com.galrevik.filemanager.common.SpConfig;
import com.galrevik.filemanager.core.TFile;
import com.galrevik.filemanager.entities.BaseFile;
import com.galrevik.filemanager.imageloader.ImageResizer;
import com.galrevik.filemanager.ui.customview.AddFileAnimator;
import com.galrevik.filemanager.ui.customview.TCheckBox;
import com.galrevik.filemanager.utils.FileSortHelper;
import com.galrevik.filemanager.utils.FileUtils;
import com.galrevik.filemanager.utils.ISortListener;
import com.galrevik.filemanager.utils.SortMethod;
import com.galrevik.filemanager.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class FileBaseAdapter extends BaseAdapter implements
        IFileExploreListAdapter {
    private static final String TAG = FileBaseAdapter.class.getSimpleName();

    /**
     * Layout selectors for contentType; the value is read only when a row view is inflated, so a
     * recycled convertView keeps the layout it was created with.
     */
    public static final int DISPLAY_LIST = 1;
    public static final int DISPLAY_GRID = 2;

    protected Context mContext;
    protected Listener listener;
    private SortMethod sortMethod = null;
    protected boolean folderOnly;
    private boolean isShowCheckbox = true;
    private boolean mIsEnableLongClick = false;
    /**
     * Rows in display order; sort and clear replace this reference, while removeItem and
     * deleteSelectedFiles remove from the current list directly.
     */
    protected List<ItemData> data;
    public int contentType = DISPLAY_LIST;
    private ImageResizer mImageResizer;
    /**
     * First path given to addHighLightItem since the last clearHighLightItem;
     * jumpToFirstHightLightItem scrolls to it.
     */
    private String mFirstHightLightPath = null;

    /**
     * Paths whose rows get the highlight background in getView; every bind first sets the checked
     * or unchecked background, so a path removed from here loses its highlight on the next bind.
     */
    private Set<String> highlightItem = new HashSet<String>();
    /**
     * file path:the path of new file mNewFileItem calculate the data set that load new file to list view
     */
    private Set<String> mNewFileItem = new HashSet<String>();

    public FileBaseAdapter(Context context, Listener listener,
            List<ItemData> data) {
        this.mContext = context;
        this.listener = listener;
        this.data = data;
    }

    @Override
    public int getCount() {
        // Null data counts as an empty list.
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int position) {
        return data == null ? null : data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public void setLongClick(boolean isEnable) {
        this.mIsEnableLongClick = isEnable;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {

        final ViewHolder finalHolder;
        View viewTmp = convertView;
        // The position indexes data directly, so data must be non-null here; getCount returns 0
        // for null data, so the list asks for no rows in that case.
        ItemData itemData = data.get(pos);
        final BaseFile file = itemData.file;

        // A new view inflates the layout for contentType and caches its child lookups in a
        // ViewHolder kept as the view's tag; a recycled view reuses that holder.
        if (viewTmp == null) {
            finalHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(mContext);
            viewTmp = inflater.inflate(
                    contentType == DISPLAY_GRID ? R.layout.gridview_custom_file_item
                            : R.layout.listview_custom_file_item, null);
            finalHolder.contentView = viewTmp
                    .findViewById(R.id.content_layout);
            finalHolder.img = (ImageView) viewTmp.findViewById(R.id.file_img);
            finalHolder.title = (TextView) viewTmp.findViewById(R.id.filename);
            finalHolder.checkBox = (TCheckBox) viewTmp
                    .findViewById(R.id.checkbox);
            finalHolder.otherInfo = (TextView) viewTmp
                    .findViewById(R.id.file_other_info);

            if (contentType == DISPLAY_GRID) {
                // Grid cells set their checkbox icons once, at inflation; list rows keep the
                // TCheckBox defaults.
                finalHolder.checkBox.setCheckBoxIcon(
                        0,
                        R.drawable.icon_checked);
            }
            viewTmp.setTag(finalHolder);
        } else {
            finalHolder = (ViewHolder) viewTmp.getTag();

        }

        String filePath = file.getPath();

        // load picture when the file is picture
        if (FileUtils.isLocalPath(filePath) && FileUtils.isImg(filePath)
                && mImageResizer != null) {

            mImageResizer.loadImage(filePath, finalHolder.img);
        } else {
            FileIconManager.FileTypeData typeData = file.getFileTypeData(mContext);
            // If the type data has neither an id nor a drawable, the ImageView keeps the image the
            // recycled view last showed.
            if (typeData.iconResId != 0) {
                finalHolder.img.setImageResource(typeData.iconResId);
            } else if (typeData.iconDrawable != null) {
                finalHolder.img.setImageDrawable(typeData.iconDrawable);
            }
        }
        finalHolder.title.setText(file.getFileName());

        // otherInfo is null-checked because a layout may lack that view; folders hide it, files
        // show size and date.
        if (finalHolder.otherInfo != null) {
            if (file.isDirectory()) {
                finalHolder.otherInfo.setVisibility(View.GONE);
            } else {
                // The size and date text is built once per ItemData and cached: the formatted file
                // size, a space, then the modify time as converted by TimeUtils; later binds reuse
                // the string.
                if ((itemData.sizeAndDate == null)) {
                    itemData.sizeAndDate = new StringBuilder(
                            Formatter.formatFileSize(mContext, file.getSize()))
                            .append(" ")
                            .append(TimeUtils.getInstance(mContext)
                                    .convertMillisToDate(file.getModifyTime()))
                            .toString();
                }
                finalHolder.otherInfo.setText(itemData.sizeAndDate);
                finalHolder.otherInfo.setVisibility(View.VISIBLE);

            }
        }
        // When checkboxes are hidden, the row is drawn unchecked and only then is the checkbox
        // hidden; this order matters because setCheckState forces the checkbox visible.
        if (isShowCheckbox) {
            if (finalHolder.checkBox.getVisibility() != View.VISIBLE) {
                finalHolder.checkBox.setVisibility(View.VISIBLE);
            }
            setCheckState(file.isChecked(), finalHolder.checkBox,
                    finalHolder.contentView);
        } else {
            setCheckState(false, finalHolder.checkBox, finalHolder.contentView);
            finalHolder.checkBox.setVisibility(View.GONE);
        }

        // Only list rows get a checkbox click handler; in grid mode a check is toggled by an item
        // click while a selection exists, or by a long click.
        if (DISPLAY_LIST == contentType) {
            /**
             * Initial Checkbox onclick listener
             */
            finalHolder.checkBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        handleChecked(file, finalHolder);
                    }

                }
            });
        }

        /**
         * Initial item onclick listener
         */
        viewTmp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // While any row is checked, a click toggles this row instead of opening it, so
                    // the list acts as a multi-select; getSelectedNum walks all rows on each
                    // click.
                    int selectedNum = getSelectedNum();
                    if (selectedNum > 0) {
                        handleChecked(file, finalHolder);
                    } else {
                        listener.onItemClick(file);
                    }
                }

            }
        });

        // The long-click handler is set or cleared on every bind because a recycled view still
        // carries the handler from the row it showed before.
        if (mIsEnableLongClick) {
            viewTmp.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    handleChecked(file, finalHolder);
                    return true;
                }
            });
        } else {
            viewTmp.setOnLongClickListener(null);
        }

        // This runs after setCheckState, so for highlighted paths the highlight background
        // replaces the checked or unchecked one.
        if (highlightItem.contains(file.getPath())) {
            Log.v(TAG, "high light item:" + file.getPath());
            finalHolder.contentView.setBackgroundResource(
                    R.drawable.list_selector_highlight_bg);
        }

        /**
         * Add file will change List view\Grid view status,add anim control
         */
        if (mNewFileItem.contains(file.getPath())) {
        	Log.v(TAG, "mNewFileItem:" + file.getPath() + " "
                    + mNewFileItem);
            // resType is DISPLAY_LIST when contentType is DISPLAY_LIST and DISPLAY_GRID for any
            // other value.
            int resType = contentType == DISPLAY_LIST ? DISPLAY_LIST : DISPLAY_GRID;
            AddFileAnimator anim = new AddFileAnimator(resType);
            anim.start(finalHolder.contentView, null);
            // Removing the path makes the animation play only once; the path stays in
            // highlightItem because addNewFileItem also put it there.
            mNewFileItem.remove(file.getPath());
        }
        return viewTmp;
    }

    /**
     * Toggles the file's flag, reports the new state to the listener and restyles only this row,
     * without calling notifyDataSetChanged.
     */
    private void handleChecked(final BaseFile file, ViewHolder finalHolder) {
        file.setChecked(!file.isChecked());
        listener.onCheckBox(file, file.isChecked());
        setCheckState(file.isChecked(), finalHolder.checkBox,
                finalHolder.contentView);
    }

    /**
     * Forces the checkbox visible, mirrors the state in its tag, and sets the row background to a
     * dark overlay when checked or the normal selector otherwise.
     */
    private void setCheckState(boolean isChecked, TCheckBox checkBox,
            View contentView) {
        if (checkBox.getVisibility() != View.VISIBLE) {
            checkBox.setVisibility(View.VISIBLE);
        }
        checkBox.setChecked(isChecked);
        checkBox.setTag(isChecked);
        contentView
                .setBackgroundResource(isChecked ? R.color.black_40
                        : R.drawable.list_selector_bg);

    }

    @Override
    public IFileExploreListAdapter setPath(TFile path) {
        return this;
    }

    @Override
    public void notifyPathChange(boolean noUseCache) {

    }

    @Override
    public int getSelectedNum() {
        int counter = 0;
        if (data != null) {
            for (ItemData itemData : data) {
                if (itemData.file.isChecked()) {
                    counter++;
                }
            }
        }
        return counter;
    }

    @Override
    public List<BaseFile> getSelectedFiles() {

        if (data != null) {
            List<BaseFile> datas = new ArrayList<BaseFile>();
            for (ItemData itemData : data) {
                if (itemData.file.isChecked()) {
                    datas.add(itemData.file);
                }
            }
            // Returns null rather than an empty list when no row is checked, so callers must check
            // for null.
            return datas.isEmpty() ? null : datas;
        }

        return null;
    }

    /**
     * Matches rows with BaseFile.equals and removes every match before refreshing; for null data
     * nothing happens.
     */
    public void removeItem(BaseFile file) {
        if (data != null) {
            for (Iterator<ItemData> it = data.iterator(); it.hasNext();) {
                if (it.next().file.equals(file)) {
                    it.remove();
                }
            }
            notifyDataSetChanged();
        }

    }

    /**
     * Exposes a row to FileSortHelper through ISortListener; sizeAndDate holds getView's cached
     * text.
     */
    public class ItemData implements ISortListener {
        public BaseFile file;
        public String sizeAndDate;

        public ItemData(BaseFile file) {
            this.file = file;
        }

        @Override
        public String getNameForSort() {
            return file.getFileName();
        }

        @Override
        public long getDateForSort() {
            // Date sorting uses the create time, while the row shows the modify time.
            return file.getCreateTime();
        }

        @Override
        public String getSuffixForSort() {
            return file.getSuffix();
        }

        @Override
        public long getSizeForSort() {
            return file.getSize();
        }

        @Override
        public int getType(Context context) {
            // 1 for folders, 0 for files
            return file.isDirectory() ? 1 : 0;
        }
    }

    @Override
    public IFileExploreListAdapter setSortMethod(SortMethod sortMethod) {
        // Besides keeping the method, this saves its type and order in SpConfig; sort(SortMethod)
        // does neither.
        this.sortMethod = sortMethod;
        SpConfig.setSortMethod(mContext, sortMethod.getSortType());
        SpConfig.setSortOrder(mContext, sortMethod.isOrderByDesc());

        return this;
    }

    public SortMethod getSortMethod() {
        return sortMethod;
    }

    @Override
    public IFileExploreListAdapter setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public BaseAdapter getAdapter() {
        return this;
    }

    @Override
    public boolean setAllSelected() {
        if (data == null) {
            return false;
        }
        // Returns true if at least one row changed; it does not refresh the view, and
        // disableAllSelected below works the same way.
        boolean isSetSuccess = false;
        for (ItemData itemData : data) {
            if (!itemData.file.isChecked()) {
                itemData.file.setChecked(true);
                isSetSuccess = true;
            }
        }
        return isSetSuccess;
    }

    @Override
    public boolean disableAllSelected() {
        if (data == null) {
            return false;
        }

        boolean isSetOk = false;
        for (ItemData itemData : data) {
            if (itemData.file.isChecked()) {
                itemData.file.setChecked(false);
                isSetOk = true;
            }
        }
        return isSetOk;
    }

    @Override
    public TFile getCurrentPath() {
        return null;
    }

    public void clear() {
        // Replaces the list instead of clearing it, so the list passed to the constructor keeps
        // its rows; a sort still running sees that data changed and keeps the empty list.
        data = new ArrayList<ItemData>();
        notifyDataSetChanged();
    }

    @Override
    public IFileExploreListAdapter setFolderOnly(boolean folderOnly) {
        this.folderOnly = folderOnly;
        return this;
    }

    public int getContentType() {
        return contentType;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public void setImageResizer(ImageResizer resizer) {
        this.mImageResizer = resizer;
    }

    @Override
    public void setShowCheckBox(boolean isEnable) {
        this.isShowCheckbox = isEnable;
    }

    @Override
    public boolean isShowCheckBox() {
        return isShowCheckbox;
    }

    /**
     * The comparator runs on a background thread and sorts a copy of data; the copy replaces data
     * on the UI thread, unless data was replaced meanwhile. The view is only refreshed if the
     * listener can still handle events.
     */
    @Override
    public void sort(final SortMethod sortMethod) {
        // shown is compared by identity in onPostExecute; if data was replaced in the meantime the
        // sorted copy is dropped, but the view is still refreshed.
        final List<ItemData> shown = data;
        final List<ItemData> sorted = data == null ? null : new ArrayList<ItemData>(data);
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // Null or empty copies are not sorted, and neither is any copy while the listener
                // reports it cannot handle events; listener must be non-null here and in
                // onPostExecute.
                if (listener.canHandleEvent() && sorted != null
                        && !sorted.isEmpty()) {
                    Collections.sort(sorted, new FileSortHelper(mContext,
                            sortMethod).getComparator());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (listener.canHandleEvent()) {
                    super.onPostExecute(result);
                    if (data == shown) {
                        data = sorted;
                    }
                    notifyDataSetChanged();
                }
            }
        }.execute();
    }

    @Override
    public int getItemPositionByPath(String path) {
        // Counts rows up to the first path match, so the result is that row's index; with no match
        // it equals getCount(), and with null data it is 0.
        int ret = 0;
        if (data != null) {
            for (ItemData itemData : data) {
                if (itemData.file.getPath().equals(path)) {
                    break;
                }
                ret++;
            }
        }

        return ret;
    }

    @Override
    public void addHighLightItem(String item) {
        // Only the first path highlighted since the last clear is kept as the jump target.
        if (mFirstHightLightPath == null) {
            mFirstHightLightPath = item;
        }
        highlightItem.add(item);
    }

    @Override
    public void clearHighLightItem() {
        // When no highlight exists, nothing is cleared, including mNewFileItem; otherwise pending
        // add animations and the jump target are dropped too.
        if (!highlightItem.isEmpty()) {
            highlightItem.clear();
            mNewFileItem.clear();
            mFirstHightLightPath = null;
            notifyDataSetChanged();
        }
    }

    /**
     * Caches a row's child views so recycled rows skip findViewById.
     */
    private static final class ViewHolder {
        public View contentView;
        public TextView title;
        public ImageView img;
        public TCheckBox checkBox;
        public TextView otherInfo;
    }

    /**
     * add a file to new file list
     * 
     * @param fileItem
     */
    @Override
    public void addNewFileItem(String fileItem) {
        // A new file is both animated once and highlighted.
        mNewFileItem.add(fileItem);
        addHighLightItem(fileItem);
        Log.v(TAG, "addNewFileItem" + fileItem);
    }

    public void deleteSelectedFiles() {
        if (data != null) {
            // Checked rows are collected first and removed afterwards, so the list is never
            // changed while the for-each loop walks it; ItemData does not override equals, so
            // remove matches the same row object.
            List<ItemData> tmpData = new ArrayList<ItemData>();
            for (ItemData itemData : data) {
                if (itemData.file.isChecked()) {
                    tmpData.add(itemData);
                }
            }

            for (ItemData file : tmpData) {
                boolean isRemove = data.remove(file);
                Log.v(TAG, "isRemove:"
                        + isRemove);
            }
            if (!tmpData.isEmpty()) {
                notifyDataSetChanged();
            }
        }

    }

    @Override
    public void jumpToFirstHightLightItem(AbsListView listview) {

        if (mFirstHightLightPath != null) {
            int position = getItemPositionByPath(mFirstHightLightPath);
            // Targets past position 3 are selected two rows earlier so rows above them stay in
            // view: position 10 selects 8, position 4 selects 2, position 3 selects 3.
            if (position > 3) {
                listview.setSelection(position - 2);
            } else {
                listview.setSelection(position);
            }

        }
    }

    /**
     * Jump to given item
     * 
     * @param path
     *            file item path
     * @param listView
     *            ,the list need jump
     */
    @Override
    public void jumpToItem(String path, AbsListView listView) {
        // A path that isn't found gives getCount(), so the same two-row offset applies to that
        // position.
        int position = getItemPositionByPath(path);
        if (position > 3) {
            listView.setSelection(position - 2);
        } else {
            listView.setSelection(position);
        }
    }
}
