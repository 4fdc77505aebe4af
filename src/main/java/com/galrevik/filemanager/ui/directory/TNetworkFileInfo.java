/*
 * Turns the saved SMB and FTP host profiles into favourite entries. Each entry uses the host's
 * root URL as its path, its profile name as its title and a protocol icon. Each also carries the
 * manager's TYPE in mType, so the delete action picks the right manager.
 */
package com.galrevik.filemanager.ui.directory;

import android.content.Context;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.netstorage.ftp.FtpAuthData;
import com.galrevik.filemanager.netstorage.ftp.FtpManager;
import com.galrevik.filemanager.netstorage.smb.SmbAuthData;
import com.galrevik.filemanager.netstorage.smb.SmbManager;

import java.util.ArrayList;
import java.util.List;

public class TNetworkFileInfo {
    public static List<FavoriteFileInfo> smbFileInfo(final Context context) {
        List<FavoriteFileInfo> ret = new ArrayList<>();
        List<SmbAuthData> authDatas = SmbManager.getInstance(context).getAuthList(context);
        for (SmbAuthData authData: authDatas) {
            FavoriteFileInfo item = new FavoriteFileInfo(authData.mRootUrl, authData.mName, R.drawable.directory_smb_share);
            // mType lets a long-press delete route to SmbManager, using the same name as the key.
            item.mType = SmbManager.TYPE;
            ret.add(item);
        }
        return ret;
    }

    public static List<FavoriteFileInfo> ftpFileInfo(final Context context) {
        List<FavoriteFileInfo> ret = new ArrayList<>();
        List<FtpAuthData> authDatas = FtpManager.getInstance(context).getAuthList(context);
        for (FtpAuthData authData: authDatas) {
            FavoriteFileInfo item = new FavoriteFileInfo(authData.mRootUrl, authData.mName, R.drawable.directory_ftp_share);
            // Marks the entry as FTP, so removing it goes through FtpManager.
            item.mType = FtpManager.TYPE;
            ret.add(item);
        }
        return ret;
    }
}
