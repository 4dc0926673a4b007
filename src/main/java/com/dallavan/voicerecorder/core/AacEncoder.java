/*
 * Calls must run setOutputPath, start, encode and stop in that order. start opens the side file
 * and the codec. encode blocks on the calling thread while RecordService.recording is set and
 * paused is not, feeding PCM in and pulling AAC out through drain. stop turns the side file into
 * the MP4. A null codec is the shared sign that start failed, and encode and stop then do nothing.
 * Every encoded frame passes through writeAdtsFrame, whose 7-byte header lets AACTrackImpl read
 * the side file back frame by frame.
 */
package com.dallavan.voicerecorder.core;

import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.coremedia.iso.boxes.Container;
import com.dallavan.voicerecorder.service.RecordService;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Encodes the recorder's PCM to AAC LC with MediaCodec. The frames are kept with ADTS headers in a
 * file beside the output, and stop() writes them into an MP4 at the output path.
 */
public class AacEncoder {
    private static final String MIME_TYPE = "audio/mp4a-latm";
    /**
     * Each dequeue of an input or output buffer waits at most 10 ms (10000 µs).
     */
    private static final long TIMEOUT_US = 10000;
    /**
     * Ordered as the ADTS sampling frequency index, so a rate's position in this array is the
     * index written into the header.
     */
    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000,
            22050, 16000, 12000, 11025, 8000, 7350};

    private final int bitRate;
    private final int sampleRate;
    private final int channelCount;
    private String outputPath;
    private MediaCodec codec;
    private File adtsFile;
    private OutputStream adts;
    /**
     * Reused by every dequeueOutputBuffer call; drain reads its offset, size and flags right after
     * each dequeue.
     */
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

    public AacEncoder(int bitRate, int sampleRate, int channelCount) {
        this.bitRate = bitRate;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    /**
     * Must follow setOutputPath, because the side file is named after the output path with .aac
     * appended. On IOException codec is left null, which makes encode and stop return at once.
     */
    public void start() {
        MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, sampleRate, channelCount);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        try {
            adtsFile = new File(outputPath + ".aac");
            adts = new FileOutputStream(adtsFile);
            codec = MediaCodec.createEncoderByType(MIME_TYPE);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
        } catch (IOException e) {
            AppLog.error("AacEncoder", e.toString());
            codec = null;
        }
    }

    /**
     * Reads and encodes for as long as the service records and is not paused.
     */
    public void encode(AudioRecord audioRecord, int sampleRate) {
        if (codec == null) {
            return;
        }
        // 16-bit PCM takes two bytes per sample per channel, so one mono frame is 2 bytes and one
        // stereo frame is 4.
        int bytesPerFrame = 2 * channelCount;
        // Holds 1024 frames per read, for example 2048 bytes for mono.
        byte[] pcm = new byte[2048 * channelCount];
        long frames = 0;
        // The body runs at least once even when no recording is active, so at least one read is
        // always encoded before the stream ends.
        do {
            int index = codec.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                ByteBuffer input = codec.getInputBuffers()[index];
                input.clear();
                // Reads no more than the input buffer takes, rounded down to whole frames: with
                // mono and a capacity of 1001, 1001 / 2 * 2 gives 1000 bytes.
                int size = Math.min(pcm.length, input.capacity() / bytesPerFrame * bytesPerFrame);
                // A negative result from read is an error code; it is clamped to 0 so that an
                // empty buffer is queued instead of a negative size.
                int read = Math.max(audioRecord.read(pcm, 0, size), 0);
                input.put(pcm, 0, read);
                // Timestamps come from the frames already queued: after 1024 mono frames at 44100
                // Hz, the next buffer gets 1024 * 1000000 / 44100 = 23219 µs. The multiply is done
                // in long so it cannot overflow on long recordings.
                codec.queueInputBuffer(index, 0, read, frames * 1000000L / sampleRate, 0);
                frames += read / bytesPerFrame;
            }
            // Draining after every input keeps output buffers free, so the codec can keep taking
            // input.
            drain(false);
        } while (RecordService.recording && !RecordService.paused);

        int index;
        // Ending the stream needs a free input buffer; draining while waiting frees one when
        // output is backed up.
        while ((index = codec.dequeueInputBuffer(TIMEOUT_US)) < 0) {
            drain(false);
        }
        // An empty buffer flagged END_OF_STREAM makes the codec flush; its timestamp follows the
        // last real one.
        codec.queueInputBuffer(index, 0, 0, frames * 1000000L / sampleRate,
                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        // Blocks until the output flagged END_OF_STREAM comes back, so every frame is in the side
        // file before stop runs.
        drain(true);
    }

    /**
     * Writes the encoded frames that are ready; at the end of the stream, waits for the last.
     */
    private void drain(boolean endOfStream) {
        while (true) {
            int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
            // With no output ready, a normal drain returns, but at end of stream it keeps waiting.
            // Other negative codes, such as a format or buffer change, just loop again.
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    return;
                }
            } else if (index >= 0) {
                // Codec config data is skipped because the ADTS header carries the profile, rate
                // and channels. Empty buffers, such as one that only carries the end flag, are
                // skipped too.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                    // The array is fetched again for each buffer, so a change of output buffers
                    // during encoding is picked up.
                    ByteBuffer output = codec.getOutputBuffers()[index];
                    byte[] frame = new byte[info.size];
                    output.position(info.offset);
                    output.get(frame);
                    writeAdtsFrame(frame);
                }
                // Released whether or not it was written, and before the end check, so the codec
                // gets every buffer back.
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    private void writeAdtsFrame(byte[] frame) {
        // The header's frame length counts its own 7 bytes. A 200-byte frame gives 207, which
        // spreads its 13 bits as 0 in byte 3, 207 >> 3 = 25 in byte 4, and (207 & 7) << 5 | 0x1F =
        // 0xFF in byte 5.
        int length = frame.length + 7;
        // Searches on the constructor's sampleRate; 44100 stops at index 4, so byte 2 becomes 0x40
        // | 4 << 2 = 0x50 for mono.
        int frequencyIndex = 0;
        while (frequencyIndex < SAMPLE_RATES.length - 1 && SAMPLE_RATES[frequencyIndex] != sampleRate) {
            frequencyIndex++;
        }
        // ADTS header without CRC: MPEG-4, AAC LC (profile 2, written as 1)
        byte[] header = {
                (byte) 0xFF,
                (byte) 0xF1,
                (byte) ((1 << 6) | (frequencyIndex << 2) | (channelCount >> 2)),
                (byte) (((channelCount & 3) << 6) | (length >> 11)),
                (byte) ((length & 0x7FF) >> 3),
                (byte) (((length & 7) << 5) | 0x1F),
                (byte) 0xFC};
        // A failed write is logged and that frame is dropped, while encoding goes on.
        try {
            adts.write(header);
            adts.write(frame);
        } catch (IOException e) {
            AppLog.error("AacEncoder", e.toString());
        }
    }

    /**
     * Releases the codec and writes the MP4. Nothing is written when no frame was encoded.
     */
    public void stop() {
        // Also reached when start failed, in which case nothing was encoded.
        if (codec == null) {
            return;
        }
        codec.stop();
        codec.release();
        try {
            // Closed before the file is measured and read back, so all written frames are in it.
            adts.close();
            // An empty side file means the codec gave no frame; the output path is then left
            // untouched.
            if (adtsFile.length() > 0) {
                FileDataSourceImpl source = new FileDataSourceImpl(adtsFile);
                Movie movie = new Movie();
                movie.addTrack(new AACTrackImpl(source));
                Container mp4 = new DefaultMp4Builder().build(movie);
                FileOutputStream out = new FileOutputStream(outputPath);
                // The builder turns the single AAC track into a complete MP4, written over any
                // file already at the output path.
                mp4.writeContainer(out.getChannel());
                out.close();
                source.close();
            }
        } catch (IOException e) {
            AppLog.error("AacEncoder", e.toString());
        }
        // The side file is deleted in every case, even when building the MP4 failed.
        adtsFile.delete();
    }
}
