/*
 * Stand-in for Google Drive (a server, not rebuilt here): a folder, in which folders and files are
 * created for real. See Drive for where the files are kept.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DriveFolder extends DriveResource {

    public interface DriveFolderResult extends Result {
        DriveFolder getDriveFolder();
    }

    public interface DriveFileResult extends Result {
        DriveFile getDriveFile();
    }

    DriveFolder(DriveId driveId) {
        super(driveId);
    }

    public PendingResult<DriveFolderResult> createFolder(GoogleApiClient client, MetadataChangeSet changeSet) {
        DriveId folderId = driveId.child(changeSet.title);
        File folder = folderId.file();
        // An existing folder with the same title is reused here, where Drive would create a second
        // folder.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return new PendingResult<DriveFolderResult>(DriveResult.failed());
        }
        return new PendingResult<DriveFolderResult>(DriveResult.of(new DriveFolder(folderId)));
    }

    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet,
                                                     DriveContents contents) {
        DriveId fileId = driveId.child(changeSet.title);
        // A file with the same title is overwritten here, where Drive keeps both files.
        try (OutputStream out = new FileOutputStream(fileId.file())) {
            contents.written.writeTo(out);
            if (changeSet.mimeType != null) {
                fileId.setMimeType(changeSet.mimeType);
            }
            return new PendingResult<DriveFileResult>(DriveResult.of(new DriveFile(fileId)));
        } catch (IOException e) {
            return new PendingResult<DriveFileResult>(DriveResult.failed());
        }
    }
}
