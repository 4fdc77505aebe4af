/*
 * Writes small png and mp4 files with chosen modified times under external storage, with
 * MediaStoreStandInInstaller in place, and checks the lists PicModel and VideoModel build.
 * Pictures and videos group under "yyyy-MM-dd" keys, newest day first and newest first within a
 * day. There is also a folder list with counts and covers, and a screenshots list from the
 * Screenshots folder. A folder added through HideFileManager drops out of lists asked for with
 * true but stays in the folder list. A Pic built from a file picks up the MediaStore id and date.
 */
package com.galrevik.filemanager.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.galrevik.filemanager.datacenter.picture.PictureFolders;
import com.galrevik.filemanager.datacenter.video.VideoFolders;
import com.galrevik.filemanager.entities.Pic;
import com.galrevik.filemanager.entities.Video;
import com.galrevik.filemanager.sql.HideFileManager;
import com.galrevik.filemanager.stubs.MediaStoreStandInInstaller;
import com.galrevik.filemanager.stubs.TestMediaFiles;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * The picture and video lists the media screens load: grouped by day newest first, by folder,
 * the screenshots, and without hidden folders.
 */
@RunWith(RobolectricTestRunner.class)
public class PicVideoModelTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private File mRoot;

    @Before
    public void setUp() {
        MediaStoreStandInInstaller.install();
        mRoot = Environment.getExternalStorageDirectory();
    }

    /**
     * Month is 1-based here and Calendar's is 0-based, hence month - 1; clear() zeroes the
     * milliseconds, so day(2021, 3, 2, 18) is exactly 18:00 local time on 2 March 2021.
     */
    private static long day(int year, int month, int day, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day, hour, 0, 0);
        return calendar.getTimeInMillis();
    }

    private File pic(String path, long time) throws Exception {
        File file = TestMediaFiles.writePng(new File(mRoot, path), 8, 8, 0x336699);
        // The day keys and the order within a day come from these modified times, so the call must
        // succeed.
        assertTrue(file.setLastModified(time));
        return file;
    }

    private static List<String> names(List<? extends com.galrevik.filemanager.entities.BaseFile> files) {
        List<String> names = new ArrayList<String>();
        for (com.galrevik.filemanager.entities.BaseFile file : files) {
            names.add(file.getFileName());
        }
        return names;
    }

    @Test
    public void picturesByDayFolderAndScreenshots() throws Exception {
        // Two pictures on 1 March (a at 9:00, s at 12:00), two on 2 March (b at 9:00, c at 18:00),
        // and one in Secret on 3 March.
        pic("DCIM/Camera/a.png", day(2021, 3, 1, 9));
        pic("DCIM/Camera/b.png", day(2021, 3, 2, 9));
        pic("DCIM/Camera/c.png", day(2021, 3, 2, 18));
        File shot = pic("Pictures/Screenshots/s.png", day(2021, 3, 1, 12));
        pic("Pictures/Secret/x.png", day(2021, 3, 3, 8));

        PicModel model = new PicModel(mContext);
        // As the calls here show, the two numbers are a start index and a count (-1 for all); true
        // leaves out hidden folders.
        Map<String, List<Pic>> days = model.getPicByDay(0, -1, true);
        assertEquals(Arrays.asList("2021-03-03", "2021-03-02", "2021-03-01"), new ArrayList<String>(days.keySet()));
        assertEquals(Arrays.asList("c.png", "b.png"), names(days.get("2021-03-02")));
        // On 1 March, s at 12:00 comes before a at 9:00.
        assertEquals(Arrays.asList("s.png", "a.png"), names(days.get("2021-03-01")));
        // getDate is the file's modified time.
        assertEquals(day(2021, 3, 2, 18), days.get("2021-03-02").get(0).getDate());

        List<PictureFolders.FolderData> folders = model.getFolders();
        assertEquals(3, folders.size());
        assertEquals("Camera", folders.get(0).mFolderName);
        assertEquals(3, folders.get(0).mItemsCount);
        assertEquals(new File(mRoot, "DCIM/Camera").getPath(), folders.get(0).mFolderPath);
        // The folder's cover is its newest picture, c.png.
        assertEquals("c.png", new PictureFolders(mContext).getFolderCoverPic(folders.get(0).mId).getFileName());
        assertEquals(Arrays.asList("c.png", "b.png", "a.png"),
                names(model.getFloderPicList(folders.get(0).mId, 0, -1)));
        // Start 1 with count 1 takes the second newest Camera picture, b.png, which falls on 2
        // March.
        assertEquals(Arrays.asList("b.png"), names(model.getFloderPicByDay(folders.get(0).mId, 1, 1, true)
                .get("2021-03-02")));

        assertEquals(Arrays.asList("s.png"), names(model.getScreenCapsList(0, -1)));
        assertEquals(Arrays.asList("2021-03-01"), new ArrayList<String>(model.getScreenCapsByDay(0, -1).keySet()));

        // a hidden folder leaves the lists but not the folder list, and not its own page
        HideFileManager.addHideFileByPath(mContext, new File(mRoot, "Pictures/Secret").getPath(), 4);
        days = model.getPicByDay(0, -1, true);
        assertEquals(Arrays.asList("2021-03-02", "2021-03-01"), new ArrayList<String>(days.keySet()));
        // The flat list also drops the hidden picture: 5 less x.png leaves 4.
        assertEquals(4, model.getPicList(0, -1).size());
        // With false, all 5 pictures come back across the days.
        assertEquals(5, model.getPicByDay(0, -1, false).values().stream().mapToInt(List::size).sum());
        assertEquals(3, model.getFolders().size());
        PictureFolders.FolderData secret = model.getFolders().get(2);
        assertEquals("Secret", secret.mFolderName);
        // The hidden folder's own page still shows its one day when asked with false, and nothing
        // with true.
        assertEquals(1, model.getFloderPicByDay(secret.mId, 0, -1, false).size());
        assertTrue(model.getFloderPicByDay(secret.mId, 0, -1, true).isEmpty());

        // a picture made from its file takes the MediaStore id and date
        Pic fromFile = new Pic(mContext, com.galrevik.filemanager.core.TFileFactory.newFile(mContext, shot.getPath()));
        // The id matches the MediaStore row of the screenshot list and is a real row id, above 0.
        assertEquals(model.getScreenCapsList(0, -1).get(0).getOrigId(), fromFile.getOrigId());
        assertTrue(fromFile.getOrigId() > 0);
        assertEquals(day(2021, 3, 1, 12), fromFile.getDate());
    }

    @Test
    public void videosByDayAndFolder() throws Exception {
        // The number passed to writeMp4 comes back as the duration; 3723000 ms is 1 h 2 min 3 s.
        File a = TestMediaFiles.writeMp4(new File(mRoot, "Movies/a.mp4"), 5000);
        File b = TestMediaFiles.writeMp4(new File(mRoot, "DCIM/Camera/b.mp4"), 3723000);
        assertTrue(a.setLastModified(day(2022, 1, 5, 10)));
        assertTrue(b.setLastModified(day(2022, 1, 6, 10)));

        VideoModel model = new VideoModel(mContext);
        Map<String, List<Video>> days = model.getVideoList(0, -1, true);
        assertEquals(Arrays.asList("2022-01-06", "2022-01-05"), new ArrayList<String>(days.keySet()));
        assertEquals(3723000, days.get("2022-01-06").get(0).getDuration());

        List<VideoFolders.FolderData> folders = model.getFolders();
        assertEquals(Arrays.asList("Camera", "Movies"), Arrays.asList(folders.get(0).mFolderName,
                folders.get(1).mFolderName));
        // folders.get(1) is Movies, whose only video, a.mp4, is its cover.
        assertEquals("a.mp4", new VideoFolders(mContext).getFolderCoverVideo(folders.get(1).mId).getFileName());
        assertEquals(1, model.getVideoList(folders.get(1), 0, -1, true).size());

        // Hiding Movies removes a.mp4 from the all-videos list and from the folder's list asked
        // with true.
        HideFileManager.addHideFileByPath(mContext, folders.get(1).mFolderPath, 2);
        assertEquals(Arrays.asList("2022-01-06"), new ArrayList<String>(model.getVideoList(0, -1, true).keySet()));
        assertTrue(model.getVideoList(folders.get(1), 0, -1, true).isEmpty());
        assertEquals(1, model.getVideoList(folders.get(1), 0, -1, false).size());
        // An id with no folder gives a null cover rather than an exception.
        assertNull(new VideoFolders(mContext).getFolderCoverVideo(12345));
    }
}
