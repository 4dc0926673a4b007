/*
 * Stand-in for Google Drive (a server, not rebuilt here): a file or folder and its metadata. See
 * Drive for where the files are kept.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

import java.io.IOException;

public class DriveResource {

    public interface MetadataResult extends Result {
        Metadata getMetadata();
    }

    final DriveId driveId;

    DriveResource(DriveId driveId) {
        this.driveId = driveId;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public PendingResult<MetadataResult> getMetadata(GoogleApiClient client) {
        if (!driveId.file().exists()) {
            return new PendingResult<MetadataResult>(DriveResult.failed());
        }
        try {
            return new PendingResult<MetadataResult>(
                    DriveResult.of(new Metadata(driveId.title(), driveId.mimeType())));
        } catch (IOException e) {
            return new PendingResult<MetadataResult>(DriveResult.failed());
        }
    }
}
