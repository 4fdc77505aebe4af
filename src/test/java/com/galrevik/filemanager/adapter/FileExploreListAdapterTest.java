/*
 * Tests FileExploreListAdapter on a small real folder tree under the external storage directory.
 * setUp builds the tree with known sizes and clears the shared directory cache. load saves the
 * sort settings and starts the first load. waitFor pumps the main looper until the listener has
 * seen the expected number of loads. The tests check row order, binding, selection, hiding,
 * caching, search and folder-only mode through rowNames and the recording listeners.
 */
package com.galrevik.filemanager.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.cache.CacheManager;
import com.galrevik.filemanager.common.FileSearcher;
import com.galrevik.filemanager.common.SpConfig;
import com.galrevik.filemanager.core.TFileFactory;
import com.galrevik.filemanager.entities.BaseFile;
import com.galrevik.filemanager.sql.HideFileManager;
import com.galrevik.filemanager.utils.SortMethod;
import com.galrevik.filemanager.utils.SortType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileExploreListAdapterTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private File mDir;

    /** Records what the browser hears from the adapter. */
    static class RecordingListener extends IFileExploreListAdapter.Listener {
        final List<BaseFile> mClicked = new ArrayList<BaseFile>();
        /**
         * The subFiles from the last load; a folder that cannot be read reports null here.
         */
        List<BaseFile> mLoaded;
        String mLoadedPath;
        /**
         * Counts every onLoadFinish call; waitFor compares its target with this count.
         */
        int mLoadCount;

        @Override
        public void onItemClick(BaseFile file) {
            mClicked.add(file);
        }

        @Override
        public void onLoadFinish(String path, List<BaseFile> subFiles, boolean isSearchResult) {
            mLoadedPath = path;
            mLoaded = subFiles;
            mLoadCount++;
        }
    }

    static class RecordingSearchListener implements FileSearcher.Listener {
        int mStarted;
        /**
         * -1 means the search has not finished yet, so the wait loop can tell a finish with 0 hits
         * from no finish.
         */
        int mFinishedCount = -1;
        final List<String> mHits = new ArrayList<String>();
        /**
         * The running count passed with each hit, so a test can check that it rises by one per
         * hit.
         */
        final List<Integer> mCounts = new ArrayList<Integer>();

        @Override
        public void onStartSearch() {
            mStarted++;
        }

        @Override
        public void onNotifySearchResult(BaseFile file, int searchNum) {
            mHits.add(file.getFileName());
            mCounts.add(searchNum);
        }

        @Override
        public void onFinishSearch(int searchResultCount) {
            mFinishedCount = searchResultCount;
        }
    }

    private static void write(File file, int size) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
    }

    @Before
    public void setUp() throws IOException {
        // Tree used by the tests: browse holds Alpha, zeta/inner/bottom/b-deep.txt,
        // zeta/b-mid.txt, b.txt (300 bytes), C.jpg (10 bytes) and .secret (1 byte).
        mDir = new File(Environment.getExternalStorageDirectory(), "browse");
        // mkdirs returns false when the folder already exists, so setUp fails on leftovers as well
        // as on errors.
        assertTrue(new File(mDir, "Alpha").mkdirs());
        assertTrue(new File(mDir, "zeta/inner/bottom").mkdirs());
        write(new File(mDir, "b.txt"), 300);
        write(new File(mDir, "C.jpg"), 10);
        write(new File(mDir, ".secret"), 1);
        write(new File(mDir, "zeta/inner/bottom/b-deep.txt"), 1);
        write(new File(mDir, "zeta/b-mid.txt"), 1);
        // The cache is a shared singleton, so it is cleared to keep a listing from an earlier test
        // from standing in for the disk.
        CacheManager.getInstance().getDirectorCache().clear();
    }

    private void waitFor(RecordingListener listener, int loads) {
        // Up to 500 rounds of 10 ms, about 5 seconds. Each round, idle() runs the work posted to
        // the main thread, and the sleep gives the background load time to finish.
        for (int i = 0; i < 500 && listener.mLoadCount < loads; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (listener.mLoadCount < loads) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
        // Checking the exact count also catches an unexpected extra load.
        assertEquals(loads, listener.mLoadCount);
    }

    private List<String> rowNames(FileExploreListAdapter adapter) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row from getItem is a FileBaseAdapter.ItemData, and the cast relies on that.
            names.add(((FileBaseAdapter.ItemData) adapter.getItem(i)).file.getFileName());
        }
        return names;
    }

    private FileExploreListAdapter load(RecordingListener listener, SortType type, boolean desc) {
        // The settings are written before the adapter exists, so its first load already sorts this
        // way.
        SpConfig.setSortMethod(mContext, type);
        SpConfig.setSortOrder(mContext, desc);
        FileExploreListAdapter adapter = new FileExploreListAdapter(mContext, listener, null);
        adapter.setPath(TFileFactory.newFile(mContext, mDir.getPath()));
        // notifyPathChange(false) starts the load, and waitFor holds until onLoadFinish has run
        // once.
        adapter.notifyPathChange(false);
        waitFor(listener, 1);
        return adapter;
    }

    /** Folders first by name, ".." on top, dot files left out, the rows bind in list and grid. */
    @Test
    public void listsFolderWithParentRow() {
        RecordingListener listener = new RecordingListener();
        FileExploreListAdapter adapter = load(listener, SortType.NAME, false);

        // ".." comes first, then the folders Alpha and zeta, then b.txt before C.jpg, since case
        // is ignored. .secret is absent.
        assertEquals(Arrays.asList("..", "Alpha", "zeta", "b.txt", "C.jpg"), rowNames(adapter));
        assertEquals(mDir.getPath(), listener.mLoadedPath);
        // The listener gets four entries, because the ".." row is not one of the sub files.
        assertEquals(4, listener.mLoaded.size());

        // Turns on selection mode; even then the ".." row keeps its checkbox hidden.
        adapter.setLongClick(true);
        FrameLayout parent = new FrameLayout(mContext);
        View up = adapter.getView(0, null, parent);
        assertEquals(View.GONE, up.findViewById(R.id.checkbox).getVisibility());
        up.performClick();
        assertEquals("..", listener.mClicked.get(0).getPath());
        // The ".." entry's path is the literal "..", but its file resolves to the parent of mDir.
        assertEquals(mDir.getParent(), listener.mClicked.get(0).getFile(mContext).getPath());

        // Position 3 holds b.txt, following the order checked above.
        View txt = adapter.getView(3, null, parent);
        assertEquals("b.txt", ((TextView) txt.findViewById(R.id.filename)).getText().toString());
        assertEquals(View.VISIBLE, txt.findViewById(R.id.file_other_info).getVisibility());
        txt.performLongClick();
        assertEquals(1, adapter.getSelectedNum());
        assertEquals("b.txt", adapter.getSelectedFiles().get(0).getFileName());

        // In grid mode, position 4 still binds C.jpg.
        adapter.setContentType(FileBaseAdapter.DISPLAY_GRID);
        View cell = adapter.getView(4, null, parent);
        assertEquals("C.jpg", ((TextView) cell.findViewById(R.id.filename)).getText().toString());

        // Selecting all counts the four real entries, not "..".
        assertTrue(adapter.setAllSelected());
        assertEquals(4, adapter.getSelectedNum());

        // mLoaded.get(0) is Alpha, the first sub file after sorting, so its row disappears.
        adapter.removeItem(listener.mLoaded.get(0));
        assertEquals(Arrays.asList("..", "zeta", "b.txt", "C.jpg"), rowNames(adapter));
    }

    /** Size descending keeps folders above files and ".." above all; re-sorting keeps ".." on top. */
    @Test
    public void sortsBySizeDescending() {
        RecordingListener listener = new RecordingListener();
        FileExploreListAdapter adapter = load(listener, SortType.SIZE, true);
        // zeta is ranked above Alpha among the folders, and b.txt (300 bytes) above C.jpg (10
        // bytes) among the files.
        assertEquals(Arrays.asList("..", "zeta", "Alpha", "b.txt", "C.jpg"), rowNames(adapter));

        // Name descending puts C.jpg before b.txt among the files, while the folder order stays
        // zeta, Alpha.
        adapter.sort(new SortMethod(SortType.NAME, true));
        // The sort runs off the UI thread and shows its result on it; until then the rows stay.
        try {
            // The test sleeps without pumping the main looper, so the new order cannot be shown
            // yet; the check below confirms the rows are unchanged.
            Thread.sleep(300);
        } catch (InterruptedException e) {
            // checked below
        }
        assertEquals(Arrays.asList("..", "zeta", "Alpha", "b.txt", "C.jpg"), rowNames(adapter));
        // Pumps the looper until row 3 becomes C.jpg, for at most about 2 seconds.
        for (int i = 0; i < 200 && !"C.jpg".equals(rowNames(adapter).get(3)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        assertEquals(Arrays.asList("..", "zeta", "Alpha", "C.jpg", "b.txt"), rowNames(adapter));
    }

    /** A file hidden in the detail dialog disappears on the next load; an unreadable folder gives null. */
    @Test
    public void leavesOutHiddenFilesAndReportsUnreadable() {
        // Marks b.txt as hidden before loading, so the first load already leaves it out.
        HideFileManager.addHideFileByPath(mContext, new File(mDir, "b.txt").getPath(), 0);
        RecordingListener listener = new RecordingListener();
        FileExploreListAdapter adapter = load(listener, SortType.NAME, false);
        assertEquals(Arrays.asList("..", "Alpha", "zeta", "C.jpg"), rowNames(adapter));

        // The "missing" folder is never created, so it stands for a folder that cannot be read.
        adapter.setPath(TFileFactory.newFile(mContext, new File(mDir, "missing").getPath()));
        adapter.notifyPathChange(true);
        waitFor(listener, 2);
        // The listener receives null sub files, while the adapter still shows the ".." row.
        assertNull(listener.mLoaded);
        assertEquals(Arrays.asList(".."), rowNames(adapter));
    }

    /** A cached listing is used until the folder changes on disk. */
    @Test
    public void cachesLocalListings() throws IOException {
        RecordingListener listener = new RecordingListener();
        FileExploreListAdapter adapter = load(listener, SortType.NAME, false);
        // The first load has filled the cache.
        assertFalse(CacheManager.getInstance().getDirectorCache().isEmpty());

        write(new File(mDir, "new.txt"), 1);
        // Moving the folder's modified time forward by 5 seconds marks it as changed, so the
        // reload reads the disk and finds new.txt.
        assertTrue(mDir.setLastModified(mDir.lastModified() + 5000));
        adapter.notifyPathChange(false);
        waitFor(listener, 2);
        assertTrue(rowNames(adapter).contains("new.txt"));
    }

    /** Search walks the folders below, counts each hit as it comes, and a stop reports the count. */
    @Test
    public void searchesBelowCurrentFolder() {
        RecordingListener listener = new RecordingListener();
        FileExploreListAdapter adapter = load(listener, SortType.NAME, false);
        RecordingSearchListener search = new RecordingSearchListener();
        adapter.setFileSearcherListener(search);

        // "B" matches b.txt, b-mid.txt, bottom and b-deep.txt regardless of case. Alpha, zeta,
        // inner and C.jpg do not match.
        adapter.startSearch("B");
        for (int i = 0; i < 500 && search.mFinishedCount < 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        assertEquals(1, search.mStarted);
        // Four hits in total, reported with the running counts 1 to 4.
        assertEquals(4, search.mFinishedCount);
        assertEquals(Arrays.asList(1, 2, 3, 4), search.mCounts);
        // One hit on each level, nearest first.
        assertEquals(Arrays.asList("b.txt", "b-mid.txt", "bottom", "b-deep.txt"), rowNames(adapter));
        // Search results replace the listing without a ".." row, while the current path stays
        // mDir.
        assertFalse(rowNames(adapter).contains(".."));
        assertEquals(mDir.getPath(), adapter.getCurrentPath().getPath());

        // Stopping after the search has ended leaves the reported count at 4.
        adapter.stopSearch();
        assertEquals(4, search.mFinishedCount);
    }

    @Test
    public void onlyFolders() {
        RecordingListener listener = new RecordingListener();
        SpConfig.setSortMethod(mContext, SortType.NAME);
        SpConfig.setSortOrder(mContext, false);
        FileExploreListAdapter adapter = new FileExploreListAdapter(mContext, listener, null);
        // Folder-only mode is set before the path and the load, so files are left out from the
        // first load.
        adapter.setFolderOnly(true);
        adapter.setPath(TFileFactory.newFile(mContext, mDir.getPath()));
        adapter.notifyPathChange(true);
        waitFor(listener, 1);
        // Only ".." and the two folders remain; b.txt, C.jpg and .secret are all left out.
        assertEquals(Arrays.asList("..", "Alpha", "zeta"), rowNames(adapter));
        assertNotNull(adapter.getCurrentPath());
    }
}
