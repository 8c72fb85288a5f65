/*
 * A loading overlay made of a spinning icon and a status line whose text depends on LoadMode.
 * startLoading makes it visible, sets the text for the current mode and spins the icon without
 * end. endLoading stops the spin and hides the overlay. The mode starts as RECORD and must be set
 * before startLoading to get the SAVE text. The share flag is only stored for callers.
 */
package com.xiaomi.mimoji.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.mimoji.R;

/**
 * 进度条 layout
 */

public class LayoutLoading extends RelativeLayout {

    private ImageView imgLoad;
    private TextView tvLoad;
    private boolean isShare;
    private ObjectAnimator animator;
    private LoadMode loadMode;

    public LayoutLoading(Context context) {
        this(context, null);
    }

    public LayoutLoading(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LayoutLoading(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.layout_loading, this, true);
        imgLoad = root.findViewById(R.id.imgLoad);
        tvLoad = root.findViewById(R.id.tvLoad);
        loadMode = LoadMode.RECORD;
    }

    public void setShare(boolean isShare) {
        this.isShare = isShare;
    }

    public boolean getShare() {
        return isShare;
    }

    public void startLoading() {
        setVisibility(VISIBLE);
        if (loadMode == LoadMode.RECORD) {
            tvLoad.setText("Loading...");
        } else if (loadMode == LoadMode.SAVE) {
            // In any mode other than RECORD or SAVE the text is left as it was.
            tvLoad.setText("Loaded succesfully...");
        }

        // Ends any earlier animator before making a new one, so repeated startLoading calls do not
        // leave two endless rotations on the same icon.
        if (animator != null) {
            animator.end();
        }
        // One full turn every 1000 ms, restarting from 0 and repeating until endLoading ends it.
        animator = ObjectAnimator.ofFloat(imgLoad, "rotation", 0, 360);
        animator.setDuration(1000);
        animator.setRepeatMode(ObjectAnimator.RESTART);
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        animator.start();
    }

    public void endLoading() {
        if (animator != null) {
            animator.end();
            // Clearing the field makes a second endLoading skip the animator and only hide the
            // view again.
            animator = null;
        }
        setVisibility(GONE);
    }

    public void setMixState() {
        // This changes the text only in SAVE mode; in RECORD mode the call does nothing.
        if (loadMode == LoadMode.SAVE) {
            tvLoad.setText("Finishing up..!");
        }
    }

    public void setLoadMode(LoadMode loadMode) {
        this.loadMode = loadMode;
    }

    public enum LoadMode {
        RECORD,
        SAVE
    }
}
