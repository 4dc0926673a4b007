/*
 * Runs on a background thread. It connects a Drive client, and for each path asks for new Drive
 * contents, copies the local file into them, and creates a file in the folder with the file's name
 * and the audio/mp4 type. The loop stops at the first failed request or IOException, so files
 * created earlier stay and later paths are not tried. connectDrive and copy are shared with
 * DriveDownloadTask.
 */
package com.dallavan.voicerecorder.core;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.MetadataChangeSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Creates in a Drive folder one audio file for each path, titled with the file's name. Succeeds
 * when every file was created.
 */
public class DriveUploadTask extends AsyncTask<Void, Void, Boolean> {

    public interface UploadListener {
        void onUploadComplete(boolean success);
    }

    private final Context context;
    private final DriveFolder folder;
    private final String[] paths;
    private UploadListener listener;

    public DriveUploadTask(Context context, DriveFolder folder, String[] paths) {
        this.context = context;
        this.folder = folder;
        this.paths = paths;
    }

    /**
     * Returns this, so a caller can chain setListener with execute.
     */
    public DriveUploadTask setListener(UploadListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        GoogleApiClient client = connectDrive(context);
        if (client == null) {
            return false;
        }
        try {
            // An empty paths array uploads nothing and still reports success.
            for (String path : paths) {
                DriveApi.DriveContentsResult contents = Drive.DriveApi.newDriveContents(client).await();
                if (!contents.getStatus().isSuccess()) {
                    return false;
                }
                File file = new File(path);
                // copy closes both streams, which ends the writing into the Drive contents before
                // createFile commits them.
                copy(new FileInputStream(file), contents.getDriveContents().getOutputStream());
                MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                        .setTitle(file.getName())
                        .setMimeType("audio/mp4")
                        .build();
                if (!folder.createFile(client, changeSet, contents.getDriveContents()).await()
                        .getStatus().isSuccess()) {
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            AppLog.error("DriveUploadTask", e.toString());
            return false;
        } finally {
            client.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) {
            listener.onUploadComplete(success);
        }
    }

    /**
     * A client of its own with the services' API and scopes, connected on this background thread,
     * or null when it can't connect.
     */
    static GoogleApiClient connectDrive(Context context) {
        // Each task builds and connects its own client with the file and app folder scopes, and
        // the caller disconnects it when done.
        GoogleApiClient client = new GoogleApiClient.Builder(context)
                .addApi(Drive.API)
                .addScope(Drive.SCOPE_FILE)
                .addScope(Drive.SCOPE_APPFOLDER)
                .build();
        // blockingConnect waits for the connection, so this must not run on the main thread.
        return client.blockingConnect().isSuccess() ? client : null;
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        // Stops when read returns -1 at the end of the stream.
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        // Both streams are closed only after a complete copy, so callers pass streams they no
        // longer need.
        in.close();
        out.close();
    }
}
