/*
 * Offers stat-style file attributes, mount points with their flags, and a lock check, all as
 * static calls with no shared state. fileStat and checkFileLock both use the private stat. It
 * tries the java.nio "unix" attribute view first and falls back to android.system.Os when that
 * view is missing. listMounts and fileSystemStat parse /proc/mounts through readMounts, which
 * unescapes paths; flagsOf turns the option words into flag bits. checkFileLock looks up the inode
 * in /proc/locks and tries a lock itself only when that table cannot be read.
 */
package com.galrevik.filemanager.nativeinterface;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributes;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * File system calls that java.io.File does not offer: stat(2) of a file, the mount table with
 * each mount's flags, and whether a file is locked.
 *
 * Attributes come from the "unix" attribute view of java.nio where the runtime has one, and from
 * android.system.Os otherwise. The mount table and the lock table are read from /proc.
 */
public class NativeUtils {

    private static final String TAG = "NativeUtils";

    private static final String PROC_MOUNTS = "/proc/mounts";
    private static final String PROC_LOCKS = "/proc/locks";

    // statvfs(3) f_flag bits, by the mount option that sets each
    private static final long ST_NOSUID = 2L;
    /**
     * Bit 1 is FileSystemMode.ST_RDONLY, so these start at 2 and the two classes never share a
     * bit.
     */
    private static final long ST_NODEV = 4L;
    private static final long ST_NOEXEC = 8L;
    private static final long ST_SYNCHRONOUS = 16L;
    private static final long ST_MANDLOCK = 64L;
    private static final long ST_NOATIME = 1024L;
    private static final long ST_NODIRATIME = 2048L;
    private static final long ST_RELATIME = 4096L;

    // indexes into the array stat() returns
    private static final int STAT_MODE = 0;
    private static final int STAT_UID = 1;
    private static final int STAT_GID = 2;
    private static final int STAT_INO = 3;

    /**
     * Mode, owner and group of path, following a symbolic link (a dangling link is described
     * itself). Null when path cannot be stat'ed.
     */
    public static FileStatData fileStat(String path) {
        // Null comes back only when stat itself fails; the name lookup below is optional.
        long[] st = stat(path);
        if (st == null) {
            return null;
        }
        FileStatData data = new FileStatData();
        data.mMode = st[STAT_MODE];
        data.mUserId = st[STAT_UID];
        data.mGroupId = st[STAT_GID];
        // Numeric ids are stored first, so they remain as the names when the lookup fails. For
        // example, uid 1000 with no user entry reads as "1000".
        data.mUserName = String.valueOf(data.mUserId);
        data.mGroupName = String.valueOf(data.mGroupId);

        // Names as the system's user database gives them; the ids stand in where it has none.
        try {
            Path p = Paths.get(path);
            // Files.exists follows links, so a dangling link is read with NOFOLLOW_LINKS. That
            // describes the link itself, the same thing stat reported for it.
            LinkOption[] options = Files.exists(p) ? new LinkOption[0]
                    : new LinkOption[] { LinkOption.NOFOLLOW_LINKS };
            PosixFileAttributes attrs = Files.readAttributes(p, PosixFileAttributes.class, options);
            data.mUserName = attrs.owner().getName();
            data.mGroupName = attrs.group().getName();
        } catch (IOException | UnsupportedOperationException | InvalidPathException e) {
            // Only the name lookup failed, so the ids already stored stay and data is still
            // returned.
            Log.w(TAG, "no owner names for " + path + ": " + e);
        }
        return data;
    }

    /**
     * The mount points of all mounted file systems, in mount order, each once. Null when the
     * mount table cannot be read.
     */
    public static List<String> listMounts() {
        List<String[]> mounts = readMounts();
        if (mounts == null) {
            return null;
        }
        // A mount point seen again (mounts stacked on one place) is dropped, and its first
        // position is kept.
        LinkedHashSet<String> dirs = new LinkedHashSet<String>();
        for (String[] mount : mounts) {
            dirs.add(mount[1]);
        }
        return new ArrayList<String>(dirs);
    }

