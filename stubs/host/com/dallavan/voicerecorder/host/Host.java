/*
 * Puts the host's stand-ins in place for a test or the start: the paced microphone, the media
 * store and an AAC encoder (a device, not rebuilt here) that makes one frame of each input buffer
 * of 1024 samples, as a real encoder does. Robolectric's own codec has 512-byte buffers, so each
 * of its frames would hold 256 samples while the MP4 counts 1024 for it.
 */
package com.dallavan.voicerecorder.host;

import android.media.AudioRecord;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.WeakHashMap;

public class Host {
    public static void install() {
        // Robolectric asks for the source on every read: each recorder keeps its own microphone.
        final Map<AudioRecord, PacedMicrophone> microphones = new WeakHashMap<>();
        ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
            @Override
            public synchronized ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
                PacedMicrophone microphone = microphones.get(record);
                if (microphone == null) {
                    microphone = new PacedMicrophone(record.getSampleRate(), record.getChannelCount());
                    microphones.put(record, microphone);
                }
                return microphone;
            }
        });
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(2048, 2048,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        // Copies the PCM unchanged, where a real AAC encoder writes compressed
                        // frames far smaller than its input.
                        out.put(in);
                    }
                }));
    }
}
