/*
 * Builds a real MP4 from repeated ADTS frames with mp4parser, so tests get files of a chosen
 * length and modification time. The files are registered through the same AppUtils.addToMediaStore
 * that the app uses.
 */
package com.dallavan.voicerecorder;

import android.content.Context;

import com.coremedia.iso.boxes.Container;
import com.dallavan.voicerecorder.core.AppUtils;
import com.dallavan.voicerecorder.model.Recording;
import com.googlecode.mp4parser.MemoryDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Recordings for the list's tests, added to the media store as the app adds its own. */
public class TestMedia {

    /** An MP4 of about the given length (44.1 kHz mono AAC frames of 9 bytes), in the store folder. */
    public static Recording add(Context context, String name, long millis, long modifiedSeconds) throws IOException {
        File file = new File(AppUtils.getStorePath(context), name);
        ByteArrayOutputStream adts = new ByteArrayOutputStream();
        byte[] frame = {(byte) 0xFF, (byte) 0xF1, 0x50, 0x40, 0x02, 0x1F, (byte) 0xFC, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        // An AAC frame holds 1024 samples, so 1000 ms gives 44100000 / 1024 = 43066, then / 1000 =
        // 43, plus one = 44 frames, about 1.02 s. The added frame keeps 0 ms from giving an empty
        // track.
        for (long i = 0; i < millis * 44100 / 1024 / 1000 + 1; i++) {
            adts.write(frame);
        }
        Movie movie = new Movie();
        movie.addTrack(new AACTrackImpl(new MemoryDataSourceImpl(adts.toByteArray())));
        Container mp4 = new DefaultMp4Builder().build(movie);
        try (FileOutputStream out = new FileOutputStream(file)) {
            mp4.writeContainer(out.getChannel());
        }
        // File times are in milliseconds, so the seconds are multiplied by 1000; this is done
        // before the file is registered.
        file.setLastModified(modifiedSeconds * 1000);
        return AppUtils.addToMediaStore(context, file.getPath());
    }
}
