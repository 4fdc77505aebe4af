/*
 * Builds media files either through ImageIO or byte by byte, and stores them through write and
 * mkParent, which first create any missing parent folders. Pictures are filled pixel by pixel and
 * encoded by ImageIO, and JPEGs get their EXIF tag afterwards. MP4, MP3 and WAVE files are
 * assembled in a ByteArrayOutputStream, so every length field is known before the file is written.
 * The numbers in each header decide the playing time that is read back.
 */
package com.galrevik.filemanager.stubs;

import android.media.ExifInterface;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/**
 * Writes small but valid media files for tests: pictures the platform's decoder reads, and
 * videos and songs whose headers give a playing time (and MP3 tags) as the media scanner reads
 * them.
 */
public final class TestMediaFiles {

    private TestMediaFiles() {
    }

    /**
     * A width x height PNG of one colour (0xRRGGBB). Its parent folders are made as needed.
     */
    public static File writePng(File file, int width, int height, int rgb) throws IOException {
        return writeImage(file, width, height, rgb, "png");
    }

    /**
     * A width x height JPEG of one colour; with a dateTaken ("yyyy:MM:dd HH:mm:ss") it carries
     * that as its EXIF DateTimeOriginal.
     */
    public static File writeJpeg(File file, int width, int height, int rgb, String dateTaken) throws IOException {
        writeImage(file, width, height, rgb, "jpg");
        // A null dateTaken leaves the JPEG without EXIF; otherwise saveAttributes rewrites the
        // file just encoded, with the tag added.
        if (dateTaken != null) {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, dateTaken);
            exif.saveAttributes();
        }
        return file;
    }

    private static File writeImage(File file, int width, int height, int rgb, String format) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        mkParent(file);
        // ImageIO.write returns false rather than throwing when no writer handles the format name,
        // so that case is turned into an IOException.
        if (!ImageIO.write(image, format, file)) {
            throw new IOException("no writer for " + format);
        }
        return file;
    }

    /**
     * An MP4 file ("ftyp" and a "moov" with its movie header, no tracks) that plays for
     * durationMs.
     */
    public static File writeMp4(File file, long durationMs) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(20);
        out.writeBytes("ftypisom");
        out.writeInt(0x200);
        out.writeBytes("isom");
        // The moov box is its own 8-byte header plus the 108-byte mvhd box: 8 header, 4 version
        // and flags, 16 for the times, scale and duration, 4 rate, 2 volume, 10 reserved, 36
        // matrix, 24 reserved and 4 next track id.
        out.writeInt(8 + 108);
        out.writeBytes("moov");
        out.writeInt(108);
        out.writeBytes("mvhd");
        out.writeInt(0); // version 0, no flags
        out.writeInt(0); // creation time unset
        out.writeInt(0); // modification time
        out.writeInt(1000); // time scale: milliseconds
        // With a scale of 1000 units a second the duration is written straight in milliseconds, so
        // 2500 gives 2.5 s.
        out.writeInt((int) durationMs);
        out.writeInt(0x00010000); // rate 1.0
        out.writeShort(0x0100); // volume 1.0
        out.write(new byte[10]);
        int[] matrix = { 0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000 };
        for (int value : matrix) {
            out.writeInt(value);
        }
        out.write(new byte[24]);
        out.writeInt(1); // next track id
        out.flush();
        write(file, bytes.toByteArray());
        return file;
    }

    /**
     * An MP3 file: an ID3v2.3 tag with the non-null title, artist and album, then empty MPEG-1
     * layer III frames at 128 kbit/s and 44.1 kHz that last seconds (a few milliseconds more).
     */
    public static File writeMp3(File file, String title, String artist, String album, int seconds)
            throws IOException {
        return writeMp3(file, title, artist, album, null, seconds);
    }

    /**
     * The same MP3 with a TYER (year) frame when year is not null.
     */
    public static File writeMp3(File file, String title, String artist, String album, String year, int seconds)
            throws IOException {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        frame(frames, "TIT2", title);
        frame(frames, "TPE1", artist);
        frame(frames, "TALB", album);
        frame(frames, "TYER", year);
        byte[] tag = frames.toByteArray();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(new byte[] { 'I', 'D', '3', 3, 0, 0 });
        int size = tag.length;
        // The ID3v2 tag size is syncsafe, 7 bits in each byte with the top bit clear; a tag of 200
        // bytes is written as 0, 0, 1, 72.
        bytes.write(new byte[] { (byte) ((size >> 21) & 0x7f), (byte) ((size >> 14) & 0x7f),
                (byte) ((size >> 7) & 0x7f), (byte) (size & 0x7f) });
        bytes.write(tag);
        // 144 * 128000 / 44100 = 417 bytes a frame; at 128 kbit/s a second takes 16000 bytes
        int frameCount = (int) Math.ceil(seconds * 16000.0 / 417);
        byte[] frame = new byte[417];
        // The header carries the frame sync and the MPEG-1 layer III, 128 kbit/s, 44.1 kHz values
        // with no padding bit, which keeps every frame at exactly 417 bytes; the body stays zero.
        frame[0] = (byte) 0xff;
        frame[1] = (byte) 0xfb;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0x00;
        for (int i = 0; i < frameCount; i++) {
            bytes.write(frame);
        }
        write(file, bytes.toByteArray());
        return file;
    }

    private static void frame(ByteArrayOutputStream out, String id, String text) throws IOException {
        // A null text leaves the frame out entirely, which is how the shorter writeMp3 omits TYER.
        if (text == null) {
            return;
        }
        byte[] value = text.getBytes(StandardCharsets.ISO_8859_1);
        DataOutputStream data = new DataOutputStream(out);
        data.writeBytes(id);
        // ID3v2.3 frame sizes are plain big-endian and count the content after the 10-byte frame
        // header, that is the encoding byte plus the text, hence the +1.
        data.writeInt(value.length + 1);
        data.writeShort(0);
        data.writeByte(0); // ISO-8859-1
        data.write(value);
        data.flush();
    }

    /**
     * A WAVE file of 8 kHz 8-bit mono silence that plays for durationMs.
     */
    public static File writeWav(File file, long durationMs) throws IOException {
        // 8000 one-byte samples a second make 8 bytes a millisecond, so 1500 ms gives 12000 data
        // bytes.
        int dataSize = (int) (durationMs * 8);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write("RIFF".getBytes(StandardCharsets.US_ASCII));
        // The RIFF size counts everything after its first 8 bytes: "WAVE" (4), the fmt chunk (8 +
        // 16) and the data chunk header (8) make 36, plus the samples.
        le32(bytes, 36 + dataSize);
        bytes.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        le32(bytes, 16);
        le16(bytes, 1); // PCM
        le16(bytes, 1); // mono
        le32(bytes, 8000); // sample rate
        le32(bytes, 8000); // byte rate
        le16(bytes, 1); // block align
        le16(bytes, 8); // bits a sample
        bytes.write("data".getBytes(StandardCharsets.US_ASCII));
        le32(bytes, dataSize);
        byte[] silence = new byte[dataSize];
        // 8-bit PCM is unsigned, so 0x80 is the midpoint, which is silence.
        java.util.Arrays.fill(silence, (byte) 0x80);
        bytes.write(silence);
        write(file, bytes.toByteArray());
        return file;
    }

    /**
     * RIFF fields are little-endian, the opposite of DataOutputStream, so these helpers write the
     * low byte first.
     */
    private static void le32(ByteArrayOutputStream out, int value) {
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
        out.write((value >> 16) & 0xff);
        out.write((value >> 24) & 0xff);
    }

    private static void le16(ByteArrayOutputStream out, int value) {
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
    }

    private static void write(File file, byte[] content) throws IOException {
        mkParent(file);
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(content);
        } finally {
            out.close();
        }
    }

    private static void mkParent(File file) throws IOException {
        File parent = file.getParentFile();
        // isDirectory is checked first because mkdirs returns false for a folder that already
        // exists; a null parent, as for a bare file name, needs nothing.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot make " + parent);
        }
    }
}
