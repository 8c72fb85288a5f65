/*
 * Copies the first video track of one file and the first audio track of another into a new mp4
 * without re-encoding, using one MediaExtractor per input and a single MediaMuxer. run adds both
 * tracks before starting the muxer, copies every video sample, then copies audio only up to the
 * time of the last video sample. Any exception ends in a SaveFailed post, and both extractors and
 * any muxer are released on every path.
 */
package com.xiaomi.mimoji.model.videoplayer;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import com.xiaomi.mimoji.event.Events;
import com.xiaomi.mimoji.model.AppModel;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.greenrobot.eventbus.EventBus;

/**
 * Writes the video track of the recorded mp4 and the audio track of the converted voice into one
 * mp4, the audio no longer than the video. Success is reported to AppModel; a failure posts
 * SaveFailed.
 */
public class VideoAudioMixer {
    private static final String TAG = "VideoAudioMixer";
    /**
     * Each sample is read whole into this 1 MiB buffer.
     */
    private static final int SAMPLE_BUFFER_SIZE = 1024 * 1024;

    private final String videoPath;
    private final String audioPath;
    private final String outPath;

    private VideoAudioMixer(String videoPath, String audioPath, String outPath) {
        this.videoPath = videoPath;
        this.audioPath = audioPath;
        this.outPath = outPath;
    }

    public static VideoAudioMixer createMixer(String videoPath, String audioPath, String outPath) {
        return new VideoAudioMixer(videoPath, audioPath, outPath);
    }

    public void run() {
        MediaExtractor video = new MediaExtractor();
        MediaExtractor audio = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            video.setDataSource(videoPath);
            audio.setDataSource(audioPath);
            int videoTrack = selectTrack(video, "video/");
            int audioTrack = selectTrack(audio, "audio/");
            // Either input lacking its track fails the whole mix before an output file is made.
            if (videoTrack < 0 || audioTrack < 0) {
                throw new IOException("no video track in " + videoPath + " or no audio track in " + audioPath);
            }
            muxer = new MediaMuxer(outPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Both tracks are added before start, as MediaMuxer requires.
            int outVideo = muxer.addTrack(video.getTrackFormat(videoTrack));
            int outAudio = muxer.addTrack(audio.getTrackFormat(audioTrack));
            muxer.start();
            // Long.MAX_VALUE copies the whole video; its last sample time then caps the audio.
            long videoEndUs = copySamples(video, muxer, outVideo, Long.MAX_VALUE);
            copySamples(audio, muxer, outAudio, videoEndUs);
            muxer.stop();
            AppModel.instance().mixFinished();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "mix into " + outPath + " failed", e);
            EventBus.getDefault().post(new Events.SaveFailed());
        } finally {
            video.release();
            audio.release();
            if (muxer != null) {
                muxer.release();
            }
        }
    }

    /**
     * Selects the first track whose MIME type starts with the prefix, so the extractor reads only
     * that one; -1 when none matches.
     */
    private static int selectTrack(MediaExtractor extractor, String mimePrefix) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(mimePrefix)) {
                extractor.selectTrack(i);
                return i;
            }
        }
        return -1;
    }

    /**
     * Copies the selected track's samples up to endUs and returns the time of the last one copied.
     */
    private static long copySamples(MediaExtractor extractor, MediaMuxer muxer, int track, long endUs) {
        ByteBuffer buffer = ByteBuffer.allocate(SAMPLE_BUFFER_SIZE);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        long lastUs = 0;
        int size;
        // readSampleData returns -1 at the end of the track; each sample overwrites the buffer
        // from offset 0.
        while ((size = extractor.readSampleData(buffer, 0)) >= 0) {
            long timeUs = extractor.getSampleTime();
            // A sample at exactly endUs is still copied: with video ending at 5,000,000 µs, audio
            // at 5,000,000 is kept and the next sample is not.
            if (timeUs > endUs) {
                break;
            }
            info.set(0, size, timeUs, extractor.getSampleFlags());
            muxer.writeSampleData(track, buffer, info);
            lastUs = timeUs;
            extractor.advance();
        }
        // 0 when nothing was copied, which then lets only audio at time 0 or earlier through.
        return lastUs;
    }
}
