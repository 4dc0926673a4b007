/*
 * The host's microphone stand-in (a device, not rebuilt here): Robolectric's AudioRecord hands out
 * zeros at once; this source hands out a 440 Hz tone of 16-bit PCM no faster than real time, so a
 * recording lasts as long as the clock says.
 */
package com.dallavan.voicerecorder.host;

import org.robolectric.shadows.ShadowAudioRecord;

public class PacedMicrophone implements ShadowAudioRecord.AudioRecordSource {
    private final int sampleRate;
    private final int channelCount;
    private final long startNanos = System.nanoTime();
    private long framesDelivered;

    public PacedMicrophone(int sampleRate, int channelCount) {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
    }

    @Override
    public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        int frames = sizeInBytes / (2 * channelCount);
        for (int i = 0; i < frames; i++) {
            short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * (framesDelivered + i) / sampleRate));
            for (int c = 0; c < channelCount; c++) {
                int at = offsetInBytes + (i * channelCount + c) * 2;
                audioData[at] = (byte) sample;
                audioData[at + 1] = (byte) (sample >> 8);
            }
        }
        framesDelivered += frames;
        long dueNanos = startNanos + framesDelivered * 1000000000L / sampleRate;
        long waitMillis = (dueNanos - System.nanoTime()) / 1000000L;
        // isBlocking is ignored, so a non-blocking read still sleeps until its samples are due; a
        // real one returns at once with what is ready.
        if (waitMillis > 0) {
            try {
                Thread.sleep(waitMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return frames * 2 * channelCount;
    }
}
