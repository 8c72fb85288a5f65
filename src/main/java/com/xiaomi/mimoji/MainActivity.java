/*
 * Runs the single screen of an AR capture app. It first checks that the phone is supported and
 * that the CTA agreement is accepted, then inflates the layout, requests permissions and starts
 * the SDK. It inflates the AR display and camera GL views only once AppModel reports it is
 * initialised and the activity is in the foreground. Recording is driven by RecordButton
 * callbacks, and once both SaveMp4Finished and ConvertWavFinished arrive, the record bar gives way
 * to a preview panel with four voice choices whose save and share actions end in MixFinished or
 * SaveFailed. EventBus handlers run on the main thread and share state with the click listeners
 * through fields such as voiceIndex, mInPlayState and the two process-finished flags.
 */
package com.xiaomi.mimoji;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sensetime.view.ARDisplayGLView;
import com.sensetime.view.CameraGLView;
import com.xiaomi.mimoji.adapter.ModeAdapter;
import com.xiaomi.mimoji.adapter.data.ModeItem;
import com.xiaomi.mimoji.dialog.SupportPhoneDialog;
import com.xiaomi.mimoji.event.Events;
import com.xiaomi.mimoji.manager.MiCTAManager;
import com.xiaomi.mimoji.manager.PermissionManager;
import com.xiaomi.mimoji.model.AppModel;
import com.xiaomi.mimoji.model.ModelConfig;
import com.xiaomi.mimoji.utils.Accelerometer;
import com.xiaomi.mimoji.utils.AppUtils;
import com.xiaomi.mimoji.utils.CommonUtils;
import com.xiaomi.mimoji.utils.FileUtils;
import com.xiaomi.mimoji.utils.LogUtils;
import com.xiaomi.mimoji.utils.ScreenUtils;
import com.xiaomi.mimoji.utils.SharedPreferencesUtils;
import com.xiaomi.mimoji.utils.UiUtils;
import com.xiaomi.mimoji.views.ChangeVoiceView;
import com.xiaomi.mimoji.views.LayoutLoading;
import com.xiaomi.mimoji.views.LayoutShare;
import com.xiaomi.mimoji.views.RecordButton;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends Activity {
    private static final String TAG = "AppModel";

    private ImageView imgReplay;
    private ARDisplayGLView mArDisplayGLView;
    private CameraGLView mCameraGLView;
    private ModeAdapter mModeAdapter;
    private PermissionManager permissionManager;
    /**
     * Time of the back press that last showed the exit toast; a second press within 2000 ms of it
     * exits the process.
     */
    private long mFirstKeyDownTime;
    /**
     * Set once by tryInitSurface so the view stubs are inflated only once; onResume also reads it
     * to know whether the GL views exist and can be resumed.
     */
    private boolean mSurfaceViewInited;
    /**
     * True between onResume and onPause. tryInitSurface requires it, and onRecordEnd shows the
     * loading overlay only while it is true.
     */
    private boolean mIsInForeground;
    private LayoutLoading layoutLoading;
    private LayoutShare layoutShare;

    private TextView tvSave;
    /**
     * Set only after permissions are granted through the dialog. If permissions were already
     * granted it stays 0, so hideSplashFromHasFace measures elapsed time from the epoch and hides
     * the splash on the first detected face.
     */
    private long mShowSplashStartTime;
    private View splashTipView;
    private PowerManager.WakeLock mWakeLock;
    private View mLayoutOverview;
    /**
     * Null until initPreviewBottom runs; holds the four voice views in layout order, so an index
     * here is the same value as voiceIndex and the change index passed to AppModel.
     */
    private ArrayList<ChangeVoiceView> arrVoice;
    private View mRecordBottom;
    private TextView mTvTime;
    private View mErrorTipView;
    private AlphaAnimation mErrorHideAnimation;
    private TextView mErrorTextView;
    private RecordButton mRecordButton;
    private ImageView mImgMoreInfo, mImgMoreMask;
    private TextView mTvPrivacy;
    private RelativeLayout mLayoutMoreInfo;
    private View mDisplayCoverView;

    /**
     * Position in arrVoice of the selected voice; mediaProcessFinished resets it to 0 for each new
     * recording.
     */
    private int voiceIndex = 0;
    /**
     * Last adapter selection seen by mChangeModelListener, used to tell a real model switch from a
     * click on the current model.
     */
    private int modelIndex = 0;
    /**
     * This flag and the one below are set by separate events; mediaProcessFinished continues only
     * when both are true and then clears both, so the two events may arrive in either order.
     */
    private boolean mAudioProcessFinished = false;
    private boolean mVideoProcessFinished = false;
    /**
     * True from the end of processing until Back is pressed; onPause uses it to pause preview
     * playback and show the replay button.
     */
    private boolean mInPlayState = false;
    /**
     * Handles the Back, Save, Share, Replay, more-info, privacy and mask controls, telling them
     * apart by view id.
     */
    private View.OnClickListener mCommonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.i(TAG, "common click");

            if (v.getId() == R.id.tvBack) {

                // Back leaves the preview: playback is stopped before the media player is reset,
                // and the display view is then switched back to the live view.
                mInPlayState = false;
                AppModel.instance().backToRecord();
                mRecordBottom.setVisibility(View.VISIBLE);
                if (mLayoutOverview != null) {
                    mLayoutOverview.setVisibility(View.GONE);
                }
                imgReplay.setVisibility(View.GONE);
                mArDisplayGLView.stopPlay();
                mArDisplayGLView.mediaPlayerReset();
                mArDisplayGLView.transToDisplayView();
                setModeCover(false);
                mRecordButton.hideMask();
                // re-evaluate the face error tip for the record state
                onMessageEvent(new Events.FaceChanged(AppModel.instance().faceDetected()));
                Statistics.reportClickEvent("Back");
            } else if (v.getId() == R.id.tvSave) {
                //保存,保存以选择的语音
                if (voiceIndex < arrVoice.size()) {
                    ChangeVoiceView voiceView = arrVoice.get(voiceIndex);
                    AppModel.instance().setCurrentVoiceCategory(voiceView.getVoiceCategory());
                    // A voice that is already saved is skipped, so its mix is not redone; the
                    // saved mark is set on the view by the MixFinished handler.
                    if (!voiceView.getSave()) {
                        saveEmoji(false);
                        Statistics.reportClickEvent("SaveEmoji_" + voiceView.getVoiceCategory());
                    }
                }

            } else if (v.getId() == R.id.tvShare) {
                if (voiceIndex < arrVoice.size()) {
                    ChangeVoiceView voiceView = arrVoice.get(voiceIndex);
                    AppModel.instance().setCurrentVoiceCategory(voiceView.getVoiceCategory());
                    Statistics.reportClickEvent("ShareClick_" + voiceView.getVoiceCategory());
                    // An already saved voice opens the share panel directly. Otherwise
                    // saveEmoji(true) stores the share flag on the loading layout, and MixFinished
                    // opens the panel once the save completes.
                    if (voiceView.getSave()) {
                        initShare();
                        layoutShare.moveIn();
                    } else {
                        saveEmoji(true);
                    }
                }
            } else if (v.getId() == R.id.imgReplay) {
                startPreview();

                Statistics.reportClickEvent("Replay_" + AppModel.instance().getCurrentVoiceCategory());
            } else if (v.getId() == R.id.imgMoreInfo) {
                // The more-info stub is inflated on the first click only. The privacy and mask
                // views inside it are routed back through this same listener.
                if (mLayoutMoreInfo == null) {
                    ViewStub viewStub = findViewById(R.id.stub_more_info);
                    mLayoutMoreInfo = (RelativeLayout) viewStub.inflate();
                    mTvPrivacy = mLayoutMoreInfo.findViewById(R.id.tvPrivacy);
                    mImgMoreMask = mLayoutMoreInfo.findViewById(R.id.imgMoreMask);
                    mTvPrivacy.setOnClickListener(mCommonListener);
                    mImgMoreMask.setOnClickListener(mCommonListener);
                }
                mLayoutMoreInfo.setVisibility(View.VISIBLE);
                mImgMoreInfo.setVisibility(View.GONE);
            } else if (v.getId() == R.id.tvPrivacy) {
                // Hides the more-info panel and restores its button before handing the privacy
                // page to whatever app handles ACTION_VIEW.
                mLayoutMoreInfo.setVisibility(View.GONE);
                mImgMoreInfo.setVisibility(View.VISIBLE);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                String url = "http://www.vendor.example/res/doc/privacy/cn.html";
                Uri content_url = Uri.parse(url);
                intent.setData(content_url);
                startActivity(intent);
            } else if (v.getId() == R.id.imgMoreMask) {
                mLayoutMoreInfo.setVisibility(View.GONE);
                mImgMoreInfo.setVisibility(View.VISIBLE);
            }
        }
    };
    /**
     * Finds the clicked view by identity in arrVoice, selects it and deselects the rest. It then
     * passes the index to AppModel, updates the Save button and restarts the preview. A view not
     * found in the list leaves voiceIndex unchanged.
     */
    private View.OnClickListener mChangeVoiceListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.i(TAG, "model click");

            for (int index = 0; index < arrVoice.size(); index++) {
                ChangeVoiceView voiceView = arrVoice.get(index);
                if (voiceView == view) {
                    voiceView.setSelect(true);
                    voiceIndex = index;
                    Statistics.reportClickEvent("VoiceClick_" + voiceView.getVoiceCategory());
                    AppModel.instance().setCurrentVoiceCategory(voiceView.getVoiceCategory());
                } else {
                    voiceView.setSelect(false);
                }
            }
            //设置变声类型
            AppModel.instance().setChangeIndex(voiceIndex);
            //更新当前save状态
            setSaveState(arrVoice.get(voiceIndex).getSave());

            startPreview();

        }
    };
    /**
     * Reads the selection from the adapter after the adapter has handled the click. Only a changed
     * selection hides the error tip, reports the click and resets face detection, while modelIndex
     * is updated either way.
     */
    private View.OnClickListener mChangeModelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int currentModelIndex = mModeAdapter.getSelectIndex();
            if (modelIndex != currentModelIndex) {
                hideErrorTip();
                ModelConfig.ModelSetting modelSetting = AppModel.instance().getCurrentModelSetting();
                if (modelSetting != null) {
                    Statistics.reportClickEvent("ModelClick_" + modelSetting.name);
                }
                AppModel.instance().resetDetectFaceResult();
            }
            modelIndex = currentModelIndex;
        }
    };

    /**
     * Drives the countdown label and the mode-list cover during recording, and shows the loading
     * overlay when recording ends.
     */
    private RecordButton.RecordListener mRecordListener = new RecordButton.RecordListener() {

        @Override
        public void onRecordStart() {
            mTvTime.setVisibility(View.VISIBLE);
            // Shows the starting countdown of 10 seconds with the same formatter that onTimeChange
            // uses for the seconds left.
            mTvTime.setText(CommonUtils.formatRecordTime(10));
            // Covers the mode list while recording. mediaProcessFinished, Back and onResume remove
            // the cover.
            setModeCover(true);
        }

        @Override
        public void onRecordEnd() {
            mTvTime.setVisibility(View.GONE);

            // When recording ends because the activity went to the background, no overlay is
            // shown, since onPause clears mIsInForeground first.
            if (mIsInForeground) {
                initLoading();
                layoutLoading.setLoadMode(LayoutLoading.LoadMode.RECORD);
                layoutLoading.startLoading();
            }
        }

        @Override
        public void onTimeChange(int timeLeftInSecond) {
            mTvTime.setText(CommonUtils.formatRecordTime(timeLeftInSecond));
        }
    };
    /**
     * Null until initUi creates it; onResume starts it and onPause stops it.
     */
    public Accelerometer mAcc;
    private boolean isVideoViewCreated = false;
    /**
     * Tracks whether mCtaListener is registered, so repeated CTA checks do not add a second
     * listener.
     */
    private boolean isAddCTAListener = false;
    private MiCTAManager.CTAListener mCtaListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.log_main_step("MainActivity.onCreate");
        // A light status bar needs API 23 or higher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        EventBus.getDefault().register(this);
        if (checkPhoneModel()) {
            checkCTA();
        }
    }

    /**
     * Runs from checkCTA when the agreement is already accepted, or from the CTA onAccept
     * callback. setContentView must come before initView, because initView looks up views in that
     * layout.
     */
    private void initUi() {
        LogUtils.log_main_step("初始化R.layout.activity_main布局");
        setContentView(R.layout.activity_main);

        mAcc = new Accelerometer(getApplicationContext());

        initView();
        ScreenUtils.initErrorMarginTop();
        // FULL_WAKE_LOCK keeps the screen on. handleWakeLock acquires it only while a face is
        // detected and releases it otherwise.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "MAIN");

        }

        // With permissions already granted, the SDK starts here and no splash timer is posted, so
        // the splash then hides only through a detected face.
        if (PermissionManager.isAllPermissionGranted(this)) {
            AppModel.instance().initSdk();
        } else {

            PermissionManager.requestPermission(this);
        }

    }

    /**
     * Shows the support dialog and returns false when AppUtils rejects the device; onCreate then
     * skips everything else.
     */
    private boolean checkPhoneModel() {
        if (!AppUtils.getInstance().supportPhone()) {
            SupportPhoneDialog.showSupport(this);
            return false;
        }
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mArDisplayGLView != null) {
            EventBus.getDefault().register(mArDisplayGLView);

        }
        // Brings the wake lock in line with the current face state when the activity becomes
        // visible.
        handleWakeLock(AppModel.instance().faceDetected());
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.log_main_step("MainActivity.onResume");
        mIsInForeground = true;
        if (mAcc != null) {
            mAcc.start();
        }

        // Resumes the GL views only if they already exist. On the first resume, tryInitSurface
        // below creates them and resumes them itself, so they are not resumed twice.
        if (mSurfaceViewInited) {
            Statistics.recordMainPageStart(this);
            if (mArDisplayGLView != null) {
                mArDisplayGLView.resume();
            }
            if (mCameraGLView != null) {
                mCameraGLView.resume();
            }


        }
        tryInitSurface();
        // Clears any mode cover left over from a recording that was cut short.
        setModeCover(false);
        AppModel.instance().resumeVoice();
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtils.log_main_step("MainActivity.onPause");
        mIsInForeground = false;
        if (mAcc != null) {
            mAcc.stop();
        }
        if (mArDisplayGLView != null) {
            // In preview, playback is paused and the replay button is shown, so the user restarts
            // playback by hand after returning.
            if (mInPlayState) {
                mArDisplayGLView.pausePlay();
                imgReplay.setVisibility(View.VISIBLE);
            }
            mArDisplayGLView.pause();
        }

        if (mCameraGLView != null) {
            mCameraGLView.pause();
        }

        if (mErrorTipView != null) {
            mErrorTipView.clearAnimation();
        }
        if (mErrorHideAnimation != null) {
            mErrorHideAnimation.cancel();
        }
        if (layoutLoading != null) {
            layoutLoading.endLoading();
        }
        AppModel.instance().pauseVoice();

        Statistics.recordPageEnd();
        // Puts the cover back over the GL surface; the FirstFrame event hides it again once
        // rendering resumes.
        if (mDisplayCoverView != null) {
            mDisplayCoverView.setVisibility(View.VISIBLE);
        }
        // Stops a recording in progress. Because mIsInForeground is already false, onRecordEnd, if
        // it runs now, does not show the loading overlay.
        if (AppModel.instance().isRecordingState()) {
            mRecordButton.stopRecord();
        }


    }

    /**
     * Checks isHeld before each call, so repeated face events never stack acquisitions on the
     * lock, which is reference counted by default, and never release a lock that is not held.
     */
    private void handleWakeLock(boolean acquire) {
        if (mWakeLock != null) {
            if (acquire && !mWakeLock.isHeld()) {
                mWakeLock.acquire();
            } else if (!acquire && mWakeLock.isHeld()) {
                mWakeLock.release();
            }

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes a visible share panel. Otherwise it needs a double press: with
        // mFirstKeyDownTime at 0, a press at time 10000 shows the toast and stores 10000, and a
        // press at 11500 is 1500 ms later, at most 2000 ms, so the process exits.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (layoutShare != null && layoutShare.getVisibility() == View.VISIBLE) {
                layoutShare.moveOut();
                return true;
            }
            long secondKeyDownTime = System.currentTimeMillis();
            if (secondKeyDownTime - mFirstKeyDownTime > 2000) {

                UiUtils.showToast(MainActivity.this, "Hit back button again to close the application...");
                mFirstKeyDownTime = secondKeyDownTime;
            } else {
                System.exit(0);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStop() {
        super.onStop();
        UiUtils.Log("stop");
        if (mArDisplayGLView != null) {
            // Paired with the registration in onStart, so the display view gets no events while
            // the activity is stopped.
            EventBus.getDefault().unregister(mArDisplayGLView);
        }
        // Always releases the wake lock when the activity stops, whatever the face state.
        handleWakeLock(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
        MiCTAManager.getInstance().removeListener(mCtaListener);
    }


    /**
     * Looks up tvSave on first use. It switches the text and the top compound icon between the
     * saved and unsaved states.
     */
    private void setSaveState(boolean state) {
        if (tvSave == null) {
            tvSave = findViewById(R.id.tvSave);
        }
        Drawable saveIcon;
        if (state) {
            saveIcon = getResources().getDrawable(R.drawable.saved);
            tvSave.setText("Saved");
        } else {
            saveIcon = getResources().getDrawable(R.drawable.save);
            tvSave.setText("Save");
        }

        tvSave.setCompoundDrawablesWithIntrinsicBounds(null, saveIcon, null, null);

    }

    /**
     * Rewinds the recorded video to the start before playing, and starts the voice track through
     * AppModel at the same time.
     */
    private void startPreview() {
        mArDisplayGLView.seekTo(0);
        mArDisplayGLView.startPlay();

        AppModel.instance().playVoice();

        if (imgReplay != null) {
            imgReplay.setVisibility(View.GONE);
        }
    }

    /**
     * Pauses the video and shows the replay button so playback can be restarted after the save.
     * The share flag is stored on the loading layout and read back by the MixFinished handler.
     */
    private void saveEmoji(boolean share) {
        mArDisplayGLView.pausePlay();
        imgReplay.setVisibility(View.VISIBLE);
        AppModel.instance().saveEmoji();
        initLoading();
        layoutLoading.setLoadMode(LayoutLoading.LoadMode.SAVE);
        layoutLoading.setShare(share);
        layoutLoading.startLoading();

    }

    /**
     * Builds one horizontal mode item per ModelConfig entry, using each model's icon.
     */
    private void initModeList() {
        RecyclerView modeRecyclerView = findViewById(R.id.mode_recycler_view);
        mModeAdapter = new ModeAdapter();
        LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        modeRecyclerView.setLayoutManager(llm);
        modeRecyclerView.setAdapter(mModeAdapter);
        mModeAdapter.setItemClickListener(mChangeModelListener);
        List<ModeItem> modeItems = new ArrayList<>();
        for (int i = 0; i < ModelConfig.instance().getModelCount(); i++) {
            ModelConfig.ModelSetting setting = ModelConfig.instance().getSettingAtIndex(i);
            int drawRes = setting.iconResId;
            // The first mode starts selected, matching modelIndex starting at 0.
            modeItems.add(new ModeItem(drawRes, i == 0));
        }
        mModeAdapter.setItems(modeItems);
    }

    /**
     * Inflates the preview stub only once, guarded by mLayoutOverview. Back, Save and Share live
     * inside that stub, so they can be found only after inflation.
     */
    private void initPreviewBottom() {
        if (mLayoutOverview == null) {
            ViewStub viewStub = findViewById(R.id.stub_preview);
            mLayoutOverview = viewStub.inflate();
            arrVoice = new ArrayList<>();
            int[] voiceId = {R.id.changeVoice1, R.id.changeVoice2, R.id.changeVoice3, R.id.changeVoice4};
            for (int id : voiceId) {
                ChangeVoiceView changeVoiceView = mLayoutOverview.findViewById(id);
                changeVoiceView.setOnClickListener(mChangeVoiceListener);

                arrVoice.add(changeVoiceView);

            }
            findViewById(R.id.tvBack).setOnClickListener(mCommonListener);
            findViewById(R.id.tvSave).setOnClickListener(mCommonListener);
            findViewById(R.id.tvShare).setOnClickListener(mCommonListener);
        }

    }


    /**
     * A ViewStub can be inflated only once, because it leaves the hierarchy after inflating. The
     * null check keeps a later call from inflating it again.
     */
    private void initLoading() {
        if (layoutLoading == null) {
            layoutLoading = (LayoutLoading) ((ViewStub) findViewById(R.id.stub_loading)).inflate();
        }
    }

    private void initShare() {
        if (layoutShare == null) {
            layoutShare = (LayoutShare) ((ViewStub) findViewById(R.id.stub_share)).inflate();
        }
    }

    /**
     * Shows the splash tip only when the stored preference asks for it.
     */
    private void initSplashView() {
        splashTipView = findViewById(R.id.splash_root);

        boolean showed = SharedPreferencesUtils.showSplashView();

        splashTipView.setVisibility(showed ? View.VISIBLE : View.GONE);
    }

    /**
     * Looks up the record-screen views and wires their listeners. It ends with tryInitSurface,
     * which takes effect when initUi runs from the CTA accept while the activity is already
     * resumed.
     */
    private void initView() {
        LogUtils.log_main_step("MainActivity.initView");

        initModeList();
        initSplashView();

        mDisplayCoverView = findViewById(R.id.display_cover);
        mRecordBottom = findViewById(R.id.recordBottom);
        mTvTime = findViewById(R.id.tvTime);
        mRecordButton = findViewById(R.id.recordButton);
        mRecordButton.setRecordListener(mRecordListener);
        mErrorTipView = findViewById(R.id.error_tip);
        mErrorTextView = findViewById(R.id.tv_error_tip);
        mImgMoreInfo = findViewById(R.id.imgMoreInfo);
        mImgMoreInfo.setOnClickListener(mCommonListener);

        tryInitSurface();
    }


    /**
     * Gives the display view the mp4 path it records to, the same path mediaProcessFinished later
     * loads for playback.
     */
    private void initVideo() {
        String path = FileUtils.getMp4Path();
        mArDisplayGLView.setSavePath(path);
    }


    /**
     * Signals that AppModel has finished initialising, which is one of the three conditions
     * tryInitSurface waits for.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Events.InitFinished event) {
        tryInitSurface();
    }

    /**
     * Called from initView, onResume and InitFinished. Whichever of them first sees an uninflated
     * surface, an initialised AppModel and a foreground activity does the inflation, and the flag
     * is set first so the views are never created twice.
     */
    private void tryInitSurface() {
        if (!mSurfaceViewInited
                && AppModel.instance().isInited()
                && mIsInForeground) {
            LogUtils.log_main_step("初始化surfaceView");
            mSurfaceViewInited = true;
            ViewStub viewStub = findViewById(R.id.ar_display_stub);
            viewStub.inflate();
            mArDisplayGLView = findViewById(R.id.ar_display);
            imgReplay = findViewById(R.id.imgReplay);
            imgReplay.setOnClickListener(mCommonListener);

            ViewStub camViewStub = findViewById(R.id.gl_camera_stub);
            camViewStub.inflate();
            mCameraGLView = findViewById(R.id.gl_camera);

            // Registered here because onStart already ran before this view existed; afterwards
            // onStop and onStart pair the unregister and register.
            EventBus.getDefault().register(mArDisplayGLView);
            initVideo();

            AppModel.instance().setDisplayGLView(mArDisplayGLView);
            if (mIsInForeground) {
                mArDisplayGLView.resume();
                if (mCameraGLView != null) {
                    mCameraGLView.resume();
                }
            }
            Statistics.recordMainPageStart(this);


        }

    }


    /**
     * Creates the fade once and reuses it: it goes from opaque to transparent over 100 ms, then
     * the tip is set to GONE. The fade starts only if the tip is visible.
     */
    private void hideErrorTip() {
        if (mErrorHideAnimation == null) {
            mErrorHideAnimation = new AlphaAnimation(1f, 0f);
            mErrorHideAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (mErrorTipView != null) {
                        mErrorTipView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mErrorHideAnimation.setDuration(100);
        }

        if (mErrorTipView != null && mErrorTipView.getVisibility() == View.VISIBLE) {
            mErrorTipView.startAnimation(mErrorHideAnimation);
        }

    }

    /**
     * Shows the replay button only while the preview panel is visible, not on the record screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Events.VideoPlayCompleted videoPlayCompleted) {

        if (mLayoutOverview != null && mLayoutOverview.getVisibility() == View.VISIBLE) {
            if (imgReplay != null) {
                imgReplay.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The first rendered frame hides the cover that onPause put over the GL surface.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Events.FirstFrame event) {
        if (mDisplayCoverView != null) {
            mDisplayCoverView.setVisibility(View.GONE);
        }
    }


    /**
     * Acts only while the record bar is visible. Once mediaProcessFinished makes the bar
     * INVISIBLE, or when the event is null, the else branch hides the tip and releases the wake
     * lock.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Events.FaceChanged faceChanged) {
        if (faceChanged != null && mRecordBottom != null && mRecordBottom.getVisibility() == View.VISIBLE) {
            if (faceChanged.hasFace) {
                hideSplashFromHasFace();
                hideErrorTip();
            } else {
                // Stops any running fade-out before the tip is shown again, then positions the tip
                // with the top margin from ScreenUtils.
                mErrorTipView.clearAnimation();
                mErrorTipView.setVisibility(View.VISIBLE);
                mErrorTextView.setText(R.string.error_tip_out_range);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mErrorTipView.getLayoutParams();
                params.topMargin = ScreenUtils.getMarginTop();
                mErrorTipView.setLayoutParams(params);
            }
            handleWakeLock(faceChanged.hasFace);
        } else { //preview state
            hideErrorTip();
            handleWakeLock(false);
        }
    }

    //转mp4完成
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Events.SaveMp4Finished event) {
        UiUtils.Log("save mp4 finished!");
        // Each of the two conversion events sets its own flag, and the shared check below runs
        // only after both have arrived.
        mVideoProcessFinished = true;
        mediaProcessFinished();
    }

    //转换pcm->wav
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Events.ConvertWavFinished event) {
        UiUtils.Log("convert wav finished!");
        mAudioProcessFinished = true;
        mediaProcessFinished();
    }

    /**
     * Switches from the record screen to the preview once both media conversions have finished.
     * All voices are reset to unselected and unsaved, with the first voice selected, because the
     * recording is new.
     */
    private void mediaProcessFinished() {
        if (mAudioProcessFinished && mVideoProcessFinished) {
            mInPlayState = true;
            if (layoutLoading != null) {
                layoutLoading.endLoading();
            }
            hideErrorTip();
            // Once the bar is no longer VISIBLE, later FaceChanged events take the preview branch.
            mRecordBottom.setVisibility(View.INVISIBLE);
            initPreviewBottom();
            mLayoutOverview.setVisibility(View.VISIBLE);
            for (int i = 0; i < arrVoice.size(); i++) {
                arrVoice.get(i).setSelect(false);
                arrVoice.get(i).setSave(false);
            }
            voiceIndex = 0;
            AppModel.instance().setChangeIndex(voiceIndex);
            ChangeVoiceView voiceView = arrVoice.get(voiceIndex);
            voiceView.setSelect(true);
            setSaveState(false);

            // Loads the new mp4 into the display view. AppModel then prepares the voice, passing
            // whether the activity is in the foreground.
            mArDisplayGLView.setVideoPath(FileUtils.getMp4Path());
            mArDisplayGLView.prepare();

            AppModel.instance().prepareAndPlay(mIsInForeground);
            // Clears both flags so the next recording again waits for both events.
            mAudioProcessFinished = false;
            mVideoProcessFinished = false;
            mRecordButton.hideMask();
            setModeCover(false);
        }
    }

    //转换mp3完成
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Events.ConvertMp3Finished event) {
        if (layoutLoading != null) {
            layoutLoading.setMixState();
        }
    }

    //video+（wav+mp3）= mp4
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Events.MixFinished event) {
        if (layoutLoading != null) {
            layoutLoading.endLoading();
        }
        Log.i(TAG, "Mix finished, " + event.mixPath);
        arrVoice.get(voiceIndex).setSave(true);
        arrVoice.get(voiceIndex).setSavePath(AppModel.instance().getCurrentMixPath());
        setSaveState(true);
        UiUtils.addToAlbum(this, AppModel.instance().getCurrentMixPath());
        if (layoutLoading.getShare()) {
            initShare();
            layoutShare.moveIn();
        } else {

            UiUtils.showToast(this, getResources().getString(R.string.save_success));
        }
    }

    /**
     * Only closes the overlay and shows a toast. The voice stays unsaved, so Save can be tried
     * again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Events.SaveFailed event) {
        if (layoutLoading != null) {
            layoutLoading.endLoading();
        }
        UiUtils.showToast(this, getResources().getString(R.string.save_failed));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LogUtils.log_main_step("收到权限请求结果");
        if (requestCode == 100) {

            if (PermissionManager.isAllPermissionGranted(this)) {
                AppModel.instance().initSdk();
                mShowSplashStartTime = System.currentTimeMillis();
                AppModel.instance().getUiHandler().postDelayed(hideSplashRun, Consts.SHOW_MAX_SPLASH_TIME); //开启倒计时器
            } else {
                permissionManager.showPermissionDialog(this);
            }
        }
    }

    /**
     * The adapter exists only after initUi, and onResume can run before that, hence the null
     * check.
     */
    private void setModeCover(boolean show) {
        if (mModeAdapter != null) {
            mModeAdapter.updateModeCover(show);
        }
    }

    /**
     * CTA 用户协议需求处理
     */
    private void checkCTA() {
        // Creates the PermissionManager that onRequestPermissionsResult uses later to show its
        // dialog.
        permissionManager = new PermissionManager();
        if (MiCTAManager.getInstance().isAccepted()) {
            initUi();
        } else {
            // The flag keeps a single listener registered. onReject removes it and clears the
            // flag, so a later check adds it again; onAccept and onDestroy remove it too.
            if (!isAddCTAListener) {
                mCtaListener = new MiCTAManager.CTAListener() {
                    @Override
                    public void onAccept() {
                        Log.i(TAG, "cta on accepted!");
                        MiCTAManager.getInstance().removeListener(this);

                        // Initialises the application data before the UI, because initUi goes on
                        // to start the SDK.
                        MiApplication.getInstance().initData();
                        initUi();
                    }

                    @Override
                    public void onReject() {
                        MiCTAManager.getInstance().removeListener(this);
                        isAddCTAListener = false;
                    }

                };
                MiCTAManager.getInstance().addListener(mCtaListener);
                isAddCTAListener = true;
            }
            LogUtils.log_main_step("Show privacy statement");
            permissionManager.showCtaDialog(this);
        }
    }

    /**
     * responsibility:hide splash
     */
    private Runnable hideSplashRun = new Runnable() {
        // Posted with a delay on AppModel's UI handler; hideSplashFromHasFace may replace it with
        // a shorter delay.
        @Override
        public void run() {
            hideSplash();
        }
    };

    /**
     * Removes any pending run, so a splash already hidden by a face is not hidden again by the
     * timer. It also records the hide through SharedPreferencesUtils.
     */
    private void hideSplash() {
        AppModel.instance().getUiHandler().removeCallbacks(hideSplashRun);

        if (splashTipView != null) {
            splashTipView.setVisibility(View.GONE);
        }

        SharedPreferencesUtils.setSplashHide();
    }

    /**
     * Keeps the splash up for at least SHOW_MIN_SPLASH_TIME. For example, if that were 3000 ms and
     * 1200 ms had passed, the pending timer would be replaced by one for 1800 ms.
     */
    private void hideSplashFromHasFace() {
        boolean isSplashShowing = splashTipView != null && splashTipView.getVisibility() == View.VISIBLE;
        if (isSplashShowing) {
            long passed = System.currentTimeMillis() - mShowSplashStartTime;
            if (passed > Consts.SHOW_MIN_SPLASH_TIME) {
                hideSplash();
            } else {
                AppModel.instance().getUiHandler().removeCallbacks(hideSplashRun);
                AppModel.instance().getUiHandler().postDelayed(hideSplashRun, Consts.SHOW_MIN_SPLASH_TIME - passed);
            }
        }
    }
}
