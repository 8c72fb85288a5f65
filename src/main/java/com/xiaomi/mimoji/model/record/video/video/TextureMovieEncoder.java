/*
 * Records GL-rendered frames to an mp4 by handing calls across to one HandlerThread, where
 * handleMessage owns the MediaCodec encoder, the MediaMuxer and an EGL context. startRecording
 * must come first: it creates the thread and the handler that the other posting calls use.
 * MSG_START runs prepare, which starts the encoder and builds an EGL window surface over its input
 * surface. Each frameAvailable posts a pause-adjusted timestamp, and drawFrame moves output into
 * the muxer, draws the current texture and swaps it into the encoder. stopRecording queues
 * MSG_STOP, which ends the stream, drains the rest and releases everything before the thread is
 * joined.
 */
package com.xiaomi.mimoji.model.record.video.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import com.sensetime.view.TextureDrawer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes a GL texture to an H.264 mp4. On a thread of its own it makes an EGL context shared
 * with the caller's, draws the texture into the input surface of a MediaCodec encoder for each
 * frame and writes the stream with MediaMuxer. Paused frames are dropped; stopRecording() returns
 * once the file is finished.
 */
public class TextureMovieEncoder implements Handler.Callback {
    private static final String TAG = "TextureMovieEncoder";
    private static final String MIME_TYPE = "video/avc";
    /**
     * Key frame spacing in seconds, the unit MediaFormat.KEY_I_FRAME_INTERVAL takes.
     */
    private static final int I_FRAME_INTERVAL = 1;
    /**
     * Longest wait of each dequeueOutputBuffer poll, 10 ms.
     */
    private static final long TIMEOUT_US = 10000;
    /** How many empty polls to wait for the end of the stream before the file is closed anyway. */
    private static final int MAX_END_OF_STREAM_POLLS = 100;
    /**
     * Asks eglChooseConfig for a config whose surfaces can feed a video encoder.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    /**
     * Message codes read in handleMessage; every public call except setPreviewSize and the pause
     * pair reaches the encoder thread through one of these.
     */
    private static final int MSG_START = 0;
    private static final int MSG_FRAME = 1;
    private static final int MSG_TEXTURE = 2;
    private static final int MSG_SHARED_CONTEXT = 3;
    private static final int MSG_STOP = 4;

    private HandlerThread mThread;
    private Handler mHandler;
    private int mPreviewWidth;
    private int mPreviewHeight;
    /**
     * Read by frameAvailable on the caller's thread; set and cleared only by the pause pair.
     */
    private volatile boolean mPaused;
    /**
     * Start of the current pause; resumeRecording adds its length to mPausedTotalNs.
     */
    private long mPausedAtNs;
    /**
     * Sum of all finished pauses, subtracted from each frame's timestamp so the video has no gap:
     * paused from 5 s to 7 s, a frame at 8 s is stamped 6 s.
     */
    private long mPausedTotalNs;

    // Used on the encoder thread only.
    private EncoderConfig mConfig;
    private MediaCodec mEncoder;
    private MediaMuxer mMuxer;
    private Surface mInputSurface;
    private MediaCodec.BufferInfo mBufferInfo;
    private int mTrackIndex;
    /**
     * Set once addTrack and start have run; sample writes and muxer stop both wait for it.
     */
    private boolean mMuxerStarted;
    /**
     * Context and surface go back to these NO values in releaseEgl, while the display handle is
     * kept.
     */
    private EGLDisplay mEglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext mEglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface mEglSurface = EGL14.EGL_NO_SURFACE;
    private TextureDrawer mDrawer;
    /**
     * Texture drawn on each frame; 0 until a MSG_TEXTURE has been handled.
     */
    private int mTextureId;

    public static class EncoderConfig {
        final String outputPath;
        final int width;
        final int height;
        final int bitRate;
        final int frameRate;
        final EGLContext sharedContext;
        /** Texture transform applied when drawing; null draws the texture as it is. */
        final float[] textureMatrix;

        public EncoderConfig(String outputPath, int width, int height, int bitRate, int frameRate,
                             EGLContext sharedContext, float[] textureMatrix) {
            this.outputPath = outputPath;
            this.width = width;
            this.height = height;
            this.bitRate = bitRate;
            this.frameRate = frameRate;
            this.sharedContext = sharedContext;
            this.textureMatrix = textureMatrix != null ? textureMatrix : TextureDrawer.IDENTITY;
        }
    }

