package com.dallavan.voicerecorder.core;

import android.app.Application;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.dallavan.voicerecorder.host.Host;
import com.dallavan.voicerecorder.host.Mp4Durations;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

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
        original = AppUtils.getStorePath(app) + "/a.m4a";
        appending = AppUtils.getStorePath(app) + "/b.m4a";
    }

    /** One frame of AAC in an MP4, encoded by the app's encoder while no recording runs. */
    static void encodeOneFrame(String path) {
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, 44100,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 4096);
        record.startRecording();
        AacEncoder encoder = new AacEncoder(128 * 1024, 44100, 1);
        encoder.setOutputPath(path);
        encoder.start();
        encoder.encode(record, 44100);
        encoder.stop();
        record.release();
    }

    @Test
    public void mergeRefusesAMissingOrEmptyInputAndTouchesNothing() throws Exception {
        encodeOneFrame(original);
        assertFalse(AppUtils.mergeRecordings(app, original, appending));
        assertTrue(new File(original).exists());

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
        assertEquals(2 * single, Mp4Durations.durationOf(original), 1);
    }
}
