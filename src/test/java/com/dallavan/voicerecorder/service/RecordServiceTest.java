/*
 * Drives MainActivity and RecordService end to end under Robolectric, with the host's microphone,
 * media store and encoder installed before each test. A test taps the activity's buttons or sends
 * the service action intents. It then lets real time pass, so the recorder threads read the paced
 * microphone while the main looper runs the UI updates they post, and waits for the service to
 * stop itself. Checks then read the result back: one listed recording, its file and name, its MP4
 * duration, the last toast, the media store row and the foreground notification's action titles.
 * The service is built by hand from the intent the activity starts, so helpers that read the
 * service field need startRecording first.
 */
package com.dallavan.voicerecorder.service;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioRecord;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.dallavan.voicerecorder.MainActivity;
import com.dallavan.voicerecorder.R;
import com.dallavan.voicerecorder.core.AppUtils;
import com.dallavan.voicerecorder.host.Host;
import com.dallavan.voicerecorder.host.Mp4Durations;
import com.dallavan.voicerecorder.model.Recording;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordServiceTest {
    private Application app;
    private MainActivity activity;
    /**
     * Null until startRecording runs; awaitSaved and actionTitles dereference it.
     */
    private ServiceController<RecordService> service;

    @Before
    public void setUp() {
        // Installed before the activity is built, so everything that later records, encodes or
        // queries the media store uses the host's versions.
        Host.install();
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps the record button and builds the service it starts, as the host would. */
    private void startRecording() {
        activity.findViewById(R.id.btn_start_record).performClick();
        Intent intent = shadowOf(app).getNextStartedService();
        // Robolectric records startService but runs no service, so the test creates it from that
        // intent and delivers onStartCommand with flags 0 and start id 1; later commands in a test
        // use ids 2, 3 and 4.
        service = Robolectric.buildService(RecordService.class, intent).create().startCommand(0, 1);
    }

    /** Lets real time pass while the main looper runs what the service's threads post. */
    static void runFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The test thread is the main looper's thread, so anything the service threads post runs
        // only at these idle calls. For example, runFor(2300) makes about 46 rounds of a 50 ms
        // sleep and an idle, and may overrun by part of one round.
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Recording awaitSaved() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // Polls in 100 ms rounds for at most 20 s; the assert that follows turns a timeout into a
        // failure rather than a half-saved result.
        while (!shadowOf(service.get()).isStoppedBySelf() && System.currentTimeMillis() < end) {
            runFor(100);
        }
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        List<Recording> records = AppUtils.loadRecordings(app);
        // Every test that calls this must leave exactly one recording in the list.
        assertEquals(1, records.size());
        return records.get(0);
    }

    private String[] actionTitles() {
        // The tests read index 0 as the Pause/Resume toggle and index 1 as Stop.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        String[] titles = new String[notification.actions.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = notification.actions[i].title.toString();
        }
        return titles;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void chooseInDialog(int button, int position) {
        click(button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recordAndStopSavesTheFileInTheChosenFormatToTheMediaStore() throws Exception {
        // Going by the name checked below, format row 2 gives .m4a and bitrate row 0 gives 64
        // kbps.
        chooseInDialog(R.id.btn_format, 2);
        chooseInDialog(R.id.btn_bitrate, 0);
        startRecording();
        runFor(2300);
        // 2.3 s leaves 0.3 s past the second tick, so the whole-second timer reads 00:02 rather
        // than 00:01 or 00:03.
        assertEquals("00:02", ((TextView) activity.findViewById(R.id.text_time_record)).getText().toString());
        assertEquals("Pause", actionTitles()[0]);
        assertEquals("Stop", actionTitles()[1]);

        click(R.id.btn_stop_record);
        Recording recording = awaitSaved();
        File file = new File(recording.getPath());
        assertTrue(file.exists());
        assertEquals(AppUtils.getStorePath(app), file.getParent());
        // Six underscore-separated numeric fields (four digits, then five of two digits), then the
        // bitrate suffix and extension.
        assertTrue(file.getName().matches("\\d{4}(_\\d\\d){5}_64kbps\\.m4a"));
        // Only a lower bound of 1.5 s against about 2.3 s recorded, leaving slack for start-up and
        // the encoder's whole frames.
        assertTrue(Mp4Durations.durationOf(file.getPath()) > 1500);
        assertEquals(app.getString(R.string.msg_stop_recording, file.getPath()), ShadowToast.getTextOfLatestToast());
        // Selecting by the _data column works only because the host media store keeps that column.
        Cursor row = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Audio.Media.DATA + " = ?", new String[]{file.getPath()}, null);
        assertTrue(row.moveToFirst());
        long added = row.getLong(row.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED));
        row.close();
        // DATE_ADDED is in seconds, so the clock is divided by 1000 and compared with a 60 s
        // tolerance.
        assertEquals(System.currentTimeMillis() / 1000, added, 60);
    }

    /** A device whose microphone takes none of the configurations tried. */
    @Implements(AudioRecord.class)
    public static class NoMicrophone {
        @Implementation
        protected static int getMinBufferSize(int sampleRate, int channel, int encoding) {
            // Every sample rate, channel and encoding the service tries is refused, so no
            // configuration can be opened.
            return AudioRecord.ERROR_BAD_VALUE;
        }
    }

    @Test
    @Config(shadows = NoMicrophone.class)
    public void aStartWithoutAMicrophoneSaysSoAndLeavesTheRecorderReadyToStartAgain() {
        startRecording();
        assertEquals("Your device do not support audio record", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The static flag must be cleared, or the next tap would not start the service again, as
        // the last assertion checks.
        assertFalse(RecordService.recording);
        activity.findViewById(R.id.btn_start_record).performClick();
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void pauseResumeAndStopGiveOneFileOfTheSummedDuration() throws Exception {
        long started = System.currentTimeMillis();
        startRecording();
        runFor(1500);
        click(R.id.btn_pause_record);
        // Measured from before the start to after the pause; the 1.2 s paused gap is left out of
        // the sum.
        long firstPart = System.currentTimeMillis() - started;
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_resume_record).getVisibility());
        runFor(1200);
        long resumed = System.currentTimeMillis();
        click(R.id.btn_resume_record);
        runFor(2000);
        click(R.id.btn_stop_record);
        // Measured from before the resume to after the stop. With about 1.5 s and 2.0 s the file
        // should last about 3.5 s, within 500 ms.
        long secondPart = System.currentTimeMillis() - resumed;

        Recording recording = awaitSaved();
        // A single file in the store folder shows the two parts were written into one file, with
        // no leftover part files.
        assertEquals(1, new File(recording.getPath()).getParentFile().list().length);
        long duration = Mp4Durations.durationOf(recording.getPath());
        assertTrue("duration " + duration, Math.abs(duration - firstPart - secondPart) < 500);
    }

    @Test
    public void limitedTimeStopsTheRecordingByItself() throws Exception {
        // With a limit of 2, the assertion below expects 2 to 4.5 s, so the value counts seconds
        // and the stop may come late.
        AppUtils.getPreferences(app).edit().putInt("com.dallavan.keys.PREF_LIMITED_TIME", 2).apply();
        startRecording();
        Recording recording = awaitSaved();
        long duration = Mp4Durations.durationOf(recording.getPath());
        assertTrue("duration " + duration, duration > 2000 && duration < 4500);
    }

    @Test
    public void notificationActionsPauseResumeAndStop() throws Exception {
        startRecording();
        runFor(1500);
        // withIntent swaps the intent the controller delivers; the idle then runs the UI update
        // the pause posts, so the resume button is visible.
        service.withIntent(new Intent(app, RecordService.class).setAction(RecordService.ACTION_PAUSE)).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(RecordService.paused);
        assertEquals("Resume", actionTitles()[0]);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_resume_record).getVisibility());

        runFor(1200);
        service.withIntent(new Intent(app, RecordService.class).setAction(RecordService.ACTION_RESUME)).startCommand(0, 3);
        // Checked without idling, so the resume must change the flag and the notification within
        // onStartCommand itself.
        assertFalse(RecordService.paused);
        assertEquals("Pause", actionTitles()[0]);
        runFor(1500);
        service.withIntent(new Intent(app, RecordService.class).setAction(RecordService.ACTION_STOP)).startCommand(0, 4);
        // The stop must end in stopSelf and one saved recording, which awaitSaved checks.
        awaitSaved();
    }
}