    /**
     * The size of the texture that is drawn into each frame.
     */
    public void setPreviewSize(int width, int height) {
        // Read on the encoder thread as the viewport of every drawn frame.
        mPreviewWidth = width;
        mPreviewHeight = height;
    }

    public void startRecording(EncoderConfig config) {
        // A new thread per recording, which stopRecording quits and joins.
        mThread = new HandlerThread(TAG);
        mThread.start();
        // Passing this as the callback routes each message to handleMessage on the new thread.
        mHandler = new Handler(mThread.getLooper(), this);
        mHandler.obtainMessage(MSG_START, config).sendToTarget();
    }

    public void updateSharedContext(EGLContext sharedContext) {
        // Needs startRecording first, which creates mHandler.
        mHandler.obtainMessage(MSG_SHARED_CONTEXT, sharedContext).sendToTarget();
    }

    public void pauseRecording() {
        mPausedAtNs = System.nanoTime();
        mPaused = true;
    }

    public void resumeRecording() {
        if (mPaused) {
            // Adds only the pause that just ended; a resume without a pause changes nothing.
            mPausedTotalNs += System.nanoTime() - mPausedAtNs;
            mPaused = false;
        }
    }

    public void setTextureId(int textureId) {
        // The id rides in arg1, and being queued it takes effect in order with the frames posted
        // before and after it.
        mHandler.obtainMessage(MSG_TEXTURE, textureId, 0).sendToTarget();
    }

    public void frameAvailable() {
        if (!mPaused) {
            // The timestamp is taken here, on the caller's thread, not when the frame is drawn; a
            // paused call posts nothing, so that frame is dropped.
            mHandler.obtainMessage(MSG_FRAME, System.nanoTime() - mPausedTotalNs).sendToTarget();
        }
    }

