/*
 * Lists installed packages through a PackageListViewDataRender and lets the user tap rows to
 * select packages, then uninstall them or open the system details screen for a single one. Each
 * tap runs checkSelectedState, which compares the new selection count with the previous one to
 * open, update or close selection mode. Selection mode slides the bottom bar in or out and starts
 * or finishes a support ActionMode whose title shows the count. The sort order is picked in
 * SortAppDialogFragment and stored through SpConfig. After the details screen returns, packages
 * the system no longer reports are dropped from the list.
 */
package com.galrevik.filemanager.app;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.adapter.PackageListViewDataRender;
import com.galrevik.filemanager.animation.AnimationTools;
import com.galrevik.filemanager.common.SpConfig;
import com.galrevik.filemanager.common.Utils;
import com.galrevik.filemanager.ui.ViewHub;
import com.galrevik.filemanager.ui.activities.BaseActivity;
import com.galrevik.filemanager.ui.customview.BottomBarBtn;
import com.galrevik.filemanager.ui.directory.ISelectedListener;
import com.galrevik.filemanager.utils.SortMethod;
import com.galrevik.filemanager.utils.SortType;
import com.galrevik.filemanager.utils.StringUtils;

import java.util.List;

public class AppManagerActivity extends BaseActivity implements View.OnClickListener, ISelectedListener {
    private PackageListViewDataRender dataRender;
    /**
     * Selection count seen by the previous checkSelectedState call; it is compared against the
     * current count to tell entering, updating and leaving selection mode apart.
     */
    private int mLastSelectedNum = 0;
    /**
     * Null while no action mode is showing; set in updateSelectBar and reset in
     * onDestroyActionMode.
     */
    private ActionMode mMode;
    private View selectedBottomBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.app_manager_activity);
        init();
        initActionBar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ViewHub.addOverflowItems(menu, R.string.menu_sort_text);
        return true;
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.home_item_app);
        actionBar.setIcon(R.drawable.home_button_app);
    }

    private void init() {
        selectedBottomBar = findViewById(R.id.select_mode_bottom_bar);
        ListView lv = (ListView) this.findViewById(R.id.listview);
        // Loading start shows the progress bar. On finish, views and the title count are touched
        // only when canHandleEvent() returns true.
        dataRender = new PackageListViewDataRender(this.getBaseContext()) {
            @Override
            public void onPreLoadData() {
                showLoadAnim(true);
                super.onPreLoadData();
            }

            @Override
            public void onFinishLoadData() {
                if (canHandleEvent()) {
                    showLoadAnim(false);
                    setActionBarTitle(dataRender.getAdapter().getCount());
                    super.onFinishLoadData();
                }
            }
        };
        lv.setAdapter(dataRender.getAdapter());
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggle the tapped row first so that checkSelectedState counts the new selection.
                dataRender.setCheckChange(position);
                checkSelectedState();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                //去做一个标记 告诉onOptionsItemSelected也别处理就行了
                isHandled = true;
                break;
            default:
                String title = item.getTitle().toString();
                if (title.equals(StringUtils.getStr(this, R.string.menu_sort_text))) {
                    isHandled = true;
                    popSortDialog();
                }
                break;
        }
        // Items not handled here fall through to the base class.
        return isHandled ? true : super.onOptionsItemSelected(item);
    }

    private void popSortDialog() {
        SortAppDialogFragment dialog = new SortAppDialogFragment();
        // The stored sort type is an index into SortType.values(), and the stored order is true
        // for descending; both seed the dialog's initial choice.
        SortType sortType = SortType.values()[SpConfig.getAppSortType(getBaseContext())];
        boolean isDesc = SpConfig.getAppSortOrder(getBaseContext());
        SortMethod sortMethod = new SortMethod(sortType, isDesc);
        dialog.setSortMethod(sortMethod);
        dialog.setListener(new SortAppDialogFragment.Listener() {
            @Override
            public void onDescClick(SortMethod sortMethod) {
                dataRender.sort(sortMethod);
                SpConfig.setAppSortType(AppManagerActivity.this, sortMethod.getSortType());
                SpConfig.setAppSortOrder(AppManagerActivity.this, true);

            }

            @Override
            public void onAscClick(SortMethod sortMethod) {
                dataRender.sort(sortMethod);
                SpConfig.setAppSortType(AppManagerActivity.this, sortMethod.getSortType());
                SpConfig.setAppSortOrder(AppManagerActivity.this, false);
            }
        });
        showDialogFragment(dialog);
    }

    @Override
    public void onBackPressed() {
        this.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        dataRender.onPause();
    }

    @Override
    protected void onResume() {
        dataRender.onResume();
        // 只有数据为空时才重新加载数据，避免重复加载
        if (dataRender.isEmpty()) {
            dataRender.flushData();
        }
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_unintall:
                startUnInstallFile();
                break;
            case R.id.btn_detail:
                startDetailActivity();
                break;
            default:
                break;
        }
    }

    private void startUnInstallFile() {
        List<String> list = dataRender.getSelectedPackageList();
        // Nothing happens with no selection; otherwise one uninstall request is made per selected
        // package.
        if (list == null || list.size() == 0) {
            return;
        }
        for (String packageName : list) {
            Utils.uninstallAPK(this, packageName);
        }
    }

    private void startDetailActivity() {
        List<String> selectedPackages = dataRender.getSelectedPackageList();
        // Details open only for exactly one selection, matching changeDetailsButton, which enables
        // the button only at a count of 1. Request code 2 is checked in onActivityResult.
        if (selectedPackages.size() == 1) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + selectedPackages.get(0)));
            this.startActivityForResult(intent, 2);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On return from the uninstall (1) or details (2) screen, each selected package is looked
        // up again, and any the package manager no longer knows is removed from the list. The
        // selection is then cleared and the count in the title refreshed.
        if (requestCode == 1 || requestCode == 2) {
            List<String> list = dataRender.getSelectedPackageList();
            if (list.size() != 0) {
                if (list == null || list.size() == 0) {
                    return;
                }
                for (String packageName : list) {
                    try {
                        // getApplicationInfo throws NameNotFoundException for a package that is no
                        // longer installed, and that is how removed packages are detected.
                        this.getPackageManager().getApplicationInfo(packageName, 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        dataRender.delete(packageName);
                    }
                }
                dataRender.disableAllSelect();
                dataRender.getAdapter().notifyDataSetChanged();
                // With the selection cleared, this call sees a count of 0 after a nonzero one and
                // leaves selection mode.
                checkSelectedState();
                setActionBarTitle(dataRender.getAdapter().getCount());
            }
        }
    }

    /**
     * 检测选中状态的变化
     */
    private void checkSelectedState() {
        int curSelectedNum = dataRender.getSelectedPackageList().size();
        // Worked trace: counts 0 then 2 opens the mode, 2 then 3 updates the title, and 3 then 0
        // closes it. Staying at 0 returns early and does not touch the details button.
        if (curSelectedNum == 0 && mLastSelectedNum == 0) {
            return;
        }
        // 如果上一个状态为0，现在不为0，那么进入多选模式
        if (mLastSelectedNum == 0) {
            openSelectedMode(curSelectedNum);
            // 如果上一个状态不为0，现在为0，那么退出多选模式
        } else if (curSelectedNum == 0) {
            closeSelectedMode();
            // 否则更新多选模式下
        } else {
            updateSelectedNum(curSelectedNum);
        }
        // Saved only after the branch so that the next call compares against this count.
        mLastSelectedNum = curSelectedNum;
        changeDetailsButton(curSelectedNum == 1);
    }


    private void showLoadAnim(boolean isShow) {
        showDaisyBar(isShow);
    }


    @Override
    public void openSelectedMode(int num) {
        // Slides the bar up from the bottom edge (isTop false) over 300 ms, then sets the action
        // mode title.
        AnimationTools.yTranslateAnimation(selectedBottomBar, View.VISIBLE, false, 300);
        updateSelectBar(num);
    }

    @Override
    public void closeSelectedMode() {
        AnimationTools.yTranslateAnimation(selectedBottomBar, View.INVISIBLE, false, 300);
        updateSelectBar(0);
    }

    @Override
    public boolean isSelectedMode() {
        // Selection mode is inferred from the current selection rather than from mMode.
        return dataRender.getSelectedPackageList().size() != 0;
    }

    @Override
    public void updateSelectedNum(int num) {
        updateSelectBar(num);
    }

    /**
     * A count of 0 finishes any running action mode, which leads to onDestroyActionMode. A nonzero
     * count starts the mode on first use and then retitles it, for example with 2 formatted into
     * actionbar_selected_num.
     */
    private void updateSelectBar(int selectedNum) {
        if (selectedNum == 0) {
            if (mMode != null) {
                mMode.finish();
            }
        } else {
            if (mMode == null) {
                AnActionModeOfEpicProportions mode = new AnActionModeOfEpicProportions();
                mMode = this.startSupportActionMode(mode);
            }
            String title = String.format(getString(R.string.actionbar_selected_num), selectedNum);
            mMode.setTitle(title);
        }
    }

    /**
     * Action mode with no prepared menu changes; any item click just ends the mode.
     */
    private final class AnActionModeOfEpicProportions implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the mode ends. It forgets the mode so the next selection starts a fresh
            // one, deselects every row, redraws, and re-checks the selection so the bottom bar
            // closes too.
            mMode = null;
            dataRender.disableAllSelect();
            dataRender.getAdapter().notifyDataSetChanged();
            checkSelectedState();
        }
    }

    private void setActionBarTitle(int totalApp) {
        ActionBar actionBar = getSupportActionBar();
        // Example: 42 packages gives the app title followed by " (42)".
        actionBar.setTitle(getResources().getString(R.string.home_item_app) + " (" + totalApp + ")");
    }

    private void changeDetailsButton(boolean isEnable) {
        // The details button is looked up on each call, enabled for one selection and disabled
        // otherwise.
        BottomBarBtn bt = (BottomBarBtn) findViewById(R.id.btn_detail);
        if (isEnable) {
            bt.enable();
        } else {
            bt.disable();
        }
    }
}
