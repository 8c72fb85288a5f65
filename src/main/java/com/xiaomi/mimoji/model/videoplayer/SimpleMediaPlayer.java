/*
 * Wraps an Android MediaPlayer to play a local video onto a Surface, reporting each step through
 * an optional IMediaCallback. setDataSource reads rotation, size and duration into one VideoInfo
 * using a MediaMetadataRetriever, prepare loads the same path into the player synchronously, and
 * start attaches the surface and plays. Completion is reported to the callback and as a
 * VideoPlayCompleted event on the default EventBus. Default sizes must be set before setDataSource
 * for the fallback to apply.
 */
package com.xiaomi.mimoji.model.videoplayer;

import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.view.Surface;

import com.xiaomi.mimoji.event.Events;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

public class SimpleMediaPlayer implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
    /**
     * Created once in the constructor; reset, stop and release all act on this same instance.
     */
    private MediaPlayer mMediaPlayer = null;
    private String mVideoPath;
    private Surface mSurface;
    /**
     * One instance is reused for every data source and returned by getVideoInfo, so callers see
     * later changes.
     */
    private VideoInfo mVideoInfo = new VideoInfo();
    private int mDefaultWidth;
    private int mDefaultHeight;
    private IMediaCallback mCallback;

    public SimpleMediaPlayer() {
        mMediaPlayer = new MediaPlayer();
    }

    public void setCallback(IMediaCallback callback) {
        mCallback = callback;
    }

    public void setDefaultSize(int width, int height) {
        mDefaultWidth = width;
        mDefaultHeight = height;
    }

    /**
     * Metadata strings become ints: a missing rotation becomes 0, a missing width or height falls
     * back to the setDefaultSize values, and a missing duration keeps the previous value. A
     * non-numeric value makes Integer.parseInt throw NumberFormatException.
     */
    public void setDataSource(String dataSource) {
        mVideoPath = dataSource;
        mVideoInfo.path = mVideoPath;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(mVideoPath);
        String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        // The retriever is released before parsing, so it is freed even if parsing throws.
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (rotation == null) {
            mVideoInfo.rotation = 0;
        } else {
            mVideoInfo.rotation = Integer.parseInt(rotation);
        }
        if (width == null) {
            mVideoInfo.width = mDefaultWidth;
        } else {
            mVideoInfo.width = Integer.parseInt(width);
        }
        if (height == null) {
            mVideoInfo.height = mDefaultHeight;
        } else {
            mVideoInfo.height = Integer.parseInt(height);
        }
        if (duration != null) {
            mVideoInfo.duration = Integer.parseInt(duration);
        }
    }

    public VideoInfo getVideoInfo() {
        return mVideoInfo;
    }


    public void setSurface(Surface surface) {
        mSurface = surface;
    }

    /**
     * Does nothing when no data source has been set. MediaPlayer.prepare blocks until the file is
     * loaded, so the callbacks then run on the calling thread: onVideoChanged with the metadata,
     * then onVideoPrepare.
     */
    public void prepare() throws IOException {
        if (mVideoPath != null) {
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setDataSource(mVideoPath);
            mMediaPlayer.prepare();
            if (mCallback != null) {
                mCallback.onVideoChanged(mVideoInfo);
                mCallback.onVideoPrepare();
            }
        }
    }


    public void reset() {
        mMediaPlayer.reset();
    }

    /**
     * The surface is attached on every start, so one set after prepare is still used.
     */
    public void start() {
        mMediaPlayer.setSurface(mSurface);
        mMediaPlayer.start();
        if (mCallback != null) {
            mCallback.onVideoStart();
        }
    }

    public void pause() {
        mMediaPlayer.pause();
        if (mCallback != null) {
            mCallback.onVideoPause();
        }
    }

    public int getVideoDuration() {
        return mVideoInfo.duration;
    }


    /**
     * Seeking a playing video also pauses it, which fires onVideoPause; a paused video stays
     * paused at the new position.
     */
    public void seekTo(int time){
        mMediaPlayer.seekTo(time);
        if(mMediaPlayer.isPlaying()){
            pause();
        }
    }

    public boolean isPlaying(){
        return mMediaPlayer.isPlaying();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mCallback != null) {
            mCallback.onCompletion(mp);
        }
        EventBus.getDefault().post(new Events.VideoPlayCompleted());
    }

    public void stop() {
        mMediaPlayer.stop();
    }

    public void release() {
        mMediaPlayer.release();
    }

    /**
     * Returning false tells MediaPlayer the error was not handled, so it goes on to call
     * onCompletion, which posts the completion event.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {

    }

    public void setVolume(float volume) {
        mMediaPlayer.setVolume(volume, volume);
    }

    /**
     * Non-static inner class; only path, rotation, width, height and duration are filled in by
     * this class.
     */
    public class VideoInfo {
        public String path;

        /**
         * video info
         */
        public int rotation;
        public int width;
        public int height;
        public int frameRate;
        public int bitRate;
        public int frameInterval;
        public int duration;
        public int expWidth;
        public int expHeight;

        /**
         * cut info
         */
        public int cutPoint;
        public int cutDuration;

    }

    public interface IMediaCallback {
        void onCompletion(MediaPlayer mp);

        void onVideoChanged(VideoInfo info);

        void onVideoPrepare();

        void onVideoStart();

        void onVideoPause();
    }
}
