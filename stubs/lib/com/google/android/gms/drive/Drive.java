/*
 * Stand-in for Google Drive (a server, not rebuilt here): Drive keeps its folders and files in a
 * folder on this machine, named by the system property gms.drive.root (by default "drive" in the
 * temporary folder). A file's MIME type, given when it is created, is kept in .mimetypes there.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Drive {
    public static final Api API = new Api();
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");
    public static final DriveApi DriveApi = new DriveApi();

    private Drive() {
    }
}
