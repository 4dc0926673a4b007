/*
 * Stand-in for Google Drive (a server, not rebuilt here): a file, whose contents are read from the
 * Drive folder. See Drive for where the files are kept.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class DriveFile extends DriveResource {
    public static final int MODE_READ_ONLY = 1;

    DriveFile(DriveId driveId) {
        super(driveId);
    }

    /**
     * Mode and listener are ignored here and the contents always open for reading, unlike Drive,
     * which honours the mode.
     */
    public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode, Object listener) {
        try {
            return new PendingResult<DriveApi.DriveContentsResult>(
                    DriveResult.of(new DriveContents(new FileInputStream(driveId.file()))));
        } catch (FileNotFoundException e) {
            return new PendingResult<DriveApi.DriveContentsResult>(DriveResult.failed());
        }
    }
}
