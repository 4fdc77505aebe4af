/*
 * Holds the stat(2) owner, group and mode of one file, and turns a mode into an ls-style
 * permission string. getPermissionDesc builds that string from typeChar and, for each role,
 * getPermissions, which tests the bits that getPermissionsMask computes. The caller fills the
 * fields, and the static helpers use only the mode they are given.
 */
package com.galrevik.filemanager.nativeinterface;

/**
 * Owner, group and mode of one file, as stat(2) gives them. Roles for the static helpers:
 * 1 = owner, 2 = group, 3 = other.
 */
public class FileStatData {

    /** st_mode: file type bits and the permission bits (07777). */
    public long mMode;
    public long mUserId;
    public long mGroupId;
    public String mUserName;
    public String mGroupName;

    /**
     * The type constants are compared with mode & S_IFMT, not tested as single bits. For example,
     * S_IFSOCK 0140000 also has the S_IFDIR bit 0040000 set.
     */
    private static final long S_IFMT = 0170000;
    private static final long S_IFSOCK = 0140000;
    private static final long S_IFLNK = 0120000;
    private static final long S_IFBLK = 0060000;
    private static final long S_IFDIR = 0040000;
    private static final long S_IFCHR = 0020000;
    private static final long S_IFIFO = 0010000;

    private static final long S_ISUID = 04000;
    private static final long S_ISGID = 02000;
    private static final long S_ISVTX = 01000;

    /**
     * ls style, for example "drwxr-xr-x" or "-rwsr-x--T": the type letter, then read, write and
     * execute for owner, group and other. Set-user-id, set-group-id and sticky show in the
     * execute places as s/S and t/T.
     */
    public static String getPermissionDesc(long mode) {
        // Ten chars: one type letter, then three for each role.
        StringBuilder sb = new StringBuilder(10);
        sb.append(typeChar(mode));
        for (int role = 1; role <= 3; role++) {
            Boolean[] permissions = getPermissions(role, mode);
            sb.append(permissions[0] ? 'r' : '-');
            sb.append(permissions[1] ? 'w' : '-');
            // The owner's execute place carries set-user-id, the group's carries set-group-id, and
            // other's carries sticky.
            long special = role == 1 ? S_ISUID : role == 2 ? S_ISGID : S_ISVTX;
            char specialChar = role == 3 ? 't' : 's';
            if ((mode & special) != 0) {
                // Lowercase when execute is also set, uppercase when it is not. For example, mode
                // 04755 gives owner "rws" and 04644 gives "rwS".
                sb.append(permissions[2] ? specialChar : Character.toUpperCase(specialChar));
            } else {
                sb.append(permissions[2] ? 'x' : '-');
            }
        }
        return sb.toString();
    }

    /**
     * {read, write, execute} of one role in mode.
     */
    public static Boolean[] getPermissions(int role, long mode) {
        Long[] mask = getPermissionsMask(role);
        return new Boolean[] {
                (mode & mask[0]) != 0, (mode & mask[1]) != 0, (mode & mask[2]) != 0
        };
    }

    /**
     * The mode bits of {read, write, execute} for one role: 0400, 0200, 0100 for the owner,
     * 040, 020, 010 for the group and 04, 02, 01 for other.
     */
    public static Long[] getPermissionsMask(int role) {
        // Any other role throws here, so getPermissions and getPermissionDesc share this check.
        if (role < 1 || role > 3) {
            throw new IllegalArgumentException("role must be 1, 2 or 3: " + role);
        }
        // Role 1 shifts by 6, role 2 by 3 and role 3 by 0. For the group, read is 4<<3 = 040.
        int shift = (3 - role) * 3;
        return new Long[] {
                4L << shift, 2L << shift, 1L << shift
        };
    }

    private static char typeChar(long mode) {
        // Only the type field is compared, so permission and special bits never change the letter.
        long type = mode & S_IFMT;
        if (type == S_IFDIR) {
            return 'd';
        } else if (type == S_IFLNK) {
            return 'l';
        } else if (type == S_IFCHR) {
            return 'c';
        } else if (type == S_IFBLK) {
            return 'b';
        } else if (type == S_IFIFO) {
            return 'p';
        } else if (type == S_IFSOCK) {
            return 's';
        }
        // S_IFREG, or a mode that carries no type
        return '-';
    }
}
