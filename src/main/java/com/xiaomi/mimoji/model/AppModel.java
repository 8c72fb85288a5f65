/*
 * Sets up and drives the app's capture flow through one shared instance, with a status machine
 * that gates each step. init must run first, because it creates the UI handler, the RecordManager
 * and the WorkThread that initSdk posts to. initSdk then copies model assets, loads the native
 * libraries, checks the license and creates the tracker on that worker thread. Finally it moves to
 * STATE_READY on the main thread and posts InitFinished over EventBus. From READY, startRecord,
 * stopRecord, startPreview, mixEmoji and mixFinished advance the status, and backToRecord returns
 * it to READY.
 */
package com.xiaomi.mimoji.model;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sensetime.avatar.STAvatarHelper;
import com.sensetime.avatar.STAvatarUtils;
import com.sensetime.face2face.CameraInstance;
import com.sensetime.view.ARDisplayGLView;
import com.xiaomi.mimoji.Statistics;
import com.xiaomi.mimoji.event.Events;
import com.xiaomi.mimoji.model.ModelConfig.ModelSetting;
import com.xiaomi.mimoji.model.convert.AudioConverter;
import com.xiaomi.mimoji.model.record.RecordManager;
import com.xiaomi.mimoji.model.videoplayer.VideoAudioMixer;
import com.xiaomi.mimoji.utils.FileUtils;
import com.xiaomi.mimoji.utils.LogUtils;
import com.xiaomi.mimoji.utils.ToastUtils;

import org.greenrobot.eventbus.EventBus;

public class AppModel {
    private static final String TAG = "AppModel";
    /**
     * Values rise along the flow; isInited and isRecordingOrMixing compare against them, so a new
     * value has to fit those checks.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_INIT = 1;
    public static final int STATE_READY = 2;
    public static final int STATE_RECORDING = 3;
    public static final int STATE_RECORD_FINISHED = 4;
    public static final int STATE_MIXING = 5;
    public static final int STATE_MIX_FINISHED = 6;

    /**
     * Created eagerly when the class loads and never reassigned, so instance() does not return
     * null; its fields stay empty until init runs.
     */
    private static AppModel sInstance = new AppModel();
    private ARDisplayGLView mARDisplayGLView = null;

    public static AppModel instance() {
        return sInstance;
    }

    private Context mContext;
    /**
     * Starts at STATE_NONE, which is 0 and also the int default, and changes only through
     * setState.
     */
    private int mStatus;
    private ModelSetting mCurrentModelSetting;
    private Handler mUiHandler;

    private RecordManager mRecordManager;
    private ModelConfig mModelConfig;
    private WorkThread workThread;
    private String mCurrentMp4Path;
    private String mCurrentMp3Path;
    private String mCurrentMixPath;
    private String mCurrentVoiceCategory;

    private void setState(int status) {
        this.mStatus = status;
    }

    public void setDisplayGLView ( ARDisplayGLView gl_view ) {
        mARDisplayGLView = gl_view;
    }

    public boolean isInited() {
        // True for statuses 2 through 6, that is from STATE_READY onward, and false while
        // initSdk's background work is still running.
        return !(mStatus == STATE_NONE || mStatus == STATE_INIT);
    }

    public boolean isRecordingOrMixing() {
        // Covers statuses 3 to 5; STATE_MIX_FINISHED counts as idle again.
        return mStatus == STATE_RECORDING || mStatus == STATE_RECORD_FINISHED || mStatus == STATE_MIXING;
    }

    public void init(Context context) {
        // Runs only once: a second call returns at once, even while the status is still
        // STATE_INIT, without recreating the handler, recorder or worker thread.
        if (mStatus != STATE_NONE) {
            return;
        }
        LogUtils.log_main_step("AppModel初始化开始");
        setState(STATE_INIT);
        mContext = context;
        // Bound to the main looper, so work posted here, such as the READY transition and mix
        // completion, runs on the UI thread whichever thread posts it.
        mUiHandler = new Handler(Looper.getMainLooper());
        mRecordManager = new RecordManager(mContext);

        setCurrentMp4Path(FileUtils.getMp4Path());
        AudioConverter.load(mContext, null);

        mRecordManager.init();

        // The worker is started here so that initSdk can post to its handler; before init,
        // workThread is still null.
        workThread = new WorkThread(context);
        workThread.start();
    }

