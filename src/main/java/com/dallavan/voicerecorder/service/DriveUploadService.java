/*
 * Uploads a batch of files to one app folder on Drive from a foreground service. onStartCommand
 * stores the paths from the intent and shows the ongoing notification. When the client connects,
 * onConnected looks up the stored folder resource id. rootFolderCallback then either uploads
 * directly or first creates the folder, and folderCreatedCallback saves the new folder's ids
 * before uploading. DriveUploadTask runs on the thread pool, and showUploadResult reports the
 * outcome and stops the service.
 */
package com.dallavan.voicerecorder.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.dallavan.voicerecorder.MainActivity;
import com.dallavan.voicerecorder.R;
import com.dallavan.voicerecorder.activity.FunctionActivity;
import com.dallavan.voicerecorder.core.AppLog;
import com.dallavan.voicerecorder.core.AppUtils;
import com.dallavan.voicerecorder.core.DriveUploadTask;
import com.dallavan.voicerecorder.fragment.RecordListFragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.MetadataChangeSet;

public class DriveUploadService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = DriveUploadService.class.getSimpleName();

    private SharedPreferences prefs;
    private GoogleApiClient driveClient;
    /**
     * Replaced on each start command, so a later start overwrites the batch of an earlier one.
     */
    private String[] filePaths = null;

    @Override
    public void onCreate() {
        super.onCreate();

        prefs = AppUtils.getPreferences(this);
        if (driveClient == null) {
            driveClient	= new GoogleApiClient.Builder(this)
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_FILE)
                    .addScope(Drive.SCOPE_APPFOLDER)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }

        driveClient.connect();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing extra leaves filePaths null, and the null checks in both callbacks then skip
        // the upload.
        filePaths = intent.getStringArrayExtra("com.dallavan.keys.LIST_FILE_PATH");

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.msg_uploading))
                .setContentIntent(pendingIntent)
                .build();

        // 112 is the ongoing notification; the result is posted separately under 222.
        startForeground(112, notification);

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // When no resource id is stored, no lookup, folder creation or upload follows the
        // connection.
        String folderResId = prefs.getString("com.dallavan.keys.DRIVE_FOLDER_RES_ID", null);
        if (folderResId != null) {
            Drive.DriveApi.fetchDriveId(getDriveClient(), folderResId)
                    .setResultCallback(rootFolderCallback);
        }
    }

    private void uploadFiles() {
        // The encoded id is written together with the resource id in folderCreatedCallback, and it
        // is decoded here to address the target folder.
        String driveId	= prefs.getString("com.dallavan.keys.DRIVE_FOLDER_ENCODE_ID", null);
        if (driveId != null) {
            DriveId folderDriveId = DriveId.decodeFromString(driveId);
            Toast.makeText(getApplicationContext(), R.string.msg_start_upload_file, Toast.LENGTH_SHORT).show();

            new DriveUploadTask(this, folderDriveId.asDriveFolder(), filePaths)
                    .setListener(new DriveUploadTask.UploadListener() {
                        @Override
                        public void onUploadComplete(boolean success) {
                            showUploadResult(success);
                        }
                    })
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Whatever the result, the toast is shown and the service leaves the foreground and stops. A
     * notification is posted only when the record list is not loaded, and the two branches differ
     * only in the message.
     */
    private void showUploadResult(boolean success) {
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationIntent.putExtra(FunctionActivity.FRAGMENT_FUNCTION_KEY, FunctionActivity.FUNCTION_RECORD_LIST);

        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        int msgId;
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (success) {
            msgId = R.string.upload_drive_success;
            if (!RecordListFragment.isRecordsLoaded) {
                builder.setContentText(getString(msgId));
                manager.notify(222, builder.build());
            }
        } else {
            msgId = R.string.upload_drive_failed;
            if (!RecordListFragment.isRecordsLoaded) {
                builder.setContentText(getString(msgId));
                manager.notify(222, builder.build());
            }
        }

        Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();

        stopForeground(true);
        stopSelf();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConnectionSuspended(int i) {
        AppLog.error(TAG, "GoogleApiClient connection suspended");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        AppLog.error(TAG, "GoogleApiClient connection onConnectionFailed");
    }

    private final ResultCallback<DriveApi.DriveIdResult> rootFolderCallback = new ResultCallback<DriveApi.DriveIdResult>() {
        @Override
        public void onResult(DriveApi.DriveIdResult result) {
            // A failed lookup creates a folder named after the app in the Drive root. A found
            // folder is uploaded to directly, using the encoded id already stored.
            if (!result.getStatus().isSuccess()) {
                MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                        .setTitle(getString(R.string.app_name))
                        .build();

                Drive.DriveApi.getRootFolder(getDriveClient())
                        .createFolder(getDriveClient(), changeSet)
                        .setResultCallback(folderCreatedCallback);
            } else {
                if (filePaths != null) {
                    uploadFiles();
                }
            }
        }
    };

    final ResultCallback<DriveFolder.DriveFolderResult> folderCreatedCallback =
            new ResultCallback<DriveFolder.DriveFolderResult>() {
                @Override
                public void onResult(DriveFolder.DriveFolderResult result) {
                    if (result.getStatus().isSuccess()) {
                        DriveId driveId = result.getDriveFolder().getDriveId();
                        // Both forms are kept because the resource id serves the lookup in
                        // onConnected on later runs, and the encoded string serves uploadFiles.
                        prefs.edit().putString("com.dallavan.keys.DRIVE_FOLDER_ENCODE_ID", driveId.encodeToString()).apply();
                        prefs.edit().putString("com.dallavan.keys.DRIVE_FOLDER_RES_ID", driveId.getResourceId()).apply();

                        if (filePaths != null) {
                            uploadFiles();
                        }
                    }

                }
            };

    public GoogleApiClient getDriveClient() {
        return driveClient;
    }
}