    /**
     * The file system that holds path: its mount point and its statvfs flags, taken from its
     * mount options. Where several file systems are mounted on the same place, the last one,
     * the one that is seen, counts. Null when the mount table cannot be read.
     */
    public static FileSystemStatData fileSystemStat(String path) {
        List<String[]> mounts = readMounts();
        if (mounts == null || path == null) {
            return null;
        }
        String strPath;
        try {
            // The canonical form resolves links and "..", so a path through a symlink is matched
            // against the mount that holds its target.
            strPath = new File(path).getCanonicalPath();
        } catch (IOException e) {
            // When resolving fails, the absolute path is used as it stands, without following
            // links.
            strPath = new File(path).getAbsolutePath();
        }

        String[] found = null;
        for (String[] mount : mounts) {
            String dir = mount[1];
            // The prefix is tested with a trailing slash, so "/mnt/sd" does not contain
            // "/mnt/sdcard". A mount at "/" contains every path.
            boolean bContains = strPath.equals(dir) || "/".equals(dir)
                    || strPath.startsWith(dir + "/");
            // The longest mount point is the innermost match. ">=" lets a later mount of equal
            // length replace an earlier one, so the last of several stacked mounts wins.
            if (bContains && (found == null || dir.length() >= found[1].length())) {
                found = mount;
            }
        }
        // Reached only when no mount is "/" and none contains the path.
        if (found == null) {
            return null;
        }

        FileSystemStatData data = new FileSystemStatData();
        data.mMountDir = found[1];
        // Index 3 is the comma-separated option string that flagsOf decodes.
        data.mFlags = flagsOf(found[3]);
        return data;
    }

    /**
     * True when some process holds a lock on the file at path, be it a POSIX record lock
     * (fcntl), an open file description lock or a flock(2) lock. A missing file is not locked.
     */
    public static boolean checkFileLock(String path) {
        File file = new File(path);
        // A path that does not exist is reported unlocked before any table is read.
        if (!file.exists()) {
            return false;
        }
        long[] st = stat(path);
        if (st != null) {
            // When /proc/locks could be read, its answer is final, true or false.
            Boolean locked = isInLockTable(st[STAT_INO]);
            if (locked != null) {
                return locked;
            }
        }
        // Reached when stat fails or /proc/locks cannot be read.
        return isLockedByTryLock(file);
    }

