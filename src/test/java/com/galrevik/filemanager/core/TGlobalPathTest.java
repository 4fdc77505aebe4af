package com.galrevik.filemanager.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Plain JUnit without Robolectric: TGlobalPath is tested only as string parsing.
 */
public class TGlobalPathTest {

    /** The parts AddHostFragment shows (prefix label, host + path field) and TCommonFragment's protocol id. */
    @Test
    public void parsesSmbPaths() {
        // The password contains '@', yet the host comes out as what follows the last '@'. The user
        // info is dropped and the port is kept.
        TGlobalPath p = new TGlobalPath("smb://user:p@ss@10.0.0.2:445/share/dir");
        assertEquals("smb://", p.getPrefix());
        // assertSame requires the very entry stored in PROTOCOL_MAP under id 2, not an equal copy.
        assertSame(TGlobalPath.PROTOCOL_MAP.get(2), p.getProtocolData());
        assertEquals("10.0.0.2:445", p.getHost());
        assertEquals("/share/dir", p.getRealPath());

        // The scheme matches in upper case too. With no path, the real path becomes "/".
        TGlobalPath bare = new TGlobalPath("SMB://server");
        assertEquals(2, bare.getProtocolData().mId);
        assertEquals("server", bare.getHost());
        assertEquals("/", bare.getRealPath());

        // A host with or without a trailing slash counts as root, while any folder below it does
        // not.
        assertTrue(TGlobalPath.isRootPath("smb://server/"));
        assertTrue(TGlobalPath.isRootPath("smb://server"));
        assertFalse(TGlobalPath.isRootPath("smb://server/share"));
    }

    @Test
    public void parsesFtpPaths() {
        TGlobalPath p = new TGlobalPath("ftp://anna@127.0.0.1:2121/pub/a.txt");
        assertEquals("ftp://", p.getPrefix());
        assertEquals(3, p.getProtocolData().mId);
        assertEquals("ftp://", TGlobalPath.PROTOCOL_MAP.get(3).mPrefix);
        assertEquals("127.0.0.1:2121", p.getHost());
        assertEquals("/pub/a.txt", p.getRealPath());
        assertTrue(TGlobalPath.isRootPath("ftp://127.0.0.1:2121/"));
        assertFalse(TGlobalPath.isRootPath("ftp://127.0.0.1:2121/pub"));
    }

    /** Local paths and storages without a host, as FileCopyHelper and TFileFactory read them. */
    @Test
    public void localAndHostlessPaths() {
        TGlobalPath local = new TGlobalPath("/sdcard/Music");
        // A plain local path has no prefix, protocol or host, and its real path is the input
        // unchanged.
        assertNull(local.getPrefix());
        assertNull(local.getProtocolData());
        assertNull(local.getHost());
        assertEquals("/sdcard/Music", local.getRealPath());
        assertTrue(TGlobalPath.isRootPath("/"));

        // With three slashes the host part is empty, and it is reported as null; the protocol is
        // id 1.
        TGlobalPath dropbox = new TGlobalPath("dropbox:///docs");
        assertEquals(1, dropbox.getProtocolData().mId);
        assertNull(dropbox.getHost());
        assertEquals("/docs", dropbox.getRealPath());
    }
}
