/*
 * The host's media durations (the device's media framework, not rebuilt here): Robolectric's
 * MediaMetadataRetriever and MediaPlayer know no file's length. These shadows read it from the
 * MP4 itself with mp4parser; they are named in robolectric.properties.
 */
package com.dallavan.voicerecorder.host;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

public class Mp4Durations {

    /** The file's duration in milliseconds, or -1 when it is not a readable MP4. */
    public static long durationOf(String path) {
        try (IsoFile isoFile = new IsoFile(path)) {
            MovieHeaderBox header = isoFile.getMovieBox().getMovieHeaderBox();
            return header.getDuration() * 1000 / header.getTimescale();
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    @Implements(MediaMetadataRetriever.class)
    public static class RetrieverShadow extends ShadowMediaMetadataRetriever {
        @Implementation
        @Override
        protected void setDataSource(String path) {
            long duration = durationOf(path);
            // Only MP4 files get a duration here; the real retriever also reads other formats such
            // as MP3 and WAV.
            if (duration >= 0) {
                addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
            }
            super.setDataSource(path);
        }
    }

    @Implements(MediaPlayer.class)
    public static class PlayerShadow extends ShadowMediaPlayer {
        @Implementation
        @Override
        protected void setDataSource(String path) throws IOException {
            long duration = durationOf(path);
            if (duration >= 0) {
                addMediaInfo(DataSource.toDataSource(path), new MediaInfo((int) duration, 0));
            }
            super.setDataSource(path);
        }
    }
}
