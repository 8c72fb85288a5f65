/*
 * A record toggle with a countdown ring. A click on the ring image starts or stops recording
 * through AppModel. A 10-second ValueAnimator sweeps the EdgeImage from 0 to 360 degrees and
 * reports the whole seconds left to the listener. Recording ends when the animator runs out or
 * when stopRecord ends it early. Either way the animator's end listener calls onRecordEnd, which
 * resets the icons, clears the ring, shows the mask, stops AppModel and notifies the listener.
 * stopRecord calls onRecordEnd directly only when no animator is held.
 */
package com.xiaomi.mimoji.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.xiaomi.mimoji.R;
import com.xiaomi.mimoji.Statistics;
import com.xiaomi.mimoji.model.AppModel;

/**
 * 录制按钮
 */

public class RecordButton extends FrameLayout{

    private EdgeImage mImgEdge;
    private ImageView mImgRecord;
    private ImageView mImgStop;
    private ImageView imgMask;
    private RecordListener listener;
    private boolean mIsRecord;
    private ValueAnimator mAnimator;
    /**
     * Set when a click starts recording, and read only by the 1000 ms stop guard in clickHandle.
     */
    private long mRecordStartTime;
    /**
     * The last whole second already reported to the listener, so each second is reported once.
     */
    private int time;


    public RecordButton(Context context) {
        this(context,null);
    }

    public RecordButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecordButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
        initState();
    }

    private void initView(){
        LayoutInflater.from(getContext()).inflate(R.layout.record_button,this);
        mImgEdge = findViewById(R.id.imgEdge);
        mImgRecord = findViewById(R.id.imgRecord);
        mImgStop = findViewById(R.id.imgStop);
        imgMask = findViewById(R.id.imgMask);

        // Only the ring image is made clickable; the record and stop icons take no clicks of their
        // own here.
        mImgEdge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickHandle();
            }
        });
    }

    private void initState(){
        mIsRecord = false;
        mImgRecord.setVisibility(View.VISIBLE);
        mImgStop.setVisibility(View.GONE);
    }

    public void startRecord(){
        mIsRecord = true;
        mImgRecord.setVisibility(View.GONE);
        mImgStop.setVisibility(View.VISIBLE);
        mAnimator = ValueAnimator.ofInt(0,360);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int angle = (int)animation.getAnimatedValue();
                mImgEdge.setAngle(angle);
                // Elapsed whole seconds. For example, 3450 ms gives 3 and a reported leftTime of
                // 7. Reports happen only when this count changes, and time advances only while a
                // listener is set.
                int curTime = (int)(animation.getCurrentPlayTime()/1000);
                if( curTime != time) {
                    if(listener != null) {
                        time = curTime;
                        // 10 matches the 10000 ms duration, so leftTime counts down from 10 to 0.
                        int leftTime = 10 - time;
                        listener.onTimeChange(leftTime);
                    }
                }
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                onRecordEnd();
            }
        });
        mAnimator.setDuration(10000);
        mAnimator.start();

        // Resets the reported second for this run.
        time = 0;
        AppModel.instance().startRecord();
        if(listener != null){
            listener.onRecordStart();
        }
    }

    public void stopRecord(){
        if(mAnimator != null) {
            // end() jumps the animator to its end and fires onAnimationEnd, which runs
            // onRecordEnd, so this branch does not call it directly.
            mAnimator.end();
            mAnimator = null;
        }else{
            onRecordEnd();
        }
    }

    private void onRecordEnd(){
        mIsRecord = false;
        mImgRecord.setVisibility(View.VISIBLE);
        mImgStop.setVisibility(View.GONE);
        // Clears the ring, including the full 360 sweep the end of the animation may have just
        // drawn.
        mImgEdge.setAngle(0);
        // The mask stays visible until hideMask is called.
        showMask();
        AppModel.instance().stopRecord();
        if(listener != null){
            listener.onRecordEnd();
        }
    }

    private void clickHandle(){
        long currentTime = System.currentTimeMillis();
        // A stop is accepted only 1000 ms or more after the start. A start is accepted only while
        // AppModel.isRecordingOrMixing() is false.
        if((!mIsRecord || (currentTime - mRecordStartTime >= 1000)) && (!AppModel.instance().isRecordingOrMixing() || mIsRecord)){
            // The flag is flipped before the start or stop call, so the statistics name reflects
            // the new state.
            mIsRecord = !mIsRecord;
            Statistics.reportClickEvent("RecordButtonClick_" + (mIsRecord ? "start" : "end"));
            if(mIsRecord){
                startRecord();
                // The start time is recorded after startRecord, and only the stop guard above
                // measures from it.
                mRecordStartTime = currentTime;
            }else{
                stopRecord();
            }
        }
    }

    public void showMask(){
        imgMask.setVisibility(View.VISIBLE);
    }

    public void hideMask(){
        imgMask.setVisibility(View.GONE);
    }

    public void setRecordListener(RecordListener recordListener){
        listener = recordListener;
    }

    /**
     * onTimeChange gets the seconds left, not the seconds elapsed.
     */
    public interface RecordListener{
        void onRecordStart();
        void onRecordEnd();
        void onTimeChange(int time);
    }
}
