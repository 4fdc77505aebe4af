package com.galrevik.filemanager.netstorage.ftp;

import com.galrevik.filemanager.netstorage.AuthStorage;

/**
 * A saved FTP host: its profile name, the URL it opens at ("ftp://host/dir/") and its login.
 */
public class FtpAuthData extends AuthStorage.BaseAuthData {
}
