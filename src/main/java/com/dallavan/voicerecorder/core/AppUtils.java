/*
 * Static helpers shared by the recorder: preference access, time and percentage math, the storage
 * folder, network and package checks, media store bookkeeping, appending one MP4 recording to
 * another, and several dialogs. Recordings are tied to the media store by an artist tag.
 * addToMediaStore writes "DallavanVN", and loadRecordings queries only rows with that value, so
 * the two must stay in step. mergeRecordings joins two files through mergeMp4Tracks and then calls
 * scanMediaFile.
 */
package com.dallavan.voicerecorder.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.dallavan.voicerecorder.R;
import com.dallavan.voicerecorder.model.Recording;
import com.coremedia.iso.boxes.Container;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.FileDataSourceImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.Channels;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

public class AppUtils {
    /**
     * All preference reads in this class go through this method, so they share the default shared
     * preferences file with the other callers of getPreferences.
     */
    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Minutes and seconds are padded to two digits, and hours are added only when there is at
     * least one; hours are neither padded nor wrapped at 24. For example, 65000 gives "01:05", and
     * 3725000 gives hour 1, minute 2, second 5, so "1:02:05". Leftover milliseconds are dropped.
     */
    public static String formatDuration(long mills) {
        long second = (mills / 1000) % 60;
        long minute = (mills / (1000 * 60)) % 60;
        long hour = (mills / (1000 * 60 * 60));
        String secondStr = (second < 10) ? "0" + second : "" + second;
        String minuteStr = (minute < 10) ? "0" + minute : "" + minute;
        String hourStr = "" + hour;
        if (hour > 0) {
            return hourStr + ":" + minuteStr + ":" + secondStr;
        } else {
            return minuteStr + ":" + secondStr;
        }
    }

    /**
     * Returns current/total as a percentage after truncating both to whole seconds. For example,
     * current 30500 and total 60000 give 30/60 = 50. The numerator is a double, so a total under
     * 1000 divides by zero in floating point, and the cast yields Integer.MAX_VALUE rather than
     * throwing.
     */
    public static int calcPercentage(long current, long total) {
        return (int) ((((double) (int) (current / 1000)) / (int) (total / 1000)) * 100);
    }

    /**
     * Maps a percentage back to a position in milliseconds on a whole-second grid. For example,
     * percent 50 and max 61500 give 61 seconds, 61 * 0.5 = 30.5, truncated to 30, so 30000.
     * Percent values outside 0..100 are not clamped.
     */
    public static int calcTimeFromPercent(int percent, int max) {
        int maxInSecond = max / 1000;
        return ((int) (maxInSecond * (percent / 100.0))) * 1000;
    }

