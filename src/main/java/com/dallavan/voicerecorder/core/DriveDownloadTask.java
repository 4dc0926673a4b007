/*
 * Runs on a background thread. It connects its own Drive client and reads the file's metadata.
 * Only for an audio MIME type does it open the contents, copy them into the store folder under the
 * file's title, and register the copy with AppUtils.addToMediaStore. Any failed step ends with a
 * null result, and onPostExecute then tells the listener either that the file was unsupported or
 * whether the download worked.
 */
package com.dallavan.voicerecorder.core;

import android.content.Context;
import android.os.AsyncTask;

import com.dallavan.voicerecorder.model.Recording;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Copies a Drive audio file into the store folder under its title and adds it to the media store.
 * A file that is not audio is left alone and reported as unsupported.
 */
public class DriveDownloadTask extends AsyncTask<DriveId, Void, Recording> {

    public interface DownloadListener {
        void onDownloadComplete(boolean success, Recording recording);

        void onUnsupportedFile();
    }

    private final Context context;
    private DownloadListener listener;
    /**
     * Set on the background thread and read in onPostExecute, where AsyncTask makes the write
     * visible. It separates a non-audio file from a failure, since both return null.
     */
    private boolean unsupported = false;

    public DriveDownloadTask(Context context) {
        this.context = context;
    }

    public DriveDownloadTask setListener(DownloadListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    protected Recording doInBackground(DriveId... driveIds) {
        // A null client means the connection failed, which is reported as an unsuccessful
        // download.
        GoogleApiClient client = DriveUploadTask.connectDrive(context);
        if (client == null) {
            return null;
        }
        try {
            // Only the first id is used; any other ids passed to execute are ignored.
            DriveFile file = driveIds[0].asDriveFile();
            DriveResource.MetadataResult metadata = file.getMetadata(client).await();
            if (!metadata.getStatus().isSuccess()) {
                return null;
            }
            if (!metadata.getMetadata().getMimeType().startsWith("audio/")) {
                unsupported = true;
                return null;
            }
            DriveApi.DriveContentsResult contents = file.open(client, DriveFile.MODE_READ_ONLY, null).await();
            if (!contents.getStatus().isSuccess()) {
                return null;
            }
            // The title is used as the file name unchanged, and FileOutputStream replaces any file
            // of that name in the store folder.
            String path = AppUtils.getStorePath(context) + "/" + metadata.getMetadata().getTitle();
            DriveUploadTask.copy(contents.getDriveContents().getInputStream(), new FileOutputStream(new File(path)));
            return AppUtils.addToMediaStore(context, path);
        } catch (IOException e) {
            AppLog.error("DriveDownloadTask", e.toString());
            return null;
        } finally {
            // Runs on every return after a connection, including the unsupported and failed ones.
            client.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Recording recording) {
        if (listener == null) {
            return;
        }
        // unsupported takes precedence over the result; otherwise success simply means the
        // recording is not null.
        if (unsupported) {
            listener.onUnsupportedFile();
        } else {
            listener.onDownloadComplete(recording != null, recording);
        }
    }
}