    /**
     * Drains the encoder, finishes the file and ends the thread before returning.
     */
    public void stopRecording() {
        mHandler.sendEmptyMessage(MSG_STOP);
        // quitSafely lets messages already queued, MSG_STOP among them, be handled before the
        // looper ends, and join then waits for that.
        mThread.quitSafely();
        try {
            mThread.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the method then returns without waiting for the file to
            // be finished.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        try {
            switch (msg.what) {
                case MSG_START:
                    prepare((EncoderConfig) msg.obj);
                    break;
                case MSG_TEXTURE:
                    mTextureId = msg.arg1;
                    break;
                case MSG_FRAME:
                    drawFrame((Long) msg.obj);
                    break;
                case MSG_SHARED_CONTEXT:
                    // Ignored until prepare has built an encoder, since setUpEgl needs its input
                    // surface.
                    if (mEncoder != null) {
                        releaseEgl();
                        setUpEgl((EGLContext) msg.obj);
                    }
                    break;
                case MSG_STOP:
                    if (mEncoder != null) {
                        // Only when preparation succeeded; the true flag makes the drain wait for
                        // the final buffer.
                        drainEncoder(true);
                    }
                    release();
                    break;
                default:
                    return false;
            }
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "encoding " + (mConfig != null ? mConfig.outputPath : "") + " failed", e);
            release();
        }
        // Unknown codes return false above; known ones are reported handled even when they failed.
        return true;
    }

    private void prepare(EncoderConfig config) throws IOException {
        mConfig = config;
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, config.width, config.height);
        // Surface colour format, because input arrives through createInputSurface rather than byte
        // buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, config.bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, config.frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
        mBufferInfo = new MediaCodec.BufferInfo();
        mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // Must come between configure and start, as MediaCodec requires for an input surface.
        mInputSurface = mEncoder.createInputSurface();
        mEncoder.start();
        mMuxer = new MediaMuxer(config.outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        // Reset for each recording; the track is added in drainEncoder once the encoder reports
        // its format.
        mTrackIndex = -1;
        mMuxerStarted = false;
        // Last, because the EGL window surface wraps mInputSurface.
        setUpEgl(config.sharedContext);
    }

    private void setUpEgl(EGLContext sharedContext) {
        mEglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // Fills version[0] with the major and version[1] with the minor EGL version.
        if (!EGL14.eglInitialize(mEglDisplay, version, 0, version, 1)) {
            throw new RuntimeException("eglInitialize failed");
        }
        int[] configAttributes = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Asks for at most one match; a count of 0 means no config met the attributes.
        if (!EGL14.eglChooseConfig(mEglDisplay, configAttributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            throw new RuntimeException("no recordable EGL config");
        }
        int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        // Sharing with the caller's context lets the texture id it renders into be drawn from
        // here.
        mEglContext = EGL14.eglCreateContext(mEglDisplay, configs[0],
                sharedContext != null ? sharedContext : EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
        // A window surface over the encoder's input, so each swap hands one frame to the encoder.
        mEglSurface = EGL14.eglCreateWindowSurface(mEglDisplay, configs[0], mInputSurface,
                new int[]{EGL14.EGL_NONE}, 0);
        if (!EGL14.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
        // Made after eglMakeCurrent, and again on every context change, so it is built while the
        // new context is current.
        mDrawer = new TextureDrawer(false);
    }

    private void drawFrame(long timestampNs) {
        if (mEncoder == null) {
            return;
        }
        // Moves output produced so far into the muxer before the next frame is added.
        drainEncoder(false);
        GLES20.glViewport(0, 0, mPreviewWidth, mPreviewHeight);
        mDrawer.draw(mTextureId, mConfig.textureMatrix);
        // Must come before the swap: it tags the frame the swap submits with the pause-adjusted
        // time from frameAvailable.
        EGLExt.eglPresentationTimeANDROID(mEglDisplay, mEglSurface, timestampNs);
        EGL14.eglSwapBuffers(mEglDisplay, mEglSurface);
    }

    /**
     * Moves what the encoder has produced into the muxer. At the end of the stream it waits for
     * the encoder's last buffer.
     */
    private void drainEncoder(boolean endOfStream) {
        if (endOfStream) {
            // Ends input on the surface; the encoder then flushes its remaining frames and flags
            // the last buffer.
            mEncoder.signalEndOfInputStream();
        }
        int emptyPolls = 0;
        while (true) {
            int index = mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Without end of stream the first empty poll ends the drain; with it, the 101st
                // empty poll in total gives up, at most about a second at 10 ms each.
                if (!endOfStream || ++emptyPolls > MAX_END_OF_STREAM_POLLS) {
                    break;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Happens once, before any data; addTrack and start must precede writeSampleData,
                // and this format carries the codec config.
                mTrackIndex = mMuxer.addTrack(mEncoder.getOutputFormat());
                mMuxer.start();
                mMuxerStarted = true;
            } else if (index >= 0) {
                ByteBuffer data = mEncoder.getOutputBuffer(index);
                // Codec config buffers are skipped because that data already reached the muxer in
                // the format given to addTrack.
                boolean config = (mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                if (!config && mBufferInfo.size > 0 && mMuxerStarted) {
                    // Position and limit frame only this buffer's bytes for writeSampleData.
                    data.position(mBufferInfo.offset);
                    data.limit(mBufferInfo.offset + mBufferInfo.size);
                    mMuxer.writeSampleData(mTrackIndex, data, mBufferInfo);
                }
                // Every dequeued buffer goes back to the codec, written or not.
                mEncoder.releaseOutputBuffer(index, false);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
    }

    private void releaseEgl() {
        if (mEglDisplay != EGL14.EGL_NO_DISPLAY) {
            // Unbinds first, so the context and surface are no longer current when they are
            // destroyed.
            EGL14.eglMakeCurrent(mEglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(mEglDisplay, mEglSurface);
            EGL14.eglDestroyContext(mEglDisplay, mEglContext);
        }
        // Reset even when no display was set up; the display itself is kept for a later setUpEgl.
        mEglSurface = EGL14.EGL_NO_SURFACE;
        mEglContext = EGL14.EGL_NO_CONTEXT;
    }

    private void release() {
        // EGL goes first because its window surface wraps mInputSurface, which is released below.
        releaseEgl();
        if (mEncoder != null) {
            mEncoder.stop();
            mEncoder.release();
            mEncoder = null;
        }
        if (mInputSurface != null) {
            mInputSurface.release();
            mInputSurface = null;
        }
        if (mMuxer != null) {
            // MediaMuxer.stop is only valid after start, so a muxer that never got a format is
            // just released.
            if (mMuxerStarted) {
                mMuxer.stop();
            }
            mMuxer.release();
            mMuxer = null;
        }
    }
}
