/*
 * Draws one of two things on the GL thread each frame: the live avatar, or a recorded clip. In
 * live mode the avatar SDK renders into an off-screen framebuffer whose colour texture is then
 * drawn to the screen by a TextureDrawer and handed to VideoRecord. In preview mode
 * SimpleMediaPlayer decodes into a SurfaceTexture, and its external texture is drawn instead.
 * UI-thread calls and EventBus events only flip volatile flags that onDrawFrame reads, so model
 * loading and every GL call stay on the GL thread. onSurfaceCreated and onSurfaceChanged must run
 * before the first frame because they build the drawers, textures and framebuffer it uses.
 */
package com.sensetime.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;

import com.sensetime.avatar.STAvatarUtils;
import com.xiaomi.mimoji.event.Events;
import com.xiaomi.mimoji.model.AppModel;
import com.xiaomi.mimoji.model.ModelConfig;
import com.xiaomi.mimoji.model.record.video.VideoRecord;
import com.xiaomi.mimoji.model.videoplayer.SimpleMediaPlayer;
import com.xiaomi.mimoji.utils.Accelerometer;

import java.io.File;
import java.io.IOException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Live: renders the current avatar with the avatar SDK into a texture of its own, shows it and
 * hands it to the video recorder. Preview: shows the recorded clip played by a SimpleMediaPlayer.
 */
