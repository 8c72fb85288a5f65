/*
 * Shows the camera preview on demand: the renderer draws only when the camera's SurfaceTexture
 * reports a new frame, so the GL thread idles between frames. The GL texture and SurfaceTexture
 * are made in onSurfaceCreated. The camera is opened and pointed at that SurfaceTexture in
 * onSurfaceChanged, and onDrawFrame copies the latest frame to the screen.
 */
package com.sensetime.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.sensetime.face2face.CameraInstance;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Shows the front camera's preview. The camera is opened on the GL thread once the surface has
 * its size, and its frames reach CameraInstance.onPreviewFrame for face detection.
 */
public class CameraGLView extends GLSurfaceView implements GLSurfaceView.Renderer,
        SurfaceTexture.OnFrameAvailableListener {
    private final float[] mTexMatrix = new float[16];
    private SurfaceTexture mSurfaceTexture;
    private TextureDrawer mDrawer;
    private int mTextureId;

    public CameraGLView(Context context) {
        this(context, null);
    }

    public CameraGLView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
        setRenderer(this);
        // In this mode a draw happens only on requestRender from onFrameAvailable or on a surface
        // change.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public void resume() {
        onResume();
    }

    public void pause() {
        // The camera is stopped before the GL thread pauses, so it no longer feeds a
        // SurfaceTexture whose context is going away.
        CameraInstance.getInstance().stopCamera();
        onPause();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        mTextureId = TextureDrawer.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        mSurfaceTexture = new SurfaceTexture(mTextureId);
        mSurfaceTexture.setOnFrameAvailableListener(this);
        mDrawer = new TextureDrawer(true);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        // Runs on every size change, giving the camera the view size before its preview starts
        // into mSurfaceTexture.
        CameraInstance.getInstance().initCamera(width, height);
        CameraInstance.getInstance().setPreviewDisplayAndStart(mSurfaceTexture);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Must run on the GL thread; the matrix it yields maps the quad's coordinates onto the
        // camera frame.
        mSurfaceTexture.updateTexImage();
        mSurfaceTexture.getTransformMatrix(mTexMatrix);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        mDrawer.draw(mTextureId, mTexMatrix);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // May be called on any thread; requestRender only queues a draw on the GL thread.
        requestRender();
    }
}
