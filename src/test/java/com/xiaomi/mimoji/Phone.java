package com.xiaomi.mimoji;

import android.Manifest;
import android.hardware.Camera;

import com.sensetime.face2face.CameraInstance;
import com.sensetime.view.ARDisplayGLView;
import com.sensetime.view.CameraGLView;
import com.xiaomi.mimoji.manager.MiCTAManager;
import com.xiaomi.mimoji.model.AppModel;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The emulated phone for the tests and the start: its cameras, a fresh app process, and the
 * user's and the system's answers.
 */
public class Phone {
    public static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};

    /**
     * A back camera with id 0 and, when asked, a front camera with id 1.
     */
    public static void addCameras(boolean front) {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        if (front) {
            Camera.CameraInfo frontInfo = new Camera.CameraInfo();
            frontInfo.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(1, frontInfo);
        }
    }

    /**
     * The app's process-wide singletons start anew and the application is created again, as in a
     * new process.
     */
    public static void newProcess() throws Exception {
        // The old process's recording ends with it, so its recorder posts nothing into the new one.
        if (AppModel.instance().isRecordingState()) {
            AppModel.instance().getRecordManager().stopRecord();
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("AudioRecorder")) {
                thread.join(5000);
            }
        }
        set(AppModel.class, "sInstance", new AppModel());
        set(MiCTAManager.class, "sInstance", null);
        set(EventBus.class, "defaultInstance", null);
        Constructor<CameraInstance> camera = CameraInstance.class.getDeclaredConstructor();
        camera.setAccessible(true);
        set(CameraInstance.class, "sCameraInstance", camera.newInstance());
        ((MiApplication) RuntimeEnvironment.getApplication()).onCreate();
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Starts the launcher activity on a phone with a front camera, accepts the agreement and lets
     * the system grant the permissions, then waits until the SDK is ready and the GL views exist.
     */
    public static ActivityController<MainActivity> startReady() throws Exception {
        newProcess();
        addCameras(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnLayoutCtaOk).performClick();
        grantPermissions(activity);
        waitFor(() -> activity.findViewById(R.id.ar_display) != null);
        return controller;
    }

    /**
     * Starts the camera view's renderer as its GL thread would, which opens the front camera.
     */
    public static void startCamera(MainActivity activity) {
        CameraGLView view = activity.findViewById(R.id.gl_camera);
        view.onSurfaceCreated(null, null);
        view.onSurfaceChanged(null, 720, 1280);
    }

    /**
     * Creates the avatar view's surface as its GL thread would.
     */
    public static ARDisplayGLView startDisplay(MainActivity activity) {
        ARDisplayGLView view = activity.findViewById(R.id.ar_display);
        view.onSurfaceCreated(null, null);
        view.onSurfaceChanged(null, 720, 1280);
        return view;
    }

    /**
     * The camera hands the app an NV21 frame of its preview size: a bright centre before a dark
     * border when a face is there, one flat grey otherwise.
     */
    public static void cameraFrame(boolean face) throws Exception {
        Field field = CameraInstance.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(CameraInstance.getInstance());
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                boolean centre = x > size.width / 3 && x < size.width * 2 / 3 && y > size.height / 3 && y < size.height * 2 / 3;
                frame[y * size.width + x] = (byte) (face ? (centre ? 220 : 30) : 128);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
    }

    public static void grantPermissions(MainActivity activity) {
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        activity.onRequestPermissionsResult(100, PERMISSIONS, new int[]{0, 0, 0});
    }

    /**
     * Lets the phone's clock run with real time, so that delayed work on the main and the work
     * thread comes due, until the condition holds.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.nanoTime() + 20_000_000_000L;
        while (System.nanoTime() < end) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.call());
    }
}
