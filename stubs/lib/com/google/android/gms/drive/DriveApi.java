/*
 * Stand-in for Google Drive (a server, not rebuilt here): finds items by resource id, gives the
 * root folder, new contents and the chooser. See Drive for where the files are kept.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public class DriveApi {

    public interface DriveIdResult extends Result {
        DriveId getDriveId();
    }

    public interface DriveContentsResult extends Result {
        DriveContents getDriveContents();
    }

    DriveApi() {
    }

    /**
     * Unlike Drive, this stub answers from the local folder and fails when nothing exists at the
     * resource id's path.
     */
    public PendingResult<DriveIdResult> fetchDriveId(GoogleApiClient client, String resourceId) {
        DriveId driveId = new DriveId(resourceId);
        return new PendingResult<DriveIdResult>(driveId.file().exists()
                ? DriveResult.of(driveId) : DriveResult.failed());
    }

    public DriveFolder getRootFolder(GoogleApiClient client) {
        return new DriveFolder(new DriveId(""));
    }

    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        return new PendingResult<DriveContentsResult>(DriveResult.of(new DriveContents(null)));
    }

    public OpenFileActivityBuilder newOpenFileActivityBuilder() {
        return new OpenFileActivityBuilder();
    }
}
