/*
 * Loads files written by AppsKit.write into a NotepadReader and checks the encoding name it
 * reports, the decoded text and, after saveEdit, the bytes on disk. Every case overwrites the same
 * t.txt.
 */
package com.galrevik.filemanager.notepad;

import static com.galrevik.filemanager.app2.AppsKit.write;
import static org.junit.Assert.*;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** How the notepad tells a file's encoding (byte order mark, else UTF-8 if valid, else GBK) and keeps it. */
@RunWith(RobolectricTestRunner.class)
public class NotepadReaderTest {

    private static NotepadReader load(File file) {
        NotepadReader reader = new NotepadReader(RuntimeEnvironment.getApplication());
        reader.onLoad(file.getPath());
        return reader;
    }

    @Test
    public void detectsAndSavesInTheFilesEncoding() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "t.txt");
        NotepadReader gbk = load(write(file, "\u4e2d\u6587".getBytes("GBK")));
        assertEquals("GBK \u4e2d\u6587", gbk.getEncodeType() + " " + gbk.getText());
        assertEquals("UTF-8", load(write(file, "\u4e2d\u6587".getBytes("UTF-8"))).getEncodeType());
        // FF FE is the UTF-16 little-endian byte order mark, followed by 'h' and 'i' in two bytes
        // each.
        NotepadReader le = load(write(file, new byte[] {(byte) 0xFF, (byte) 0xFE, 'h', 0, 'i', 0}));
        assertEquals("Unicode hi", le.getEncodeType() + " " + le.getText());

        NotepadReader bom = load(write(file, "\uFEFFcaf\u00e9".getBytes("UTF-8")));
        assertEquals("caf\u00e9", bom.getText());
        // getText drops the UTF-8 byte order mark, and saveEdit writes it back ahead of the new
        // text.
        bom.saveEdit("th\u00e9");
        assertArrayEquals("\uFEFFth\u00e9".getBytes("UTF-8"), Files.readAllBytes(file.toPath()));
    }
}
