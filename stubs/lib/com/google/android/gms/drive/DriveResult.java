/*
 * Stand-in for Google Drive (a server, not rebuilt here): the outcome of every Drive call.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Status;

/**
 * One object serves every Drive result: of() holds a value with SUCCESS, failed() holds null with
 * FAILURE, and each getter casts that value.
 */
class DriveResult implements DriveApi.DriveIdResult, DriveApi.DriveContentsResult,
        DriveFolder.DriveFolderResult, DriveFolder.DriveFileResult, DriveResource.MetadataResult {
    private final Status status;
    private final Object value;

    private DriveResult(Status status, Object value) {
        this.status = status;
        this.value = value;
    }

    static DriveResult of(Object value) {
        return new DriveResult(Status.SUCCESS, value);
    }

    static DriveResult failed() {
        return new DriveResult(Status.FAILURE, null);
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public DriveId getDriveId() {
        return (DriveId) value;
    }

    @Override
    public DriveContents getDriveContents() {
        return (DriveContents) value;
    }

    @Override
    public DriveFolder getDriveFolder() {
        return (DriveFolder) value;
    }

    @Override
    public DriveFile getDriveFile() {
        return (DriveFile) value;
    }

    @Override
    public Metadata getMetadata() {
        return (Metadata) value;
    }
}
