package com.galrevik.filemanager.netstorage.smb;

import com.galrevik.filemanager.netstorage.AuthStorage;

/**
 * A saved SMB host: its profile name, the share URL it opens at ("smb://host/share/") and its
 * login.
 */
public class SmbAuthData extends AuthStorage.BaseAuthData {
}
