/*
 * Records a GL texture into a video file by driving a TextureMovieEncoder from the render loop.
 * startRecord, stopRecord, pause and resume only record requests; onRecording, called once per
 * frame on the thread whose EGL context is current, acts on them by starting, pausing, resuming or
 * stopping the encoder, then hands it the frame's texture. Stopping posts a SaveMp4Finished event.
 * recordingStatus is changed only in the constructor and in synchronized methods.
 */
package com.xiaomi.mimoji.model.record.video;

import android.opengl.EGL14;

import com.xiaomi.mimoji.event.Events;
import com.xiaomi.mimoji.model.record.video.video.TextureMovieEncoder;

import org.greenrobot.eventbus.EventBus;

public class VideoRecord {
    /**
     * PAUSE and RESUME are requests set by pause() and resume(); onRecording turns them into
     * PAUSED and ON once the encoder has acted.
     */
    private static final int RECORDING_OFF = 0;
    private static final int RECORDING_ON = 1;
    private static final int RECORDING_RESUMED = 2;
    private static final int RECORDING_PAUSE = 3;
    private static final int RECORDING_RESUME = 4;
    private static final int RECORDING_PAUSED = 5;

    private int recordingStatus;
    /**
     * Set without locking; a change takes effect on the next onRecording call.
     */
    private boolean recordingEnabled;

    private int mFrameRate = 30;
    private String mSavePath;

    private TextureMovieEncoder mVideoEncoder;

    public VideoRecord() {
        // A new instance still has recordingEnabled false, so status starts at RECORDING_OFF.
        if (recordingEnabled) {
            recordingStatus = RECORDING_RESUMED;
        } else {
            recordingStatus = RECORDING_OFF;
        }
    }

    public void setFrameRate(int frameRate) {
        mFrameRate = frameRate;
    }

    public void setSavePath(String path) {
        mSavePath = path;
    }

    public synchronized void onRecording(int textureID, int width, int height) {
        if (recordingEnabled) {
            switch (recordingStatus) {
                case RECORDING_OFF:
                    // Each start builds a new encoder that shares the EGL context current on this
                    // thread, so it can read the texture.
                    mVideoEncoder = new TextureMovieEncoder();
                    mVideoEncoder.setPreviewSize(width, height);
                    mVideoEncoder.startRecording(new TextureMovieEncoder.EncoderConfig(
                            mSavePath, width, height, 2000000,
                            mFrameRate, EGL14.eglGetCurrentContext(), null));
                    recordingStatus = RECORDING_ON;
                    break;
                case RECORDING_RESUMED:
                    mVideoEncoder.updateSharedContext(EGL14.eglGetCurrentContext());
                    mVideoEncoder.resumeRecording();
                    recordingStatus = RECORDING_ON;
                    break;
                case RECORDING_ON:
                case RECORDING_PAUSED:
                    break;
                // Example: pause() while ON sets PAUSE; the next frame calls pauseRecording and
                // moves to PAUSED, so no frames are sent until resume() and another frame bring
                // status back to ON.
                case RECORDING_PAUSE:
                    mVideoEncoder.pauseRecording();
                    recordingStatus = RECORDING_PAUSED;
                    break;
                case RECORDING_RESUME:
                    mVideoEncoder.resumeRecording();
                    recordingStatus = RECORDING_ON;
                    break;
                default:
                    throw new RuntimeException("unknown recording status " + recordingStatus);
            }
        } else {
            // Any state other than OFF, including a pending pause or resume, stops the encoder,
            // returns to OFF and announces the saved file.
            switch (recordingStatus) {
                case RECORDING_ON:
                case RECORDING_RESUMED:
                case RECORDING_PAUSED:
                case RECORDING_PAUSE:
                case RECORDING_RESUME:
                    mVideoEncoder.stopRecording();
                    recordingStatus = RECORDING_OFF;
                    EventBus.getDefault().post(new Events.SaveMp4Finished());
                    break;
                case RECORDING_OFF:
                    // nothing to do
                    break;
                default:
                    throw new RuntimeException("unknown recording status " + recordingStatus);
            }
        }

        // Only frames seen while ON reach the encoder; the frame that triggers a start or resume
        // is sent in the same call.
        if (mVideoEncoder != null
                && recordingEnabled && recordingStatus == RECORDING_ON) {
            mVideoEncoder.setTextureId(textureID);
            mVideoEncoder.frameAvailable();
        }
    }

    public void startRecord() {
        recordingEnabled = true;
    }

    public void stopRecord() {
        recordingEnabled = false;
    }

    /**
     * Ignored unless recording is ON, so repeated calls have no effect.
     */
    public synchronized void pause() {
        if (recordingStatus == RECORDING_ON) {
            recordingStatus = RECORDING_PAUSE;
        }
    }

    /**
     * Ignored unless the encoder has already acted on a pause and status is PAUSED.
     */
    public synchronized void resume() {
        if (recordingStatus == RECORDING_PAUSED) {
            recordingStatus = RECORDING_RESUME;
        }
    }
}