public class ARDisplayGLView extends GLSurfaceView implements GLSurfaceView.Renderer,
        SimpleMediaPlayer.IMediaCallback {
    private static final String TAG = "ARDisplayGLView";
    /**
     * Passed as the last argument of stCreateAvatarObject for every model loaded.
     */
    private static final float FOCAL_LENGTH = 1.0f;
    /**
     * The light constants below are sent to the SDK only for models whose setting has
     * openLighting; other models get no light calls here.
     */
    private static final float[] LIGHT_COLOR = {1f, 1f, 1f, 1f};
    private static final float[] LIGHT_DIRECTION = {0f, 0f, -1f};
    private static final float[] LIGHT_POSITION = {0f, 0f, 1f};
    private static final float[] AMBIENT_COLOR = {0.4f, 0.4f, 0.4f, 1f};

    /**
     * Given the avatar texture and view size after each live frame; recording starts and stops
     * only through startRecord and stopRecord.
     */
    private final VideoRecord mVideoRecord = new VideoRecord();
    private final SimpleMediaPlayer mMediaPlayer = new SimpleMediaPlayer();
    /**
     * Reused on every clip frame so drawing allocates nothing; filled from the SurfaceTexture just
     * before each draw.
     */
    private final float[] mVideoTexMatrix = new float[16];
    /**
     * One-element array passed to the SDK's draw call, rewritten each frame as 1 when a face is
     * detected and 0 otherwise.
     */
    private final int[] mDetectedFaces = new int[1];
    private TextureDrawer mAvatarDrawer;
    private TextureDrawer mVideoDrawer;
    private int mWidth;
    private int mHeight;
    /**
     * Off-screen target built in onSurfaceChanged; mAvatarTexture is its colour attachment, so
     * whatever the SDK draws while it is bound lands in that texture.
     */
    private int mFrameBuffer;
    private int mAvatarTexture;
    private int mVideoTexture;
    private SurfaceTexture mVideoSurfaceTexture;
    /**
     * Set from UI calls and read on the GL thread, hence volatile. True shows the clip and skips
     * avatar drawing and recording.
     */
    private volatile boolean mPlayVideo;
    /**
     * Raised by the ModelChanged event and by onSurfaceCreated, and cleared by the next live frame
     * before it loads the model on the GL thread.
     */
    private volatile boolean mModelChanged;
    /**
     * Reset by resume() so that at most one FirstFrame event is posted per resume.
     */
    private volatile boolean mFirstFrameShown;

    public ARDisplayGLView(Context context) {
        this(context, null);
    }

    public ARDisplayGLView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registers for the player's callbacks before any clip is set, so onVideoPrepare can start
        // playback.
        mMediaPlayer.setCallback(this);
        // GLSurfaceView needs the client version before setRenderer, and setRenderer starts the GL
        // thread that calls the three renderer methods below.
        setEGLContextClientVersion(2);
        setRenderer(this);
    }

    public void resume() {
        // Cleared before the GL thread resumes, so the first frame after it posts FirstFrame
        // again.
        mFirstFrameShown = false;
        onResume();
    }

    public void pause() {
        onPause();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Events.ModelChanged event) {
        // Only a flag. The SDK object is replaced on the next live frame, where the GL context is
        // current, and several events before that frame cause one load.
        mModelChanged = true;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        mAvatarDrawer = new TextureDrawer(false);
        mVideoDrawer = new TextureDrawer(true);
        // The player decodes into this external OES texture through a Surface wrapping the
        // SurfaceTexture; mVideoDrawer samples it with the OES shader.
        mVideoTexture = TextureDrawer.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        mVideoSurfaceTexture = new SurfaceTexture(mVideoTexture);
        mMediaPlayer.setSurface(new Surface(mVideoSurfaceTexture));
        // A new GL context holds no avatar yet.
        mModelChanged = true;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The size is stored for the per-frame viewport, the SDK draw call and the recorder.
        mWidth = width;
        mHeight = height;
        mMediaPlayer.setDefaultSize(width, height);
        STAvatarUtils.stSurfaceChangedNative(width, height);

        // Builds the off-screen target, an RGBA texture of the view size as colour and a 16-bit
        // depth renderbuffer, so the SDK can depth-test while drawing. A 1080x1920 view gives a
        // texture of 1080*1920*4 = 8,294,400 bytes.
        int[] ids = new int[1];
        GLES20.glGenFramebuffers(1, ids, 0);
        mFrameBuffer = ids[0];
        mAvatarTexture = TextureDrawer.createTexture(GLES20.GL_TEXTURE_2D);
        // Relies on createTexture leaving the new texture bound; the null pointer allocates
        // storage without filling it.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D,
                mAvatarTexture, 0);
        GLES20.glGenRenderbuffers(1, ids, 0);
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, ids[0]);
        GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);
        GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER,
                ids[0]);
        // Unbound so later drawing reaches the screen until onDrawFrame binds the target again.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Set every frame because both branches draw over the whole view.
        GLES20.glViewport(0, 0, mWidth, mHeight);
        if (mPlayVideo) {
            // Latches the newest decoded frame into mVideoTexture. This must run on the GL thread,
            // and the matrix it yields maps the quad's coordinates onto that frame.
            mVideoSurfaceTexture.updateTexImage();
            mVideoSurfaceTexture.getTransformMatrix(mVideoTexMatrix);
            mVideoDrawer.draw(mVideoTexture, mVideoTexMatrix);
            firstFrameDrawn();
            // Returning here keeps the SDK, model loading and the recorder idle while the clip is
            // shown.
            return;
        }
        if (mModelChanged) {
            // Cleared before loading, so an event arriving during the load raises it again and
            // causes another load on the next frame.
            mModelChanged = false;
            loadModel(AppModel.instance().getCurrentModelSetting());
        }

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        mDetectedFaces[0] = AppModel.instance().faceDetected() ? 1 : 0;
        // Draws into mAvatarTexture through the bound framebuffer; only a result of 0 counts as a
        // drawn frame below.
        int result = STAvatarUtils.stDrawFrameNative(mAvatarTexture, mWidth, mHeight, Accelerometer.getDirection(),
                mDetectedFaces, STAvatarUtils.ST_PIX_FMT_RGBA8888, true);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        // Clears the screen, now bound again, before the avatar texture is drawn over it.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // A 2D texture rendered by GL needs no coordinate change, so the identity matrix is used.
        mAvatarDrawer.draw(mAvatarTexture, TextureDrawer.IDENTITY);
        // The recorder gets the same texture the screen shows on every live frame, whether or not
        // the SDK call succeeded.
        mVideoRecord.onRecording(mAvatarTexture, mWidth, mHeight);
        // A failed SDK draw still reaches the screen and the recorder but does not count as the
        // first frame.
        if (result == 0) {
            firstFrameDrawn();
        }
    }

    /**
     * The first frame drawn after resume(), live or clip, lets the activity uncover the view.
     */
    private void firstFrameDrawn() {
        // The flag keeps later frames from posting again until resume() clears it.
        if (!mFirstFrameShown) {
            mFirstFrameShown = true;
            EventBus.getDefault().post(new Events.FirstFrame());
        }
    }

    /**
     * Replaces the SDK's avatar with the given model, scaled and moved as its setting says.
     */
    private void loadModel(ModelConfig.ModelSetting setting) {
        // The old avatar is deleted first, so a null setting leaves the SDK with no avatar to
        // draw.
        STAvatarUtils.stDeleteAvatarObject();
        if (setting == null) {
            return;
        }
        Log.i(TAG, "load avatar " + setting.name);
        String dir = setting.getDir();
        float[] transform = new float[16];
        Matrix.setIdentityM(transform, 0);
        // Translating and then scaling post-multiplies, so a vertex is scaled first and then
        // moved. With modelSize 2 and modelTranslate (0, 0, -1), the vertex (1, 0, 0) ends at (2,
        // 0, -1).
        Matrix.translateM(transform, 0, setting.modelTranslate[0], setting.modelTranslate[1],
                setting.modelTranslate[2]);
        Matrix.scaleM(transform, 0, setting.modelSize, setting.modelSize, setting.modelSize);
        // Model, material and blend-shape paths are cut to file names, to be found by the SDK
        // under dir. The eye flag mirrors whether eye files are loaded below.
        STAvatarUtils.stCreateAvatarObject(dir, fileName(setting.fbxFilePath), setting.name,
                new String[]{fileName(setting.fbxFilePath)}, new String[]{fileName(setting.mtlFilePath)},
                transform, 1.0f, setting.textureImgs[0], new String[]{fileName(setting.bsFilePath)},
                setting.eyeFbxFilePath != null, setting.eyeMoveMode, FOCAL_LENGTH);
        // Every texture image is registered by file name under the extra object "texture".
        String[] textures = new String[setting.textureImgs.length];
        for (int i = 0; i < textures.length; i++) {
            textures[i] = fileName(setting.textureImgs[i]);
        }
        STAvatarUtils.stCreateExtraObject(dir, "texture", textures);
        // Eye models are optional; without them no "eye" object is created.
        if (setting.eyeFbxFilePath != null) {
            String[] eyes = new String[setting.eyeFbxFilePath.length];
            for (int i = 0; i < eyes.length; i++) {
                eyes[i] = fileName(setting.eyeFbxFilePath[i]);
            }
            STAvatarUtils.stCreateExtraObject(dir, "eye", eyes);
        }
        if (setting.openLighting) {
            STAvatarUtils.stSetLight(0, LIGHT_COLOR, LIGHT_DIRECTION, LIGHT_POSITION);
            STAvatarUtils.stSetEnvironmentLight(AMBIENT_COLOR);
        }
    }

    private static String fileName(String path) {
        // Keeps only the last path element: "models/cat/cat.fbx" gives "cat.fbx".
        return new File(path).getName();
    }

    public void setSavePath(String path) {
        mVideoRecord.setSavePath(path);
    }

    public void startRecord() {
        mVideoRecord.startRecord();
    }

    public void stopRecord() {
        mVideoRecord.stopRecord();
    }

    public void setVideoPath(String path) {
        mMediaPlayer.setDataSource(path);
    }

    /**
     * Shows the clip instead of the live avatar; playback starts once it is prepared.
     */
    public void prepare() {
        // Set before preparing, so the GL thread switches to the clip even if prepare fails. A
        // failure is only logged, and the view stays on the clip path.
        mPlayVideo = true;
        try {
            mMediaPlayer.prepare();
        } catch (IOException e) {
            Log.e(TAG, "prepare failed", e);
        }
    }

    public void startPlay() {
        // Also switches the display to the clip, for callers that start without prepare().
        mPlayVideo = true;
        mMediaPlayer.start();
    }

    public void pausePlay() {
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    public void stopPlay() {
        mMediaPlayer.stop();
    }

    public void seekTo(int time) {
        mMediaPlayer.seekTo(time);
    }

    public void mediaPlayerReset() {
        mMediaPlayer.reset();
    }

    public void transToDisplayView() {
        // Returns to live drawing; this call leaves the player's state untouched.
        mPlayVideo = false;
    }

    @Override
    public void onVideoPrepare() {
        // Playback starts as soon as the clip reports it is prepared, so prepare() alone is enough
        // to show a moving clip.
        mMediaPlayer.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
    }

    @Override
    public void onVideoChanged(SimpleMediaPlayer.VideoInfo info) {
    }

    @Override
    public void onVideoStart() {
    }

    @Override
    public void onVideoPause() {
    }
}
