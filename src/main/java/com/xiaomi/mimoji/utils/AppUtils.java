package com.xiaomi.mimoji.utils;

import android.hardware.Camera;

import com.xiaomi.mimoji.Consts;

public class AppUtils {
    private static AppUtils sInstance;

    public static synchronized AppUtils getInstance() {
        if (sInstance == null) {
            sInstance = new AppUtils();
        }
        return sInstance;
    }

    /**
     * With the check on, only a phone whose camera CAMERA_FACING_FRONT faces the front is
     * supported, since CameraInstance opens the camera with that id.
     */
    public boolean supportPhone() {
        if (!Consts.isCheckSupportPhone) {
            return true;
        }
        int cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
        if (Camera.getNumberOfCameras() <= cameraId) {
            return false;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }
}