    public void initSdk(){
        Statistics.initStatistics();

        // Everything in this task runs on the worker thread, so asset copying, library loading and
        // tracker creation do not block the caller.
        workThread.getHandler().post(new Runnable() {
            @Override
            public void run() {
                ModelConfig modelConfig = ModelConfig.instance();

                for (int i = 0; i < modelConfig.getModelCount(); i++) {
                    ModelSetting setting = modelConfig.getSettingAtIndex(i);
                    // Only a missing versioned folder triggers a copy. For mitu at version 3 the
                    // check is gBaseDir/mitu/3/, so raising a setting's version makes the path new
                    // and the assets are copied again.
                    if (!setting.isFolderExisted()) {
                        setting.removeParentFolder(); //如果出现异常copy到一半，还是创建目标temp文件夹会失败
                        // Assets go into temp_<version> and are renamed to <version> only on
                        // success, so the folder tested above exists only after a full copy. A
                        // failed copy leaves no versioned folder, and the copy is tried again on
                        // the next initSdk.
                        boolean copySuccess = FileUtils.copyAssetsToDst(mContext, setting.name, setting.getTempDir());
                        if (copySuccess) {
                            LogUtils.logw(TAG, "=== model resource copy succeeded, " + setting.name);
                            FileUtils.renameFile(setting.getTempDir(), setting.getDir());
                        } else {
                            LogUtils.logw(TAG, "=== model resource copy failed, " + setting.name);
                        }
                    }
                }

                // Index 0 is the first setting built by ModelConfig.init; this also posts
                // ModelChanged before the native libraries are loaded.
                setCurrentModel(0);

                // note: 名字一定不要出错!!!
                System.loadLibrary("st_avatar_jni");
                System.loadLibrary("st_avatar");

                AssetManager assetManager = mContext.getAssets();
                String CreateHandler = mContext.getFilesDir().getAbsolutePath();
                Log.i("CreateHandler ", CreateHandler);
                // A non-zero result only shows a toast; setup carries on and still reaches
                // STATE_READY.
                int ret = STAvatarUtils.stCheckLicense(assetManager, CreateHandler, mContext, null, null);
                Log.i("stCheckLicense ", "" + ret);

                if(0 != ret){
                    ToastUtils.showText("licence验证失败");
                }

                // Alternating key and path entries for the tracker: a core model and a face
                // detection model.
                String[] paths = new String[] { "core", STAvatarHelper.AVATAR_CORE_MODEL, "detect", STAvatarHelper.FACE_DETECT_MODEL_PATH };
                STAvatarUtils.stCreateTrackerHandler(paths);

                // The READY status is set on the main thread just before InitFinished is posted,
                // so listeners reacting to the event already see isInited() true.
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LogUtils.log_main_step("AppModel初始化结束");

                        setState(STATE_READY);

                        EventBus.getDefault().post(new Events.InitFinished());
                    }
                });
            }
        });
    }

    public ModelSetting getCurrentModelSetting() {
        return mCurrentModelSetting;
    }


    /**
     * Returns false and posts no ModelChanged for an out-of-range index, since getSettingAtIndex
     * then yields null.
     */
    public boolean setCurrentModel(int index) {
        boolean success = false;
        ModelSetting setting = ModelConfig.instance().getSettingAtIndex(index);
        if (setting != null) {
            mCurrentModelSetting = setting;
            EventBus.getDefault().post(new Events.ModelChanged());
            success = true;
        }
        return success;
    }

    public boolean faceDetected() {
        return CameraInstance.getInstance().hasFace();
    }

    public void resetDetectFaceResult() {
        // Resets the camera's face result on the main thread after a 100 ms delay rather than
        // immediately.
        mUiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CameraInstance.getInstance().resetDetectFaceResult();
            }
        }, 100);
    }

    public void startRecord() {
        Log.i(TAG, "startPlay record!");
        // Recording starts only from STATE_READY; the voice recorder and the GL view both start in
        // this one call.
        if (mStatus != STATE_READY) {
            Log.d(TAG, "startPlay record not in ready status");
            return;
        }
        mRecordManager.startRecord();
        setState(STATE_RECORDING);

        // 开始进行余差生成
        mARDisplayGLView.startRecord();
    }

    public void stopRecord() {
        Log.i(TAG, "stopPlay record!");
        // Only acts while recording; it leaves STATE_RECORD_FINISHED, which startPreview requires.
        if (mStatus != STATE_RECORDING) {
            Log.d(TAG, "stopPlay record but not in recording status");
            return;
        }
        mRecordManager.stopRecord();
        setState(STATE_RECORD_FINISHED);

        // 余差录制结束
        mARDisplayGLView.stopRecord();
    }

    public void startPreview() {
        Log.i(TAG, "overview");
        // Needs a finished recording; it plays the voice without changing the status.
        if (mStatus != STATE_RECORD_FINISHED) {
            Log.d(TAG, "overview but not in record finished status");
            return;
        }
        mRecordManager.playVoiceFirst();
    }

    public void setChangeIndex(int index) {
        mRecordManager.setChangeIndex(index);
    }

    public void pauseVoice() {
        if (mRecordManager == null || mStatus == STATE_RECORDING) {
            return;
        }
        mRecordManager.pausePlay();
    }

    public void resumeVoice() {
        if (mRecordManager == null || mStatus != STATE_RECORDING) {
            return;
        }
    }

    public void playVoice(){
        mRecordManager.playVoice();
    }

    public void prepareAndPlay(boolean foreground) {
        // The voice is saved in both cases; playback follows only when foreground is true.
        mRecordManager.saveTempVoice();
        if (foreground)
            mRecordManager.playVoice();
        else
            Log.d("BIBU", "save finished but not in foreground");
    }

    public void saveEmoji() {
        mRecordManager.pausePlay();
        mRecordManager.saveToMp3();
    }

    public void mixEmoji() {
        Log.i(TAG, "mix emoji");
        // A new output path is taken on each call; the inputs are the MP4 path set in init and the
        // MP3 path last given to setCurrentMp3Path.
        mCurrentMixPath = FileUtils.getMixPath();
        VideoAudioMixer mixer = VideoAudioMixer.createMixer(mCurrentMp4Path, mCurrentMp3Path, mCurrentMixPath);
        // The status becomes STATE_MIXING before the mixer runs, so isRecordingOrMixing reports
        // true from here until mixFinished moves it on.
        setState(STATE_MIXING);
        mixer.run();
    }

    public void mixFinished() {
        // Posted to the main thread, so the status change and the MixFinished event, which carries
        // the path chosen in mixEmoji, happen there whichever thread calls this.
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                setState(STATE_MIX_FINISHED);
                EventBus.getDefault().post(new Events.MixFinished(mCurrentMixPath));
            }
        });
    }

    public Handler getUiHandler() {
        return mUiHandler;
    }

    public void backToRecord() {
        // Pauses preview playback before going back to READY, so a new recording can start.
        pauseVoice();
        setState(STATE_READY);
    }

    public RecordManager getRecordManager() {
        return  mRecordManager;
    }

    public WorkThread getWorkThread() {
        return workThread;
    }
    public void setCurrentMp3Path(String path) {
        mCurrentMp3Path = path;
    }

    public void setCurrentMp4Path(String path) {
        mCurrentMp4Path = path;
    }

    public String getCurrentMixPath() {
        return  mCurrentMixPath;
    }

    public String getCurrentVoiceCategory() {
        // Returns an empty string rather than null when no category has been set.
        return mCurrentVoiceCategory == null ? "" : mCurrentVoiceCategory;
    }

    public void setCurrentVoiceCategory(String category) {
        mCurrentVoiceCategory = category;
    }

    public boolean isRecordingState() {
        if (mStatus == STATE_RECORDING) {
            return  true;
        }
        return false;
    }
}
