/*
 * Builds mp3 files byte by byte in a music folder on external storage and checks what
 * Id3Picker.getStringTag returns. As the assertions show, keys 1 to 7 give album, title, artist,
 * genre, year, sample rate and duration. The helpers write an ID3v2 header, v2.3 frames with plain
 * 32-bit sizes, v2.4 frames with 7-bit syncsafe sizes, encoded text, and runs of constant-bitrate
 * MPEG audio frames. The tests cover v2.3 text with a numeric genre and a duration taken from the
 * file length. They also cover v2.4 with a Xing frame count and an ID3v1 tail filling the fields
 * v2.4 lacks. A file with no tag, and a missing file, give null for every key.
 */
package com.galrevik.filemanager.id3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The audio tags of the detail dialog of an mp3 (TMusicDialogFragment).
 */
@RunWith(RobolectricTestRunner.class)
public class Id3PickerTest {
    private File mDir;

    @Before
    public void setUp() {
        mDir = new File(Environment.getExternalStorageDirectory(), "music");
        assertTrue(mDir.mkdirs());
    }

    /**
     * An ID3v2.3 frame: the 4-character id, a 4-byte big-endian size using all 8 bits per byte,
     * two zero flag bytes, then the content.
     */
    private static void frame23(ByteArrayOutputStream out, String id, byte[] content) throws IOException {
        out.write(id.getBytes("ISO-8859-1"));
        int size = content.length;
        out.write(new byte[] { (byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0 });
        out.write(content);
    }

    /**
     * An ID3v2.4 frame stores its size as four 7-bit groups with the top bit of each byte clear;
     * for example, size 200 is written as 0, 0, 1, 72.
     */
    private static void frame24(ByteArrayOutputStream out, String id, byte[] content) throws IOException {
        out.write(id.getBytes("ISO-8859-1"));
        int size = content.length;
        out.write(new byte[] { (byte) ((size >> 21) & 0x7f), (byte) ((size >> 14) & 0x7f), (byte) ((size >> 7) & 0x7f),
                (byte) (size & 0x7f), 0, 0 });
        out.write(content);
    }

    /**
     * ID3 text content begins with its encoding byte: 0 is ISO-8859-1, 1 is UTF-16 with a
     * byte-order mark, 3 is UTF-8.
     */
    private static byte[] text(int encoding, String value, String charset) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(encoding);
        out.write(value.getBytes(charset));
        return out.toByteArray();
    }

    /**
     * The 10-byte tag header: "ID3", the major version, revision 0, flags 0, then the tag size in
     * syncsafe form, excluding these 10 bytes.
     */
    private static void id3Header(ByteArrayOutputStream out, int major, int size) throws IOException {
        out.write(new byte[] { 'I', 'D', '3', (byte) major, 0, 0, (byte) ((size >> 21) & 0x7f), (byte) ((size >> 14) & 0x7f),
                (byte) ((size >> 7) & 0x7f), (byte) (size & 0x7f) });
    }

    /** frames MPEG-1 layer III frames of 128 kbps at 44100 Hz, 417 bytes each */
    private static void cbrFrames(ByteArrayOutputStream out, int frames) {
        for (int i = 0; i < frames; i++) {
            // 417 is 144 × 128000 / 44100 = 417.96, rounded down: the length of one such frame
            // without a padding byte.
            byte[] frame = new byte[417];
            frame[0] = (byte) 0xff;
            frame[1] = (byte) 0xfb;
            frame[2] = (byte) 0x90;
            frame[3] = (byte) 0x00;
            out.write(frame, 0, frame.length);
        }
    }

