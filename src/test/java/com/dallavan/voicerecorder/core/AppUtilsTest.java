/*
 * Robolectric tests for AppUtils.mergeRecordings on MP4 files that AacEncoder writes into the
 * store folder. A missing or empty input must fail and change nothing. A successful merge must
 * leave one file at the original path whose duration is the sum of both, and must remove the
 * appended file. Durations are compared with a tolerance of 1.
 */
package com.dallavan.voicerecorder.core;

import android.app.Application;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.dallavan.voicerecorder.host.Host;
import com.dallavan.voicerecorder.host.Mp4Durations;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    private Application app;
    private String original;
    private String appending;

    @Before
    public void setUp() {
        Host.install();
        app = RuntimeEnvironment.getApplication();
        // Fixed names in the store folder: original is the file merged into, and appending is
        // added to its end.
        original = AppUtils.getStorePath(app) + "/a.m4a";
        appending = AppUtils.getStorePath(app) + "/b.m4a";
    }

    /** One frame of AAC in an MP4, encoded by the app's encoder while no recording runs. */
    static void encodeOneFrame(String path) {
        // 44.1 kHz mono 16-bit, matching the rate and channel count the encoder is built with.
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, 44100,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 4096);
        record.startRecording();
        // 128 * 1024 gives 131072 bit/s.
        AacEncoder encoder = new AacEncoder(128 * 1024, 44100, 1);
        encoder.setOutputPath(path);
        encoder.start();
        // RecordService is not recording, so encode's loop makes a single pass and then ends the
        // stream.
        encoder.encode(record, 44100);
        encoder.stop();
        record.release();
    }

    @Test
    public void mergeRefusesAMissingOrEmptyInputAndTouchesNothing() throws Exception {
        encodeOneFrame(original);
        // The appended file does not exist yet.
        assertFalse(AppUtils.mergeRecordings(app, original, appending));
        assertTrue(new File(original).exists());

        // An existing but empty file must be refused, whether it is passed as the original or as
        // the appended one.
        assertTrue(new File(appending).createNewFile());
        assertFalse(AppUtils.mergeRecordings(app, original, appending));
        assertFalse(AppUtils.mergeRecordings(app, appending, original));
        assertTrue(new File(original).exists());
        assertTrue(new File(appending).exists());
    }

    @Test
    public void mergeReplacesTheOriginalAndRemovesTheAppended() {
        encodeOneFrame(original);
        encodeOneFrame(appending);
        long single = Mp4Durations.durationOf(original);
        assertTrue(single > 0);

        assertTrue(AppUtils.mergeRecordings(app, original, appending));
        assertFalse(new File(appending).exists());
        assertFalse(new File(original + ".m4a").exists());
        // The merged file lasts as long as two single recordings, within 1, and no temporary file
        // with an extra .m4a is left behind.
        assertEquals(2 * single, Mp4Durations.durationOf(original), 1);
    }

    @Test
    public void mergeAppendsTheTracksBothFilesHave() throws Exception {
        encodeOneFrame(original);
        long single = Mp4Durations.durationOf(original);
        Movie twoTracks = new Movie();
        // The appended file carries the same audio track twice.
        twoTracks.addTrack(MovieCreator.build(original).getTracks().get(0));
        twoTracks.addTrack(MovieCreator.build(original).getTracks().get(0));
        try (FileOutputStream out = new FileOutputStream(appending)) {
            new DefaultMp4Builder().build(twoTracks).writeContainer(out.getChannel());
        }

        assertTrue(AppUtils.mergeRecordings(app, original, appending));
        // The result still lasts twice one recording, even though the appended file holds two
        // tracks.
        assertEquals(2 * single, Mp4Durations.durationOf(original), 1);
    }
}
