/*
 * Wraps one shared camera that feeds preview frames to the native face detector and posts an event
 * whenever the detection result changes. Callers open and configure the camera with initCamera,
 * then bind a SurfaceTexture and start frames with setPreviewDisplayAndStart; stopCamera releases
 * the camera. Each frame goes to onPreviewFrame, where front-camera frames get a rotation derived
 * from the accelerometer before detection. The last result is kept in mDetectFaceResult, which
 * hasFace reads and resetDetectFaceResult sets back to -1.
 */
package com.sensetime.face2face;

import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import com.sensetime.avatar.STAvatarUtils;
import com.xiaomi.mimoji.MiApplication;
import com.xiaomi.mimoji.R;
import com.xiaomi.mimoji.event.Events;
import com.xiaomi.mimoji.utils.Accelerometer;
import com.xiaomi.mimoji.utils.LogUtils;
import com.xiaomi.mimoji.utils.ScreenUtils;
import com.xiaomi.mimoji.utils.ToastUtils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class CameraInstance implements Camera.PreviewCallback {
    private static final String TAG = "CameraInstance";
    /**
     * Eagerly created single instance; the private constructor keeps this the only one.
     */
    private static CameraInstance sCameraInstance = new CameraInstance();
    private Camera mCamera;

    private static final int PORTRAIT_MODE = 90;
    private int mPreviewWidth;
    private int mPreviewHeight;
    public static final int mScreenWidth;
    public static final int mScreenHeight;

    static {
        // The screen size is read once, when the class loads, and stays fixed afterwards.
        Point point = ScreenUtils.getScreenWidthAndHeight();
        mScreenWidth = point.x;
        mScreenHeight = point.y;
        LogUtils.logd(TAG, "mScreenWidth:" + mScreenWidth + ",mScreenHeight:" + mScreenHeight);
    }

    public static CameraInstance getInstance() {
        return sCameraInstance;
    }

    private CameraInstance() {
    }

    public boolean hasFace() {
        // The detector result -31 is folded into 1 in onPreviewFrame, so both count as a face
        // here.
        return mDetectFaceResult == 1;
    }

    public void initCamera(int width, int height) {

        float density = ScreenUtils.getDensityFloat();
        int dpi = Math.round(density);
        // A non-integer density is snapped to a whole factor, e.g. density 2.75 gives dpi 3, and
        // width 1080 becomes round(392.7)=393 dp times 3, which is 1179.
        if (dpi != density) {
            int oriWidthDP = Math.round(width / density);
            int oriHeightDP = Math.round(height / density);
            width = oriWidthDP * dpi;
            height = oriHeightDP * dpi;
        }

        LogUtils.log_main_step("打开相机 viewWidth:" + width + ",viewHeight:" + height);

        // An open camera is released first, so this instance never holds two camera handles.
        if (mCamera != null) {
            stopCamera();
        }
        Camera.Parameters parameters;
        try {
            mCamera = Camera.open(mCurrentCamera);
            parameters = mCamera.getParameters();
            List<Camera.Size> previewSizeList = parameters.getSupportedPreviewSizes();
            // Takes the fourth entry from the end of the supported list, or the first entry when
            // there are four or fewer; e.g. with 10 sizes this is index 6.
            Camera.Size previewSize = previewSizeList.get(previewSizeList.size() > 4 ? previewSizeList.size() - 4 : 0);
            parameters.setPreviewSize(previewSize.width, previewSize.height);

            // Kept for detection, where they are passed as height first and then width.
            mPreviewHeight = previewSize.height;
            mPreviewWidth = previewSize.width;

            Log.e(TAG, "preViewSize->width: " + previewSize.width + ", preViewSize->height: " + previewSize.height);

            parameters.setPictureFormat(ImageFormat.JPEG);
            parameters.setJpegQuality(100);
            List<String> flashList = parameters.getSupportedFlashModes();
            if (flashList != null && flashList.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }

            // Routes every preview frame to onPreviewFrame on this instance.
            mCamera.setPreviewCallback(this);
            mCamera.setDisplayOrientation(PORTRAIT_MODE);
            mCamera.setParameters(parameters);
            LogUtils.logd(TAG, "camera init finish.....");
        } catch (Exception e) {
            LogUtils.loge(TAG, e.getMessage());
            e.printStackTrace();
            // A camera that failed to open or to take its parameters is not started; the user is told.
            stopCamera();
            ToastUtils.showText(MiApplication.getContext().getString(R.string.camera_failed));
        }
    }

    public void stopCamera() {
        if (null != mCamera) {
            LogUtils.log_main_step("停止相机");
            // The preview is stopped and the callback detached before release, and the field is
            // nulled so later calls skip this block.
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    public void setPreviewDisplay(SurfaceTexture texture) {
        // Errors from binding the texture are logged and swallowed, and with no open camera
        // nothing happens.
        try {
            if (mCamera != null) {
                mCamera.setPreviewTexture(texture);
            }
        } catch (Exception e) {
            LogUtils.loge(TAG, e.getMessage());
        }

    }

    public void resetDetectFaceResult() {
        // Back to the initial value, so the next frame whose result differs from -1 posts a fresh
        // event.
        mDetectFaceResult = -1;
    }


    public void setPreviewDisplayAndStart(SurfaceTexture texture) {
        setPreviewDisplay(texture);
        if (mCamera != null) {
            mCamera.startPreview();
        }
    }

    private int mDetectFaceResult = -1;
    private int mCurrentCamera = Camera.CameraInfo.CAMERA_FACING_FRONT;

    /**
    * 检测人脸，结果变化时发送事件
    * */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {

        // XOR with 1 flips the lowest bit of the direction, swapping 0 with 1 and 2 with 3, before
        // the value is mapped to a rotation.
        int dir = Accelerometer.getDirection();
        int angle = dir ^ 1;
        int orientation;
        if (mCurrentCamera == Camera.CameraInfo.CAMERA_FACING_BACK) {
            // The back camera always passes rotation constant 1, which is ST_CLOCKWISE_ROTATE_90.
            orientation = STAvatarUtils.stDetectFace(data, STAvatarUtils.ST_PIX_FMT_NV21, 1, mPreviewHeight, mPreviewWidth, false);
        } else {
            orientation = getOrientation(angle);
            // The variable first holds the rotation and is then overwritten with the detector's
            // result.
            orientation = STAvatarUtils.stDetectFace(data, STAvatarUtils.ST_PIX_FMT_NV21, orientation, mPreviewHeight, mPreviewWidth, true);
        }

        // A return of -31 is treated the same as 1, so it reports a face.
        if (orientation == -31) {
            orientation = 1;
        }

        // An event is posted only when the result changes, and it carries true only for a result
        // of 1.
        if (orientation != mDetectFaceResult) {
            Log.d(TAG, "face result changed to:" + orientation);
            mDetectFaceResult = orientation;
            EventBus.getDefault().post(new Events.FaceChanged(orientation == 1));
        }
    }

    /**
     * Maps an angle to a rotation constant, e.g. Deg90 gives ROTATE_0; any angle that matches none
     * of the four values falls back to ROTATE_270.
     */
    private int getOrientation(int angle) {
        int orientation = STAvatarUtils.ST_CLOCKWISE_ROTATE_270;
        if (angle == Accelerometer.CLOCKWISE_ANGLE.Deg90.getValue()) {
            orientation = STAvatarUtils.ST_CLOCKWISE_ROTATE_0;
        } else if (angle == Accelerometer.CLOCKWISE_ANGLE.Deg270.getValue()) {
            orientation = STAvatarUtils.ST_CLOCKWISE_ROTATE_180;
        } else if (angle == Accelerometer.CLOCKWISE_ANGLE.Deg0.getValue()) {
            orientation = STAvatarUtils.ST_CLOCKWISE_ROTATE_270;
        } else if (angle == Accelerometer.CLOCKWISE_ANGLE.Deg180.getValue()) {
            orientation = STAvatarUtils.ST_CLOCKWISE_ROTATE_90;
        }
        return orientation;
    }
}