    /**
     * An unset or empty preference falls back to a VoiceRecorder folder on external storage. The
     * folder and any missing parents are created when absent.
     */
    public static String getStorePath(Context context) {
        String path = AppUtils.getPreferences(context).getString("com.dallavan.keys.PREF_STORE_PATH", "");
        if ("".equals(path)) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VoiceRecorder";
        }
        File dir = new File(path);
        if(!dir.exists()) {
            dir.mkdirs();
        }
        return path;
    }

    /**
     * With no active network, getActiveNetworkInfo returns null and this returns false.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    /**
     * Any name that is not installed throws NameNotFoundException, which becomes false.
     */
    public static boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The market scheme is tried first. When no activity handles it, the same page opens through
     * the web URL instead.
     */
    public static void openInMarket(Context context, String packageName) {
        Uri uri = Uri.parse("market://details?id=" + packageName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Only external audio rows tagged with the app's artist value are listed, so other apps' audio
     * is left out. A null cursor gives an empty list.
     */
    public static List<Recording> loadRecordings(Context context) {
        List<Recording> recordList = new ArrayList<>();
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Audio.Media.ARTIST + " = ?",
                new String[] {"DallavanVN"},
                null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE));
                String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                long date = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED));

                recordList.add(new Recording(name, duration, size, filePath, date));
            }
            cursor.close();
        }

        SharedPreferences prefs = AppUtils.getPreferences(context);
        // The stored sort field (default 2) and order (default 1) are set statically on Recording
        // right before Collections.sort, which sorts by Recording's natural order.
        Recording.setSortField(prefs.getInt("com.dallavan.keys.PREF_SORT", 2));
        Recording.setSortOrder(prefs.getInt("com.dallavan.keys.PREF_SORT_ORDER", 1));
        Collections.sort(recordList);
        return recordList;
    }

    /**
     * Appends the file at appending to the end of original in place. It returns true only when
     * both files exist and are non-empty, the merge is written and the rename succeeds. An
     * IOException while reading or writing gives false, with original unchanged. The original path
     * must contain a dot, because its extension is reused for the temporary name: "a.m4a" gives
     * "a.m4a.m4a".
     */
    public static boolean mergeRecordings(Context context, String original, String appending) {
        try {
            // The merged result is written to a temporary file that then replaces the original
            String tmpPath = original + original.substring(original.lastIndexOf("."));
            File originalFile = new File(original);
            File appendingFile = new File(appending);

            if (originalFile.exists() && originalFile.length() > 0
                    && appendingFile.exists() && appendingFile.length() > 0) {
                mergeMp4Tracks(original, appending, tmpPath);

                // The merged file replaces the original in one rename, so a failed step never
                // leaves the recording without its name. The appended file goes only after that.
                if (new File(tmpPath).renameTo(originalFile)) {
                    AppLog.error("Rename success");
                    appendingFile.delete();
                    // The appended file and the temporary path are both gone at this point, and
                    // both are handed to the media scanner so the store can update its entries for
                    // them.
                    scanMediaFile(context, appending);

                    scanMediaFile(context, tmpPath);
                    return true;
                }
            }
        } catch (IOException e) {
            AppLog.error("Appending file failed", e.toString());
        }

        return false;
    }

    // Writes the tracks of first followed by those of second to destinationPath
    private static void mergeMp4Tracks(String first, String second, String destinationPath) throws IOException {
        // Each output track is first's track followed by second's, paired by index. A track that
        // only one file has is left out.
        Movie secondMovie = MovieCreator.build(new FileDataSourceImpl(second));
        Movie firstMovie = MovieCreator.build(new FileDataSourceImpl(first));
        Movie mergedMovie = new Movie();

        List<Track> secondTracks = secondMovie.getTracks();
        List<Track> firstTracks = firstMovie.getTracks();

        for (int i = 0; i < secondTracks.size() && i < firstTracks.size(); i++) {
            Track secondTrack = secondTracks.get(i);
            Track firstTrack = firstTracks.get(i);

            AppLog.error(firstTrack.toString() + " - " + secondTrack.toString());
            mergedMovie.addTrack(new AppendTrack(firstTrack, secondTrack));
        }

        // The merged movie is built in memory before the output file is opened, so a failure while
        // reading the inputs creates no destination file.
        Container out = new DefaultMp4Builder().build(mergedMovie);
        FileOutputStream fos = new FileOutputStream(new File(destinationPath));
        try {
            out.writeContainer(Channels.newChannel(fos));
        } finally {
            fos.close();
        }
    }

    /**
     * Returns null when the file is missing or its duration reads as 0; getAudioDuration also
     * returns 0 on any failure. If a row with the same DATA path already exists, it is updated
     * rather than inserted, so saving a file again does not duplicate it. Only a fresh insert
     * sends the scan broadcast. The file name must contain a dot, because stripExtension cuts at
     * the last one.
     */
    public static Recording addToMediaStore(Context context, String path) {
        Recording newRecord = null;
        File file = new File(path);
        if (file.exists()) {
            long duration = getAudioDuration(path);
            if (duration > 0) {
                String title = stripExtension(file.getName());
                // In seconds, as the media store keeps its dates and loadRecordings reads them.
                long currentTime = System.currentTimeMillis() / 1000;
                ContentValues values = new ContentValues();
                values.put(MediaStore.Audio.Media.DURATION, duration);
                values.put(MediaStore.Audio.Media.TITLE, title);
                values.put(MediaStore.Audio.Media.DATE_ADDED, currentTime);
                values.put(MediaStore.Audio.Media.SIZE, file.length());
                values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/*");
                values.put(MediaStore.Audio.Media.DATA, path);
                values.put(MediaStore.Audio.Media.ARTIST, "DallavanVN");

                ContentResolver resolver = context.getContentResolver();
                Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                        MediaStore.Audio.Media.DATA + " = ?",
                        new String[] {path},
                        null);

                if (cursor != null && cursor.getCount() > 0) {
                    AppLog.error("Update media");
                    resolver.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                            MediaStore.Audio.Media.DATA + " = ?",
                            new String[] {path});
                    cursor.close();
                } else {
                    if (cursor != null) {
                        cursor.close();
                    }
                    AppLog.error("Add media");
                    Uri insertUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    AppLog.error("" + insertUri);

                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, insertUri));
                }

                // The returned Recording carries the same title, duration and seconds-based date
                // that were written to the store.
                newRecord = new Recording(title, duration, file.length(), path, currentTime);
            }
        }

        return newRecord;
    }

    /**
     * The completion callback only logs. Before Jelly Bean, a media-mounted broadcast for the
     * whole external storage root is sent instead of a single-file scan.
     */
    public static void scanMediaFile(Context context, String path) {
        AppLog.error("Remove media");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            MediaScannerConnection.scanFile(context, new String[] {path}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            AppLog.error("ExternalStorage", "Scanned " + path);
                            AppLog.error("ExternalStorage", "uri=" + uri);
                        }
                    });
        } else {
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                    Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        }
    }

    /**
     * Any failure, including an unreadable file or missing duration metadata (parseLong on null
     * throws), is logged and gives 0, which addToMediaStore treats as not a recording. The
     * retriever is released in the finally block on every path.
     */
    private static long getAudioDuration(String path) {
        long duration = 0;
        MediaMetadataRetriever mp = new MediaMetadataRetriever();
        try {
            mp.setDataSource(path);
            duration = Long.parseLong(mp.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            AppLog.error(e.toString());
        } finally {
            try {
                mp.release();
            } catch (IOException e) {
                AppLog.error(e.toString());
            }
        }

        return duration;
    }

    /**
     * Cuts the name at its last dot, so "memo.2.m4a" gives "memo.2". For a name with no dot,
     * lastIndexOf returns -1 and substring throws.
     */
    private static String stripExtension(String fileName) {
        return fileName.substring(0, fileName.lastIndexOf("."));
    }

    /**
     * The prompt qualifies from the first launch with no waiting days and returns 99 days after
     * "later" is chosen. Button presses go to buttonListener, and monitor() counts this launch
     * toward these conditions.
     */
    public static void setupRateDialog(Activity activity, OnClickButtonListener buttonListener) {
        AppRate.with(activity)
                .setInstallDays(0)
                .setLaunchTimes(1)
                .setRemindInterval(99)
                .setShowLaterButton(true)
                .setDebug(false)
                .setOnClickButtonListener(buttonListener)
                .monitor();
    }

    public static boolean isGooglePlayAvailable(Activity activity) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(activity);

        return resultCode == ConnectionResult.SUCCESS;
    }

    /**
     * The dialog appears only for statuses the user can resolve; on success or an unresolvable
     * error, nothing is shown.
     */
    public static void checkGooglePlayServices(Activity activity) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(activity);
        if (googleApiAvailability.isUserResolvableError(resultCode)) {
            showGooglePlayErrorDialog(activity, resultCode);
        }
    }

    private static void showGooglePlayErrorDialog(Activity activity, int resultCode) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        // 197 is the request code under which the resolution result comes back to the activity.
        Dialog dialog = googleApiAvailability.getErrorDialog(activity, resultCode, 197);
        dialog.show();
    }

    /**
     * The single OK button only dismisses the dialog; title is a string resource shown in the
     * custom title bar.
     */
    public static void showMessageDialog(Activity activity, int title, String message) {
        View titleView = activity.getLayoutInflater().inflate(R.layout.dialog_title_bar, null);
        ((TextView) titleView.findViewById(R.id.text_title)).setText(title);

        new AlertDialog.Builder(activity)
                .setCustomTitle(titleView)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
