/*
 * Builds a horizontal bar of BottomBarBtn views from styled attributes: a titles array, matching
 * icon and disabled-icon arrays, and a maximum button count. When there are more titles than
 * MAX_COUNT, the last slot becomes a "more" button that opens a PopupMenu holding the remaining
 * titles. Taps on regular buttons and on menu entries both report the title string to the
 * registered OnClickListener. getItem later finds a button or a menu entry by that same title, so
 * titles act as keys.
 */
package com.galrevik.filemanager.ui.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import com.galrevik.filemanager.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 底部切换工具条
 */
public class BottomBarTool extends LinearLayout implements
        android.view.View.OnClickListener {

    protected static final String TAG = BottomBarTool.class.getSimpleName();

    /**
     * Static, so each instance's barMaxCount attribute overwrites it for every instance.
     * MORE_POSITION below is computed once from the initial 5 and does not follow later changes.
     */
    private static int MAX_COUNT = 5;

    public final static int MORE_POSITION = MAX_COUNT - 1;

    private BottomBarTool.OnClickListener mOnClickListener;

    private List<BottomBarBtn> mButtons;

    private PopupMenu mMoreMenu;

    private int mCount;

    private View[] mSubView;

    private String[] mTextArr;

    private int[] mIconReId;

    private int[] mDisableIconResId;

    private Context mContext;

    /**
     * 点击回调接口
     */
    public interface OnClickListener {
        public void onClick(String text);
    }

    public BottomBarTool(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        if (attrs == null) {
            Log.e(TAG, "BottomBarTool attrs is null");
        } else {
            TypedArray a = context.obtainStyledAttributes(attrs,
                    R.styleable.BottomBarLayout);
            MAX_COUNT = a.getInteger(R.styleable.BottomBarLayout_barMaxCount, MAX_COUNT);
            int resId = a.getResourceId(R.styleable.BottomBarLayout_barTitles, 0);
            if (resId != 0) {
                // mCount comes from the titles array; without titles it stays 0 and no buttons are
                // built.
                mTextArr = getResources().getStringArray(resId);
                mCount = mTextArr.length;
            }
            resId = a.getResourceId(R.styleable.BottomBarLayout_barTitlesIcons, 0);
            mIconReId = getIcons(resId);

            resId = a.getResourceId(R.styleable.BottomBarLayout_barTitlesIconsDisabled, 0);
            mDisableIconResId = getIcons(resId);
            

            // 横向线性
            setOrientation(LinearLayout.HORIZONTAL);

            if (mCount != 0) {
                initView(mCount);
            }

            a.recycle();

        }
    }

    /**
     * getIntArray only sizes the result. Each slot is then refilled with the resource id at that
     * index of the typed array, so drawable references resolve to their ids. An id of 0 returns
     * null.
     */
    private int[] getIcons(int id) {
        int[] result = null;
        if (id != 0) {
            result = getResources().getIntArray(id);
            TypedArray a = mContext.getResources()
                    .obtainTypedArray(id);
            for (int i = 0; i < result.length; i++) {
                result[i] = a.getResourceId(i, 0);
            }
            a.recycle();
        }
        return result;
    }

    public void initView(int count) {
        removeAllViews();
        BottomBarBtn btn;
        mButtons = new ArrayList<BottomBarBtn>();
        // Capped at MAX_COUNT, because the loop breaks after creating the more button.
        mSubView = new View[count > MAX_COUNT ? MAX_COUNT : count];
        for (int i = 0; i < count; i++) {
            btn = getBtnView(mContext);
            mButtons.add(btn);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            lp.weight = 1;
            addView(btn, lp);
            mSubView[i] = btn;
            btn.findViewById(R.id.id_btn_bottom_bar);
            // With 7 titles and MAX_COUNT 5, buttons 0 to 3 get titles, button 4 becomes "more",
            // and the menu holds 7 - 5 + 1 = 3 entries.
            if (count > MAX_COUNT && i == MAX_COUNT - 1) {
                btn.setText(R.string.btn_more_text);
                btn.setIcon(R.drawable.more, 0);
                initMoreMenu(mContext, btn, count - MAX_COUNT + 1);
                btn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mMoreMenu.show();
                    }

                });
                break;
            }
            // The title doubles as the tag that onClick reports and getItem matches against.
            String title = mTextArr[i];
            btn.setText(title);
            btn.setTag(title);
            if (mDisableIconResId != null) {
                btn.setIcon(mIconReId[i], mDisableIconResId[i]);
            } else {
                btn.setIcon(mIconReId[i], 0);
            }
            btn.setOnClickListener(this);
        }
    }

    public int getCount() {
        return mCount;
    }

    public View getButtonView(int pos) {
        View view = null;
        // Out-of-range positions are logged and return null instead of throwing.
        if (pos >= mSubView.length || pos < 0) {
            Log.v(TAG, " getView pos:" + pos + " is illegal");
        } else {
            view = mSubView[pos];
        }
        return view;
    }

    public BottomBarBtn getBtnView(Context context) {
        // With a null root nothing is attached, so initView adds the button itself with weighted
        // layout params.
        return (BottomBarBtn) LayoutInflater.from(context).inflate(
                R.layout.btn_bottombar, null, true);
    }

    @Override
    public void onClick(View v) {
        if (mOnClickListener != null) {
            // The tag is the title string set in initView.
            mOnClickListener.onClick((String) v.getTag());
        }
    }

    /**
     * Built only once per instance; a later initView with other titles keeps the first menu.
     */
    private void initMoreMenu(Context context, View view, int menuCount) {
        if (mMoreMenu == null) {
            mMoreMenu = new PopupMenu(context, view);
            mMoreMenu
                    .setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            if (mOnClickListener != null) {
                                mOnClickListener.onClick(item.getTitle()
                                        .toString());
                            }
                            return true;
                        }
                    });

            Menu menu = mMoreMenu.getMenu();

            for (int i = 0; i < menuCount; i++) {
                // Entries continue from the more button's index: with MAX_COUNT 5, entries 0, 1
                // and 2 show titles 4, 5 and 6. That index is the item id and i is the order.
                int pos = MAX_COUNT + i - 1;
                MenuItem moreItem;
                moreItem = menu.add(0, pos, i, mTextArr[pos]);
                moreItem.setIcon(android.R.drawable.ic_menu_delete);
            }
        }
    }

    public void setOnClickListener(BottomBarTool.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    /**
     * 通过标题资源id获取MenuItem或者Button
     * 
     * @param titleResId
     *            标题字符串资源id，需与按钮tag或菜单项标题一致。
     * @return MenuItem or BottomButton
     */
    public Object getItem(int titleResId) {
        Object result = null;
        String title = getContext().getString(titleResId);
        // Regular buttons are searched first, then the more menu; the result is null when neither
        // holds the title.
        for (BottomBarBtn item : mButtons) {
            if (title.equals(item.getTag())) {
                return item;
            }
        }
        if (mMoreMenu != null) {
            Menu menu = mMoreMenu.getMenu();
            int size = menu.size();
            for (int i = 0; i < size; i++) {
                MenuItem item = menu.getItem(i);
                if (title.equals(item.getTitle().toString())) {
                    return item;
                }
            }
        }
        return result;
    }
}
