/*
 * Downloads Drive files one at a time in a foreground service. Callers add strings to the static
 * downloadQueue and start the service. Once the client connects, onConnected takes the head entry,
 * fetchDriveId resolves it, and downloadCallback starts a DriveDownloadTask on the thread pool.
 * Each completion handler then takes the next entry or, when the queue is empty, clears
 * isDownloading and stops the service. Entries added while a download runs are picked up because
 * every step rereads the queue.
 */
package com.dallavan.voicerecorder.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.dallavan.voicerecorder.MainActivity;
import com.dallavan.voicerecorder.R;
import com.dallavan.voicerecorder.activity.FunctionActivity;
import com.dallavan.voicerecorder.core.AppLog;
import com.dallavan.voicerecorder.core.DriveDownloadTask;
import com.dallavan.voicerecorder.fragment.RecordListFragment;
import com.dallavan.voicerecorder.model.Recording;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveId;

import java.util.ArrayList;
import java.util.List;

public class DriveDownloadService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = DriveDownloadService.class.getSimpleName();

    /**
     * Static, so callers can check it without binding. It is set in onStartCommand and cleared
     * when a completion finds the queue empty.
     */
    public static boolean isDownloading = false;
    /**
     * Entries are taken from index 0, and each one is passed to fetchDriveId, so it must be a
     * Drive resource id string.
     */
    public static List<String> downloadQueue = new ArrayList<>();
    private GoogleApiClient driveClient;

    @Override
    public void onCreate() {
        super.onCreate();

        // connect() is asynchronous; success arrives in onConnected, which starts the first
        // download.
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
        isDownloading = true;

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The indeterminate bar shows activity without a known size. The result notification
        // reuses id 222 after stopForeground(true) has removed this ongoing one.
        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.msg_progress_download))
                .setContentIntent(pendingIntent)
                .setProgress(0, 0, true)
                .build();

        startForeground(222, notification);

        // If the process is killed, the service is not recreated, and the static queue does not
        // outlive the process.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Only the head entry is started here; later entries follow from the completion handlers.
        if (downloadQueue.size() > 0) {
            String filePath = downloadQueue.remove(0);
            downloadFile(filePath);
        }
    }

    private void downloadFile(String filePath) {
        if (filePath != null) {
            Drive.DriveApi.fetchDriveId(getDriveClient(), filePath)
                    .setResultCallback(downloadCallback);
        }
    }

    private void startDownloadTask(DriveId driveId) {
        new DriveDownloadTask(getApplicationContext())
                .setListener(new DriveDownloadTask.DownloadListener() {
                    @Override
                    public void onDownloadComplete(boolean success, Recording recording) {
                        onDownloadFinished(success, recording);
                    }

                    @Override
                    public void onUnsupportedFile() {
                        // The ongoing notification is removed only when nothing is left to
                        // download; with more queued, it stays while the next file starts.
                        if (downloadQueue.size() <= 0) {
                            stopForeground(true);
                        }

                        // A loaded list is told with MSG_NOT_AUDIO; otherwise the user gets a toast.
                        if (RecordListFragment.isRecordsLoaded && RecordListFragment.messageHandler != null) {
                            Message msg = new Message();
                            msg.what = RecordListFragment.MSG_NOT_AUDIO;
                            RecordListFragment.messageHandler.sendMessage(msg);
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.msg_error_not_audio_file, Toast.LENGTH_LONG).show();
                        }

                        if (downloadQueue.size() > 0) {
                            String filePath = downloadQueue.remove(0);
                            downloadFile(filePath);
                        } else {
                            isDownloading = false;
                            stopSelf();
                        }
                    }
                })
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, driveId);
    }

    /**
     * Reports one finished download, then moves the chain on. The toast uses this file's result
     * and is shown only after the last queued file, so earlier results in a batch surface only
     * through the list or notifications. A failed download posts a notification only when the list
     * is not loaded; with the list loaded, the fragment gets no message for it.
     */
    private void onDownloadFinished(boolean success, Recording item) {
        int msgId;

        if (downloadQueue.size() <= 0) {
            stopForeground(true);
        }

        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Opens the app on the record list.
        notificationIntent.putExtra(FunctionActivity.FRAGMENT_FUNCTION_KEY, FunctionActivity.FUNCTION_RECORD_LIST);

        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (success) {
            msgId = R.string.msg_download_file_success;
            // A loaded list gets the new Recording in MSG_ADD_RECORD and no notification. Otherwise
            // a notification reports the result.
            if (RecordListFragment.isRecordsLoaded && RecordListFragment.messageHandler != null) {
                Message msg = new Message();
                msg.what = RecordListFragment.MSG_ADD_RECORD;
                msg.obj = item;
                RecordListFragment.messageHandler.sendMessage(msg);
            } else {
                builder.setContentText(getString(R.string.msg_download_complete));
                manager.notify(222, builder.build());
            }
        } else {
            msgId = R.string.msg_download_file_failed;
            if (!RecordListFragment.isRecordsLoaded) {
                builder.setContentText(getString(R.string.msg_download_file_failed));
                manager.notify(222, builder.build());
            }
        }

        if (downloadQueue.size() > 0) {
            String filePath = downloadQueue.remove(0);
            downloadFile(filePath);
        } else {
            Toast.makeText(getApplicationContext(), msgId, Toast.LENGTH_LONG).show();

            isDownloading = false;
            stopSelf();
        }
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

    private final ResultCallback<DriveApi.DriveIdResult> downloadCallback = new ResultCallback<DriveApi.DriveIdResult>() {
        @Override
        public void onResult(DriveApi.DriveIdResult result) {
            // A task starts only on a successful lookup; on a failed one, this callback does
            // nothing further.
            if (result.getStatus().isSuccess()) {
                AppLog.error("result callback success");
                startDownloadTask(result.getDriveId());
            }
        }
    };

    public GoogleApiClient getDriveClient() {
        return driveClient;
    }
}
