/*
 * A bottom share sheet. moveIn shows the view, slides the share panel up from below and fades a
 * background in. moveOut reverses both and hides the whole view once the slide ends. Tapping the
 * background or cancel closes the sheet at once. Tapping a share icon passes AppModel's current
 * mix path to the matching ShareUtils call, reports an index to Statistics and closes the sheet
 * one second later. The touch listener lets icons react to presses without taking the tap away
 * from click handling.
 */
package com.xiaomi.mimoji.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.xiaomi.mimoji.R;
import com.xiaomi.mimoji.Statistics;
import com.xiaomi.mimoji.model.AppModel;
import com.xiaomi.mimoji.utils.ShareUtils;
import com.xiaomi.mimoji.utils.UiUtils;

/**
 * 底部分享栏 Layout
 */

public class LayoutShare extends RelativeLayout implements View.OnClickListener, View.OnTouchListener{

    private ImageView imgBg;
    private LinearLayout layoutFrameShare;

    /**
     * This is used as raw pixels; only the bottom margin is scaled by density.
     */
    private static final int LAYOUT_SHARE_HEIGHT = 618;
    private static final int LAYOUT_SHARE_MARGIN_BOTTOM = 8;

    public LayoutShare(Context context) {
        this(context, null);
    }

    public LayoutShare(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LayoutShare(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.layout_share, this, true);
        imgBg = root.findViewById(R.id.imgBg);
        imgBg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                moveOut();
            }
        });
        root.findViewById(R.id.layoutCancelShare).setOnClickListener(this);
        UiUtils.findImage(this, R.id.imgWeixin, this, this);
        UiUtils.findImage(this, R.id.imgWeibo, this,this);
        UiUtils.findImage(this, R.id.imgQQ, this,this);
        UiUtils.findImage(this, R.id.imgMore, this,this);
        layoutFrameShare = root.findViewById(R.id.layoutFrameShare);
    }

    public void moveIn() {
        setVisibility(VISIBLE);
        // At density 3 this gives 618 + 24 = 642 px. The cast truncates, so density 2.75 gives 618
        // + 22 = 640.
        int height = (int) (LAYOUT_SHARE_HEIGHT + LAYOUT_SHARE_MARGIN_BOTTOM * UiUtils.getDensity(getContext()));
        // Puts the panel off-screen, at the animation's start value, at the same moment the view
        // becomes visible.
        layoutFrameShare.setTranslationY(height);
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(layoutFrameShare, "translationY", height, 0);
        // The background only fades to 0.2 alpha, a dim layer rather than an opaque one.
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(imgBg, "alpha", 0f, 0.2f);
        animatorSet.setDuration(200);
        animatorSet.play(animator1).with(animator2);
        animatorSet.start();

    }

    public void moveOut() {
        int height = (int) (LAYOUT_SHARE_HEIGHT + LAYOUT_SHARE_MARGIN_BOTTOM * UiUtils.getDensity(getContext()));
        AnimatorSet animatorSet = new AnimatorSet();
        // This uses the same height formula as moveIn, so the panel leaves along the path it came
        // in on.
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(layoutFrameShare, "translationY", 0, height);
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(imgBg, "alpha", 0.2f, 0f);
        animatorSet.setDuration(200);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Hiding waits until the slide and fade finish, so the panel is seen leaving
                // instead of vanishing at once.
                setVisibility(GONE);
            }
        });
        animatorSet.play(animator1).with(animator2);
        animatorSet.start();

    }

    private void moveOutDelay() {
        // The one-second delay keeps the sheet up briefly after a share action starts before it
        // slides out.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                moveOut();
            }
        },1000);
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.layoutCancelShare) {
            moveOut();
        }

        else if (v.getId() == R.id.imgWeixin) {
            ShareUtils.shareToWeixin(getContext(), AppModel.instance().getCurrentMixPath());
            moveOutDelay();
            // Report indices are 0 for imgWeixin, 1 for imgQQ, 2 for imgWeibo and 3 for imgMore.
            Statistics.reportShareClick(0);

        }
        else if (v.getId() == R.id.imgQQ) {
            ShareUtils.shareToQQ(getContext(),AppModel.instance().getCurrentMixPath());
            moveOutDelay();
            Statistics.reportShareClick(1);
        }
        else if (v.getId() == R.id.imgWeibo) {
            ShareUtils.shareToWeibo(getContext(), AppModel.instance().getCurrentMixPath());
            moveOutDelay();
            Statistics.reportShareClick(2);
        }
        else if(v.getId() == R.id.imgMore) {
            // imgMore is routed to shareToMiliao.
            ShareUtils.shareToMiliao(getContext(), AppModel.instance().getCurrentMixPath());
            moveOutDelay();
            Statistics.reportShareClick(3);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (v instanceof ImageView) {
            ImageView img = (ImageView) v;
            UiUtils.commonTouch(img, event);
        }

        // Returning false leaves the event unconsumed, so the view's click handling still gets the
        // tap.
        return false;
    }
}
