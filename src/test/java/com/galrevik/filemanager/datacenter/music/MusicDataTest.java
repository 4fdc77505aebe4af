/*
 * Writes small tagged and untagged mp3 and wav files under external storage with
 * MediaStoreStandInInstaller in place. It then checks the song list and groupings from MusicGroup
 * and the recording list from CallRecRender. As used here, queryMusicFileData takes a group kind
 * (0 for all songs, 3 for years), a group id, then a start index and a count, with -1 meaning
 * none. queryGroups takes the kind: 2 for artists, 3 for years. Untagged songs fall into groups
 * named by the unknown_singer and unknown_year strings.
 */
package com.galrevik.filemanager.datacenter.music;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Environment;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.entities.MusicVo;
import com.galrevik.filemanager.stubs.MediaStoreStandInInstaller;
import com.galrevik.filemanager.stubs.TestMediaFiles;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The rules the music pages rest on: what is a song, a group and a recording. */
@RunWith(RobolectricTestRunner.class)
public class MusicDataTest {
    private Context mContext;
    private File mRoot;

    @Before
    public void setUp() {
        MediaStoreStandInInstaller.install();
        mContext = RuntimeEnvironment.getApplication();
        mRoot = Environment.getExternalStorageDirectory();
    }

    private static List<String> names(List<MusicVo> list) {
        List<String> ret = new ArrayList<String>();
        for (MusicVo vo : list) {
            ret.add(vo.getFileName());
        }
        return ret;
    }

    /** Songs are the music only; untagged ones group under unknown artist and year; paging. */
    @Test
    public void songsAndGroups() throws Exception {
        // b.mp3 carries a title, artist, album and year; a.mp3 below carries no tags at all.
        TestMediaFiles.writeMp3(new File(mRoot, "Music/b.mp3"), "Bee", "Ann", "Alpha", "2001", 1);
        TestMediaFiles.writeMp3(new File(mRoot, "Music/a.mp3"), null, null, null, 2); // no tags
        // Wav files in Ringtones and Recordings must not show up among the songs.
        TestMediaFiles.writeWav(new File(mRoot, "Ringtones/r.wav"), 500);
        TestMediaFiles.writeWav(new File(mRoot, "Recordings/m.wav"), 500);
        MusicGroup group = MusicGroup.getInstance();
        List<MusicVo> songs = group.queryMusicFileData(mContext, 0, -1, -1, -1);
        // The untagged a.mp3 takes its title "a" from its file name, and "a" sorts before "Bee".
        assertEquals("[a.mp3, b.mp3]", names(songs).toString()); // by title: "a", "Bee"
        assertEquals("a", songs.get(0).getTitle());
        // Start 1 with count 5 skips the first song, a.mp3, and leaves b.mp3.
        assertEquals("[b.mp3]", names(group.queryMusicFileData(mContext, 0, -1, 1, 5)).toString());

        List<MusicGroup.GroupData> artists = group.queryGroups(mContext, 2);
        assertEquals(2, artists.size());
        // The tagged artist Ann comes before the group of untagged songs.
        assertEquals("Ann", artists.get(0).mDescription);
        assertEquals(mContext.getString(R.string.unknown_singer), artists.get(1).mDescription);
        List<MusicGroup.GroupData> years = group.queryGroups(mContext, 3);
        assertEquals("2001", years.get(0).mDescription);
        assertEquals(mContext.getString(R.string.unknown_year), years.get(1).mDescription);
        // Asking for the unknown-year group by its id gives back the untagged song.
        assertEquals("[a.mp3]", names(group.queryMusicFileData(mContext, 3, years.get(1).mId, -1, -1)).toString());
    }

    /** Recordings are the sound files of the recorder folders (nested too), newest first. */
    @Test
    public void recordings() throws Exception {
        // The older time on old.wav puts new.wav first in the newest-first list.
        TestMediaFiles.writeWav(new File(mRoot, "Recordings/old.wav"), 500).setLastModified(1400000000000L);
        // A recording two folders deep under CallRecordings still counts.
        TestMediaFiles.writeWav(new File(mRoot, "CallRecordings/2020/new.wav"), 1500).setLastModified(1600000000000L);
        // A non-sound file inside a recorder folder, which must be left out.
        FileOutputStream notes = new FileOutputStream(new File(mRoot, "Recordings/notes.txt"));
        notes.write(1);
        notes.close();
        // A song outside the recorder folders, which must also be left out.
        TestMediaFiles.writeMp3(new File(mRoot, "Music/song.mp3"), "Song", "Ann", "Alpha", 1);
        List<MusicVo> list = new CallRecRender(mContext).getRecordings(-1, -1);
        assertEquals("[new.wav, old.wav]", names(list).toString());
        // The duration is the 1500 passed to writeWav for new.wav.
        assertEquals(1500, list.get(0).getDuration());
    }
}
