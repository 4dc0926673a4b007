/*
 * Records microphone audio as a chain of segment files that are joined into one recording, running
 * as a foreground service whose notification offers pause, resume and stop. On API 18 and above
 * each segment is captured by an AudioRecord and fed to an AacEncoder on its own thread; below 18
 * a MediaRecorder writes each segment. Finished segment paths go into a blocking queue drained by
 * a merge thread, which appends each one to the first segment's file. Stopping ends with the
 * ACTION_STOP string as a sentinel in the queue, after which the merge thread registers the file
 * with the media store, tells the UI and stops the service. Public static flags, the
 * elapsed-second count and the static handler are shared with RecordFragment and with the timer,
 * encoding and merge threads.
 */
package com.dallavan.voicerecorder.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.dallavan.voicerecorder.MainActivity;
import com.dallavan.voicerecorder.R;
import com.dallavan.voicerecorder.core.AacEncoder;
import com.dallavan.voicerecorder.core.AppLog;
import com.dallavan.voicerecorder.core.AppUtils;
import com.dallavan.voicerecorder.fragment.RecordFragment;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class RecordService extends Service {
    /**
     * Public statics, so they outlive any one service instance within the process; recording stays
     * true across a pause while paused marks the gap, and the encoding thread reads recording
     * after its segment ends to decide whether the recording is over.
     */
    public static boolean recording = false;
    public static boolean paused = false;
    /**
     * Counts timer ticks only while not paused, so it is the recorded time in seconds; only
     * stopRecording resets it to 0.
     */
    public static int elapsedSeconds = 0;
    /**
     * Set by every pause and cleared by the merge thread once the sentinel is handled, or in
     * onDestroy; a stop request checks it to switch the notification to its saving text.
     */
    public static boolean hasPendingSegments = false;

    /**
     * Codes understood by the static handler below; the same values are also sent to
     * RecordFragment's handler.
     */
    public static final int MSG_PAUSE = 11;
    public static final int MSG_RESUME = 12;
    public static final int MSG_STOP = 13;
    /**
     * Intent actions for the notification buttons; ACTION_STOP also serves as the end-of-recording
     * sentinel in fileQueue, which no path from buildOutputPath can equal because those paths
     * contain '/'.
     */
    public static final String ACTION_PAUSE = "pause_record";
    public static final String ACTION_RESUME = "resume_record";
    public static final String ACTION_STOP = "stop_record";

    /**
     * Holds finished segment paths, plus the final sentinel, in the order they were produced; put
     * blocks once the 100 slots are full.
     */
    private BlockingQueue<String> fileQueue;
    private Thread mergeThread;
    /**
     * Static so the timer thread can reach it; it is created in onCreate.
     */
    public static Handler handler;
    private String outputPath;
    private String fileExtension;
    /**
     * Empty until the first segment arrives, then the path that every later segment is merged into
     * and that is finally published.
     */
    private String concatPath = "";
    private MediaRecorder mediaRecorder;
    private AudioRecord audioRecord;
    private Timer timer;
    /**
     * Elapsed second of the last accepted pause request, used to drop repeat pauses within one
     * second.
     */
    private int lastPauseTick = 0;
    /**
     * Maximum recording length in seconds; 0 means no limit.
     */
    private int limitSeconds = 0;
    /**
     * sampleRate is whatever rate createAudioRecord managed to open; bitRate is in bits per second
     * after loadPreferences scales it by 1024.
     */
    private int sampleRate, bitRate;

    /**
     * Sample rates to try, in order of preference, set per format by loadPreferences.
     */
    private static int[] sampleRates;

    public RecordService() {
        audioRecord = null;
        fileQueue = null;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent without an action is the plain start request; the notification buttons send
        // one of the three actions.
        if (intent.getAction() != null) {
            Message msg = new Message();
            int actionIndex;
            switch (intent.getAction()) {
                case ACTION_STOP:
                    actionIndex = 0;
                    break;
                case ACTION_PAUSE:
                    actionIndex = 1;
                    break;
                case ACTION_RESUME:
                    actionIndex = 2;
                    break;
                default:
                    actionIndex = -1;
                    break;
            }

            switch (actionIndex) {
                case 0:
                    //stop record
                    msg.what = MSG_STOP;
                    // With a resumed fragment the stop is passed to its handler and not run here;
                    // only with no visible fragment does the service stop the recording itself.
                    if (RecordFragment.resumed && RecordFragment.handler != null) {
                        RecordFragment.handler.sendMessage(msg);
                    } else {
                        stopRecording();
                    }
                    // If merging is still pending, the notification shows only the saving text and
                    // drops its buttons until the merge thread calls stopForeground.
                    if (hasPendingSegments) {
                        updateNotification(true);
                    }
                    break;
                case 1:
                    //pause
                    if (lastPauseTick == elapsedSeconds) {
                        return START_NOT_STICKY;
                    }
                    msg.what = MSG_PAUSE;
                    if (RecordFragment.resumed && RecordFragment.handler != null) {
                        RecordFragment.handler.sendMessage(msg);
                    }
                    // Unlike stop, pause runs here whether or not the fragment was told, and
                    // pauseRecording's own guard makes a repeat harmless.
                    pauseRecording();
                    lastPauseTick = elapsedSeconds;
                    break;
                case 2:
                    //resume
                    msg.what = MSG_RESUME;
                    if (RecordFragment.resumed && RecordFragment.handler != null) {
                        RecordFragment.handler.sendMessage(msg);
                    }
                    resumeRecording();
                    break;
            }
        } else {
            // startForeground inside updateNotification moves the service to the foreground right
            // after recording starts.
            startRecording();
            updateNotification(false);
        }
        return START_NOT_STICKY;
    }

    private void updateNotification(boolean saving) {
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent stopi = new Intent(this, RecordService.class);
        stopi.setAction(ACTION_STOP);
        // All three service PendingIntents use request code 0 but carry different actions, so
        // Android keeps them as separate PendingIntents.
        PendingIntent stopIntent = PendingIntent.getService(this, 0, stopi, 0);

        Intent pausei = new Intent(this, RecordService.class);
        pausei.setAction(ACTION_PAUSE);
        PendingIntent pauseIntent = PendingIntent.getService(this, 0, pausei, 0);

        Intent resumei = new Intent(this, RecordService.class);
        resumei.setAction(ACTION_RESUME);
        PendingIntent resumeIntent = PendingIntent.getService(this, 0, resumei, 0);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentIntent(pendingIntent);
        // While saving, no buttons are shown; otherwise the button offered is resume if paused or
        // pause if running, followed by stop.
        if (saving) {
            notification.setContentText(getString(R.string.dialog_saving_file));
        } else {
            if (paused) {
                notification.setContentText(getString(R.string.pause_recording));
                notification.addAction(R.drawable.ic_play_circle_outline_black_24px, getString(R.string.resume_record), resumeIntent);
            } else {
                notification.setContentText(getString(R.string.now_recording));
                notification.addAction(R.drawable.ic_pause_circle_outline_black_24px, getString(R.string.pause_record), pauseIntent);
            }
            notification.addAction(R.drawable.ic_stop_circle_outline_black_24px, getString(R.string.stop_record), stopIntent);
        }
        boolean hideNotifyIcon = AppUtils.getPreferences(this).getBoolean("com.dallavan.keys.PREF_HIDE_NOTIFY_ICON", false);
        // The user setting to hide the status icon is honoured by using minimum priority.
        if (hideNotifyIcon) {
            notification.setPriority(NotificationCompat.PRIORITY_MIN);
        } else {
            notification.setPriority(NotificationCompat.PRIORITY_MAX);
        }
        Notification n = notification.build();
        // The ongoing flag stops the user from swiping the notification away, and reusing id 111
        // makes each call replace the same notification.
        n.flags |= Notification.FLAG_ONGOING_EVENT;
        startForeground(111, n);
    }

    // Utility for making outputPath string
    private String buildOutputPath() {
        // With a bitRate of 131072 the name is the local time stamp followed by "_128kbps." and
        // the extension, so each resume gets a new file unless two segments begin in the same
        // second.
        String timeStamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault()).format(new Date());
        String fileName = timeStamp + "_" + bitRate / 1024 + "kbps" + "." + fileExtension;
        return AppUtils.getStorePath(this) + "/" + fileName;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.error("service create");
        loadPreferences();

        // Handles pause, resume and stop requests sent by the UI or the timer
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_STOP:
                        stopRecording();
                        break;
                    case MSG_PAUSE:
                        pauseRecording();
                        break;
                    case MSG_RESUME:
                        resumeRecording();
                        break;
                }
            }
        };

        // Queue of recorded segment paths
        fileQueue = new ArrayBlockingQueue<>(100);


        // Thread to merge file in Queue; it keeps its own reference to the queue, and onDestroy
        // interrupts it, which ends its wait.
        final BlockingQueue<String> queue = fileQueue;
        mergeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        // The 10-second timeout only makes the loop wake and wait again; the
                        // thread ends on the sentinel or when interrupted.
                        String path = queue.poll(10000, TimeUnit.MILLISECONDS);
                        if (path != null) {
                            // The sentinel comes after the last segment path, so by now concatPath
                            // holds the whole recording.
                            if (path.equals(ACTION_STOP)) {
                                AppUtils.addToMediaStore(getApplicationContext(), concatPath);
                                sendSaveMessage(false);
                                stopForeground(true);
                                hasPendingSegments = false;
                                stopSelf();

                                break;
                            } else {
                                // The first segment is not copied; its file becomes the target of
                                // later merges.
                                if ("".equals(concatPath)) {
                                    concatPath = path;
                                } else {
                                    AppUtils.mergeRecordings(getApplicationContext(), concatPath, path);
                                }
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    AppLog.error(e.toString());
                }
            }
        });
        mergeThread.start();
    }

    private void loadPreferences() {
        SharedPreferences pref = AppUtils.getPreferences(this);

        // A limit of 0, the default, means recording is never stopped by the timer.
        limitSeconds = pref.getInt("com.dallavan.keys.PREF_LIMITED_TIME", 0);

        int format = pref.getInt("com.dallavan.keys.PREF_FORMAT", 0);
        bitRate = pref.getInt("com.dallavan.keys.PREF_BITRATE_VALUE", 0);
        // Each format picks a default bit rate in kbps when none is stored, and format 0 tries low
        // sample rates first while the others start at 44100 Hz.
        switch (format) {
            case 0:
                if (bitRate == 0) {
                    bitRate = 5;
                }
                sampleRates = new int[]{8000, 11025, 22050, 44100};
                break;
            case 1:
                if (bitRate == 0) {
                    bitRate = 128;
                }
                sampleRates = new int[]{44100, 22050, 11025, 8000};
                break;
            case 2:
                if (bitRate == 0) {
                    bitRate = 128;
                }
                sampleRates = new int[]{44100, 22050, 11025, 8000};
                break;
            case 3:
                if (bitRate == 0) {
                    bitRate = 8;
                }
                sampleRates = new int[]{44100, 22050, 11025, 8000};
                break;
        }

        // Turns the kbps setting into bits per second, so 128 becomes 131072.
        bitRate *= 1024;
        // Get file extension
        fileExtension = getResources().getStringArray(R.array.list_file_type)[format].toLowerCase();
        // The first segment's path is fixed here, when the service is created; resumeRecording
        // makes the later ones.
        outputPath = buildOutputPath();
    }

    @Override
    public void onDestroy() {
        hasPendingSegments = false;
        // Interrupting ends the merge thread's poll with InterruptedException, so segments still
        // queued are not merged.
        mergeThread.interrupt();
        fileQueue = null;
        AppLog.error("service destroy");
        super.onDestroy();
    }


    /**
     * RECORD ACTIONS
     * ===============
     * Start
     * Stop
     * Pause
     * Resume
     */

    /**
     * Start file record
     */
    public void startRecording() {

        // A second start while recording does nothing.
        if (!recording) {
            recording = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                //Code below will work on API 18+ (Jelly Bean MR2+)
                startAudioRecord();
            } else {
                //Code below will work on API below 18
                // Initiating media recorder
                try {
                    startMediaRecorder();
                } catch (Exception e) {
                    AppLog.error(e.toString());
                    recording = false;
                    return;
                }

            }

            // A recorder that failed to start has set recording back and told the user why.
            if (recording) {
                Toast.makeText(getApplicationContext(), R.string.start_recording, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * For API under of 18
     */
    private void startMediaRecorder() throws Exception {
        // Source, container and encoder use platform defaults; only the bit rate and output file
        // are set.
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
        mediaRecorder.setAudioEncodingBitRate(bitRate);
        mediaRecorder.setOutputFile(outputPath);
        try {
            mediaRecorder.prepare();
        } catch (IOException e) {
            AppLog.error("prepare() failed");
            // The service stops itself below, so it no longer records.
            recording = false;
            Toast.makeText(this, R.string.prepare_source_fail, Toast.LENGTH_LONG).show();
            Message msg = new Message();
            // record failed
            msg.what = RecordFragment.MSG_PAUSED;
            if (RecordFragment.resumed && RecordFragment.handler != null) {
                RecordFragment.handler.sendMessage(msg);
            }
            // A failed prepare ends the service, and the fragment is told through MSG_PAUSED.
            stopSelf();
            return;
        }
        // The timer starts only after the recorder is running, so elapsed time excludes setup.
        mediaRecorder.start();
        startTimer();
    }

    /**
     * For API 18 and above
     */

    private void startAudioRecord() {

        // A new recorder is made for each segment, since the encoding thread releases the old one
        // when it ends.
        audioRecord = createAudioRecord();
        // When no configuration can be opened, the service stops itself instead of recording.
        if (audioRecord != null) {
            audioRecord.startRecording();
            // The thread keeps this segment's recorder and path, which a resume replaces.
            final AudioRecord segmentRecord = audioRecord;
            final String segmentPath = outputPath;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    encodeAudio(segmentRecord, segmentPath);
                }
            }, "AudioRecorder Thread").start();
            startTimer();
        } else {
            AppLog.error("AudioRecord null");
            // The service stops itself below, so it no longer records.
            recording = false;
            Toast.makeText(this, "Your device do not support audio record", Toast.LENGTH_LONG).show();
            Message msg = new Message();
            // record failed
            msg.what = RecordFragment.MSG_PAUSED;
            if (RecordFragment.resumed && RecordFragment.handler != null) {
                RecordFragment.handler.sendMessage(msg);
            }

            stopSelf();
        }
    }

    /**
     * Tries each preferred sample rate, then 16-bit before 8-bit and mono before stereo, and
     * returns the first recorder that initializes, recording its rate in sampleRate; null means no
     * combination worked.
     */
    private AudioRecord createAudioRecord() {
        for (int sampleRate : sampleRates) {
            for (short encodingBit : new short[]{AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT}) {
                for (short channel : new short[]{AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO}) {
                    try {
                        AppLog.error("Attempting rate " + sampleRate + "Hz, bits: " + encodingBit + ", channel: "
                                + channel);
                        int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channel, encodingBit);

                        // A bad-value result means the platform rejects this combination, so no
                        // recorder is built for it.
                        if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
                            // check if we can instantiate and have a success
                            AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, sampleRate, channel,
                                    encodingBit, bufferSize);

                            if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                                this.sampleRate = sampleRate;
                                return recorder;
                            }
                            // A recorder that did not initialize is released at once so its native
                            // resources are not held while the next combination is tried.
                            recorder.release();

                        }
                    } catch (Exception e) {
                        AppLog.error(sampleRate + "Exception, keep trying", e.toString());
                    }
                }
            }
        }
        return null;
    }

    /**
     * Encode audio from mic
     */
    private void encodeAudio(AudioRecord audioRecord, String outputPath) {


        // The encoder is always given one channel, at the bit rate from the preferences and the
        // rate createAudioRecord picked.
        AacEncoder encoder = new AacEncoder(bitRate, sampleRate, 1);
        encoder.setOutputPath(outputPath);
        encoder.start();
        AppLog.error("Encoding audio recorder");
        // This call blocks the encoding thread for the whole segment; everything after it runs
        // once the segment has ended.
        encoder.encode(audioRecord, sampleRate);

        audioRecord.release();
        encoder.stop();
        // If recording has been cleared by now, this segment was ended by a stop, so the UI is
        // told saving has begun.
        if (!recording) {
            sendSaveMessage(true);
        }
        try {
            // The segment path is queued before the sentinel, so the merge thread appends it
            // before it publishes the file.
            fileQueue.put(outputPath);
            AppLog.error("Queue put", outputPath);
            if (!recording) {
                fileQueue.put(ACTION_STOP);
                AppLog.error("Queue put", "stop");
            }
        } catch (InterruptedException e) {
            AppLog.error("Queue put", e.toString());
        }
    }


    /**
     * Start counting time and update to UI
     * As well as check max file time
     */
    private void startTimer() {
        timer = new Timer();
        // Ticks once a second after a one-second delay on the timer's own thread; pause cancels it
        // and resume starts a new one, so paused time is not counted.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                // With a limit of 60, ticks 1 to 60 raise elapsedSeconds to 60, and tick 61 sends
                // MSG_STOP instead of counting; the stop goes to the fragment if it is resumed,
                // else to the service handler.
                if (limitSeconds > 0 && limitSeconds == elapsedSeconds) {
                    msg.what = MSG_STOP;
                    if (RecordFragment.resumed && RecordFragment.handler != null) {
                        RecordFragment.handler.sendMessage(msg);
                    } else {
                        RecordService.handler.sendMessage(msg);
                    }
                    return;
                }
                ++elapsedSeconds;

                // Time updates go only to a resumed fragment; otherwise the count still advances.
                if (RecordFragment.resumed) {
                    // update elapsed time
                    msg.what = RecordFragment.MSG_UPDATE_TIME;
                    msg.arg1 = elapsedSeconds;
                    if (RecordFragment.handler != null) {
                        RecordFragment.handler.sendMessage(msg);
                    }
                }
            }
        }, 1000, 1000);
    }

    /**
     * Stop current recording
     */
    public void stopRecording() {
        if (recording) {
            // When paused, the last segment was already handed on at pause time, so only the
            // sentinel is needed to finish merging.
            if (paused) {
                if (hasPendingSegments) {
                    try {
                        sendSaveMessage(true);
                        fileQueue.put(ACTION_STOP);
                        AppLog.error("Queue put", outputPath);
                    } catch (InterruptedException e) {
                        AppLog.error("Queue put", e.toString());
                    }
                } else {
                    AppUtils.addToMediaStore(getApplicationContext(), concatPath);
                    Toast.makeText(getApplicationContext(), getString(R.string.msg_stop_recording, concatPath), Toast.LENGTH_LONG).show();
                }
            } else {
                // On API 18 and above nothing is queued here: clearing recording below is what
                // makes the encoding thread queue its last segment and the sentinel.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    //Android API below 18 recorder
                    try {
                        mediaRecorder.stop();
                        mediaRecorder.reset();
                        mediaRecorder.release();
                        mediaRecorder = null;
                        sendSaveMessage(true);
                        fileQueue.put(outputPath);
                        // The last segment goes in before the sentinel so it is merged before the
                        // file is published.
                        fileQueue.put(ACTION_STOP);
                        AppLog.error("Queue put", outputPath);
                    } catch (InterruptedException e) {
                        AppLog.error("Queue put", e.toString());
                    }
                }
            }

            // Resets the shared state so the next start begins a fresh count.
            timer.cancel();
            paused = false;
            recording = false;
            elapsedSeconds = 0;
        }
    }

    /**
     * Tells a resumed fragment that saving has started, or that it finished with concatPath as the
     * saved file; with no resumed fragment nothing is sent.
     */
    private void sendSaveMessage(boolean start) {
        if (RecordFragment.resumed && RecordFragment.handler != null) {
            Message msg = new Message();
            if (start) {
                // saving started
                msg.what = RecordFragment.MSG_SAVING;
            } else {
                // saving finished
                msg.what = RecordFragment.MSG_STOPPED;
                msg.obj = concatPath;
            }
            RecordFragment.handler.sendMessage(msg);
        }
    }

    /**
     * Pause current recording
     */
    public void pauseRecording() {
        // Below API 18 the segment file is closed here; on 18 and above only the timer and flags
        // change.
        if (recording && !paused) {
            timer.cancel();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mediaRecorder.stop();
                mediaRecorder.reset();
                mediaRecorder.release();
                mediaRecorder = null;
                // The first segment becomes concatPath directly, without going through the queue;
                // later ones are queued for merging.
                if ("".equals(concatPath)) {
                    concatPath = outputPath;
                } else {
                    try {
                        fileQueue.put(outputPath);
                        AppLog.error("Queue put", outputPath);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            paused = true;
            // Marks that the recording now has segments waiting to be finalized, which a later
            // stop relies on.
            hasPendingSegments = true;
            updateNotification(false);
        }
    }

    /**
     * Resume current paused recording
     */
    public void resumeRecording() {
        // Check if it's recording and paused
        if (recording && paused) {
            // Every resume writes to a new file, which joins the chain as its own segment.
            outputPath = buildOutputPath();
            paused = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                startAudioRecord();
            } else {
                try {
                    startMediaRecorder();
                } catch (Exception e) {
                    AppLog.error(e.toString());
                    // Going back to paused keeps the state as it was before the failed resume, so
                    // the user can try again or stop.
                    paused = true;
                    Toast.makeText(getApplicationContext(),"Error! Cannot resume recording", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            updateNotification(false);
        }
    }
}
