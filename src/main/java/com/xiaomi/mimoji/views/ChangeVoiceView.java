/*
 * A tile for picking one voice effect. It inflates its own layout and reads five XML attributes: a
 * display name, a label used for statistics, an initial selected flag, and drawables for the
 * normal and pressed look. Selection is shown by making exactly one of two stacked images visible
 * and recoloring the name. The save flag and save path are plain values kept for callers and do
 * not change what is drawn.
 */
package com.xiaomi.mimoji.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.mimoji.R;
import com.xiaomi.mimoji.utils.UiUtils;

/**
 * 变声布局 View
 */

public class ChangeVoiceView extends FrameLayout {

    private ImageView imgTypeCommon;
    private ImageView imgTypePress;
    private TextView tvName;
    private boolean isSelect;
    private String nameLabel;
    private boolean isSave;
    private String savePath;

    public ChangeVoiceView(Context context) {
        this(context, null);
    }

    public ChangeVoiceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChangeVoiceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // With attachToRoot true the layout is added to this view and the returned root is this
        // view, so the lookups below search this tile's own children.
        View root = LayoutInflater.from(getContext()).inflate(R.layout.change_voice, this, true);
        imgTypeCommon = root.findViewById(R.id.imgTypeCommon);
        imgTypePress = root.findViewById(R.id.imgTypePress);
        tvName = root.findViewById(R.id.tvName);
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.ChangeVoiceView);
        String name = array.getString(R.styleable.ChangeVoiceView_voiceName);
        nameLabel = array.getString(R.styleable.ChangeVoiceView_voiceLabel);
        // This local shadows the field; setSelect stores it into the field. getBoolean falls back
        // to false when the attribute is absent.
        boolean isSelect = array.getBoolean(R.styleable.ChangeVoiceView_voiceSelect, false);
        Drawable srcCommon = array.getDrawable(R.styleable.ChangeVoiceView_voiceCommon);
        Drawable srcPress = array.getDrawable(R.styleable.ChangeVoiceView_voicePress);
        // Every value is read before recycle, since a TypedArray may not be read after it is
        // recycled.
        array.recycle();
        // This must run after the child views are found above, because setSelect changes their
        // visibility and color.
        setSelect(isSelect);
        tvName.setText(name);
        imgTypeCommon.setImageDrawable(srcCommon);
        imgTypePress.setImageDrawable(srcPress);
    }


    /*标签统计变声类型*/
    public String getVoiceCategory() {
        // Returns an empty string instead of null when no label attribute was given, so callers
        // always get a non-null category.
        return nameLabel != null ? nameLabel : "";
    }

    /**
     * Selected shows the pressed image with the voice_touch color, and unselected shows the normal
     * image with the voice_common color. Each call leaves exactly one of the two images visible.
     */
    public void setSelect(boolean isSelect) {
        this.isSelect = isSelect;
        if (isSelect) {
            imgTypeCommon.setVisibility(GONE);
            imgTypePress.setVisibility(VISIBLE);
            tvName.setTextColor(UiUtils.getColor(getContext(), R.color.voice_touch));
        } else {
            imgTypeCommon.setVisibility(VISIBLE);
            imgTypePress.setVisibility(GONE);
            tvName.setTextColor(UiUtils.getColor(getContext(), R.color.voice_common));
        }
    }

    public void setSave(boolean isSave) {
        this.isSave = isSave;
    }

    public boolean getSave() {
        return isSave;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }
}