    /**
     * {st_mode, st_uid, st_gid, st_ino}, or null.
     */
    private static long[] stat(String path) {
        if (path == null) {
            return null;
        }
        try {
            Path p = Paths.get(path);
            Map<String, Object> attrs;
            try {
                // The unix view follows links, so a dangling link fails here with
                // NoSuchFileException.
                attrs = Files.readAttributes(p, "unix:mode,uid,gid,ino");
            } catch (NoSuchFileException e) {
                // Only a dangling link is retried without following. A plain missing file rethrows
                // and is caught as an IOException below.
                if (!Files.isSymbolicLink(p)) {
                    throw e;
                }
                attrs = Files.readAttributes(p, "unix:mode,uid,gid,ino", LinkOption.NOFOLLOW_LINKS);
            }
            // Each value is read through Number, so an Integer or a Long from the view both work.
            // The order matches the STAT_ indexes.
            return new long[] {
                    ((Number) attrs.get("mode")).longValue(),
                    ((Number) attrs.get("uid")).longValue(),
                    ((Number) attrs.get("gid")).longValue(),
                    ((Number) attrs.get("ino")).longValue()
            };
        } catch (UnsupportedOperationException | IllegalArgumentException e) {
            // no "unix" view in this runtime (InvalidPathException is an IllegalArgumentException
            // too, and Os reports that path the same way below)
        } catch (IOException e) {
            // A real I/O failure returns null without trying Os; only a missing view or a rejected
            // path string falls through.
            Log.d(TAG, "stat " + path + " failed: " + e);
            return null;
        }

        // Reached only when the unix view is missing or the path string was rejected.
        try {
            StructStat st;
            try {
                st = Os.stat(path);
            } catch (ErrnoException e) {
                // ENOENT can mean a dangling link, so lstat describes the link itself. A path that
                // is truly missing makes lstat throw too, which ends in null.
                if (e.errno != OsConstants.ENOENT) {
                    throw e;
                }
                st = Os.lstat(path);
            }
            return new long[] { st.st_mode, st.st_uid, st.st_gid, st.st_ino };
        } catch (ErrnoException e) {
            Log.d(TAG, "stat " + path + " failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Each mount as {device, mount point, type, options}, or null when /proc/mounts cannot be
     * read.
     */
    private static List<String[]> readMounts() {
        // try-with-resources closes the reader even when reading fails partway.
        try (BufferedReader reader = new BufferedReader(new FileReader(PROC_MOUNTS))) {
            List<String[]> mounts = new ArrayList<String[]>();
            String line;
            while ((line = reader.readLine()) != null) {
                // Fields are split on any run of whitespace. This works because the kernel escapes
                // spaces inside fields, and unescape restores them afterwards.
                String[] fields = line.trim().split("\\s+");
                // Short or blank lines are skipped rather than failing the whole table.
                if (fields.length < 4) {
                    continue;
                }
                // Only the device and the mount point are unescaped; type and options are kept as
                // read.
                mounts.add(new String[] {
                        unescape(fields[0]), unescape(fields[1]), fields[2], fields[3]
                });
            }
            return mounts;
        } catch (IOException e) {
            Log.e(TAG, "cannot read " + PROC_MOUNTS + ": " + e);
            return null;
        }
    }

    /**
     * The kernel writes space, tab, newline and backslash in mount fields as \040, \011, \012
     * and \134.
     */
    private static String unescape(String field) {
        // With no backslash there is nothing to decode, so the same string is returned.
        if (field.indexOf('\\') < 0) {
            return field;
        }
        StringBuilder sb = new StringBuilder(field.length());
        for (int i = 0; i < field.length(); i++) {
            char c = field.charAt(i);
            // A backslash not followed by three octal digits is kept as it is.
            if (c == '\\' && isOctal(field, i + 1)) {
                // Three octal digits become one char, and i then skips past them. For example,
                // "\040" parses to 32, a space.
                sb.append((char) Integer.parseInt(field.substring(i + 1, i + 4), 8));
                i += 3;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static boolean isOctal(String s, int start) {
        // Fewer than three chars left means no escape; this check also keeps the substring call in
        // bounds.
        if (start + 3 > s.length()) {
            return false;
        }
        for (int i = start; i < start + 3; i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '7') {
                return false;
            }
        }
        return true;
    }

    private static long flagsOf(String options) {
        long flags = 0;
        // Unknown options add nothing. For example, "ro,nosuid,relatime" gives 1 | 2 | 4096 =
        // 4099.
        for (String option : options.split(",")) {
            if ("ro".equals(option)) {
                flags |= FileSystemMode.ST_RDONLY;
            } else if ("nosuid".equals(option)) {
                flags |= ST_NOSUID;
            } else if ("nodev".equals(option)) {
                flags |= ST_NODEV;
            } else if ("noexec".equals(option)) {
                flags |= ST_NOEXEC;
            } else if ("sync".equals(option)) {
                flags |= ST_SYNCHRONOUS;
            } else if ("mand".equals(option)) {
                flags |= ST_MANDLOCK;
            } else if ("noatime".equals(option)) {
                flags |= ST_NOATIME;
            } else if ("nodiratime".equals(option)) {
                flags |= ST_NODIRATIME;
            } else if ("relatime".equals(option)) {
                flags |= ST_RELATIME;
            }
        }
        return flags;
    }

    /**
     * Looks for a held lock on the inode in /proc/locks, whose lines read like
     * "1: POSIX  ADVISORY  WRITE 1234 08:01:5678 0 EOF"; lines with "->" are waiters, not
     * holders. Only the inode number is compared, because on stacked file systems such as
     * overlayfs the device in the table is not the one stat reports. Null when the table cannot
     * be read.
     */
    private static Boolean isInLockTable(long inode) {
        try (BufferedReader reader = new BufferedReader(new FileReader(PROC_LOCKS))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Waiter lines are dropped so that only held locks count.
                if (line.contains("->")) {
                    continue;
                }
                String[] fields = line.trim().split("\\s+");
                // A holder line needs at least the index, kind, mode, access, pid and device:inode
                // fields.
                if (fields.length < 6) {
                    continue;
                }
                String kind = fields[1];
                // Only the three lock kinds named above count; any other kind is skipped.
                if (!"POSIX".equals(kind) && !"FLOCK".equals(kind) && !"OFDLCK".equals(kind)) {
                    continue;
                }
                // Every field is scanned for a three-part major:minor:inode token rather than
                // reading a fixed column. For example, "08:01:5678" matches inode 5678.
                for (String field : fields) {
                    String[] parts = field.split(":");
                    // The digits check keeps parseLong off non-decimal parts. A digit run too long
                    // for a long still throws, and the whole read then returns null.
                    if (parts.length == 3 && parts[2].matches("\\d+")
                            && Long.parseLong(parts[2]) == inode) {
                        return true;
                    }
                }
            }
            return false;
        } catch (IOException | NumberFormatException e) {
            Log.w(TAG, "cannot read " + PROC_LOCKS + ": " + e);
            return null;
        }
    }

    /**
     * Tries to take the lock itself, which fails while another process holds a POSIX lock on
     * the file. Sees no flock(2) locks, so it only serves when /proc/locks cannot be read.
     */
    private static boolean isLockedByTryLock(File file) {
        RandomAccessFile raf = null;
        try {
            // Opened read-write because tryLock takes an exclusive lock, which needs a writable
            // channel.
            raf = new RandomAccessFile(file, "rw");
            FileLock lock = raf.getChannel().tryLock();
            // Null means another program holds an overlapping lock.
            if (lock == null) {
                return true;
            }
            // Released at once, so the check leaves no lock behind.
            lock.release();
            return false;
        } catch (OverlappingFileLockException e) {
            // this process holds it
            return true;
        } catch (IOException e) {
            Log.w(TAG, "cannot test lock of " + file.getPath() + ": " + e);
            // Opening or locking failed, for example for lack of write permission, and that is
            // reported as not locked.
            return false;
        } finally {
            // Runs on every path; closing the channel also drops any lock still held through it.
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    // nothing left to do
                }
            }
        }
    }
}