    private File write(String name, byte[] data) throws IOException {
        File file = new File(mDir, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        return file;
    }

    @Test
    public void id3v23AndCbrDuration() throws IOException {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        frame23(frames, "TALB", text(0, "Blue Album", "ISO-8859-1"));
        // The BOM encoded in UTF-16LE becomes FF FE in front of the text; the picker must drop it,
        // as the assertion below shows.
        frame23(frames, "TIT2", text(1, "\uFEFFSay It Ain't So", "UTF-16LE"));
        frame23(frames, "TPE1", text(0, "Weezer", "ISO-8859-1"));
        // "(17)" is a numeric reference to the ID3v1 genre list, which the picker must turn into
        // "Rock".
        frame23(frames, "TCON", text(0, "(17)", "ISO-8859-1"));
        frame23(frames, "TYER", text(0, "1994", "ISO-8859-1"));
        ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
        byte[] body = frames.toByteArray();
        // The tag size counts the 100 padding zeros written after the frames, so the picker has to
        // step over them to reach the audio.
        id3Header(mp3, 3, body.length + 100);
        mp3.write(body);
        mp3.write(new byte[100]); // padding
        // 1000 frames × 417 bytes = 417000 bytes = 3336000 bits; at 128000 bits per second that is
        // 26.06 s, shown as 0:26.
        cbrFrames(mp3, 1000);

        Id3Picker picker = new Id3Picker(write("a.mp3", mp3.toByteArray()));
        assertEquals("Blue Album", picker.getStringTag(1));
        assertEquals("Say It Ain't So", picker.getStringTag(2));
        assertEquals("Weezer", picker.getStringTag(3));
        assertEquals("Rock", picker.getStringTag(4));
        assertEquals("1994", picker.getStringTag(5));
        assertEquals("44100 Hz", picker.getStringTag(6));
        // 1000 * 417 bytes at 128 kbps
        assertEquals("0:26", picker.getStringTag(7));
    }

    @Test
    public void id3v24WithXingAndId3v1Fallback() throws IOException {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        frame24(frames, "TIT2", text(3, "晴天", "UTF-8"));
        frame24(frames, "TDRC", text(3, "2003-07-31", "UTF-8"));
        frame24(frames, "TCON", text(3, "Mandopop", "UTF-8"));
        ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
        byte[] body = frames.toByteArray();
        // No padding here, so the tag size is exactly the frame bytes.
        id3Header(mp3, 4, body.length);
        mp3.write(body);
        // First frame carries a Xing header: 11486 frames of 1152 samples at 44100 Hz = 300 s.
        byte[] first = new byte[417];
        first[0] = (byte) 0xff;
        first[1] = (byte) 0xfb;
        first[2] = (byte) 0x90;
        first[3] = (byte) 0x00;
        // The Xing tag sits after the 4-byte frame header and the 32 bytes of side information of
        // an MPEG-1 stereo frame.
        int xing = 4 + 32;
        System.arraycopy("Xing".getBytes("ISO-8859-1"), 0, first, xing, 4);
        // The low bit of the flags word says a frame count follows; the count is stored big-endian
        // right after the flags.
        first[xing + 7] = 0x01;
        int count = 11486;
        first[xing + 8] = (byte) (count >> 24);
        first[xing + 9] = (byte) (count >> 16);
        first[xing + 10] = (byte) (count >> 8);
        first[xing + 11] = (byte) count;
        mp3.write(first);
        // These 20 extra frames last about half a second, so the 5:00 asserted below can only come
        // from the Xing count.
        cbrFrames(mp3, 20);
        // ID3v1: the artist and album v2 lacks
        byte[] v1 = new byte[128];
        System.arraycopy("TAG".getBytes("ISO-8859-1"), 0, v1, 0, 3);
        // A v1 title is present, but the v2 title must win, so key 2 still gives the v2.4 title.
        System.arraycopy("Ignored title".getBytes("ISO-8859-1"), 0, v1, 3, 13);
        // Fields follow the 128-byte v1 layout: "TAG", a 30-byte title at 3, the artist at 33, the
        // album at 63, and the genre byte last, set to 255.
        System.arraycopy("Jay Chou".getBytes("ISO-8859-1"), 0, v1, 33, 8);
        System.arraycopy("Ye Hui Mei".getBytes("ISO-8859-1"), 0, v1, 63, 10);
        v1[127] = (byte) 255;
        mp3.write(v1);

        Id3Picker picker = new Id3Picker(write("b.mp3", mp3.toByteArray()));
        assertEquals("晴天", picker.getStringTag(2));
        // The TDRC date "2003-07-31" is cut down to its year.
        assertEquals("2003", picker.getStringTag(5));
        assertEquals("Mandopop", picker.getStringTag(4));
        assertEquals("Jay Chou", picker.getStringTag(3));
        assertEquals("Ye Hui Mei", picker.getStringTag(1));
        assertEquals("44100 Hz", picker.getStringTag(6));
        assertEquals("5:00", picker.getStringTag(7));
    }

    @Test
    public void noTagsOrNoFile() throws IOException {
        // Plain text holds neither a tag nor an audio frame, so all seven keys give null.
        Id3Picker picker = new Id3Picker(write("c.mp3", "not audio at all".getBytes("UTF-8")));
        for (int i = 1; i <= 7; i++) {
            assertNull(picker.getStringTag(i));
        }
        // A file that does not exist also gives null rather than an exception.
        picker = new Id3Picker(new File(mDir, "missing.mp3"));
        assertNull(picker.getStringTag(2));
    }
}
