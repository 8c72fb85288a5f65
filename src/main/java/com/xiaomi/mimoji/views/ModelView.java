/*
 * A tile in a model picker. It shows a model image, a background that is visible only while the
 * tile is selected, and a cover image that also disables the tile. The model drawable and the
 * initial selection come from XML attributes. updateFirstAndEnd lets list code give the first and
 * last tiles a different outer padding from the tiles between them.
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

import com.xiaomi.mimoji.R;

/**
 * 模型 View
 */

public class ModelView extends FrameLayout{

    private ImageView imgBg;
    private ImageView imgModel;
    private ImageView coverModel;
    private boolean isSelect;
    private int defaultPadding;
    private int specialPadding;

    public ModelView(Context context) {
        this(context, null);
    }

    public ModelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ModelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // These two values are read once here and used only by updateFirstAndEnd.
        defaultPadding = getResources().getDimensionPixelOffset(R.dimen.mode_list_default);
        specialPadding = getResources().getDimensionPixelOffset(R.dimen.mode_list_special);
        // With a non-null root this two-argument inflate attaches the layout to this view and
        // returns this view.
        View root = LayoutInflater.from(getContext()).inflate(R.layout.model_view, this);
        imgBg = root.findViewById(R.id.imgBg);
        imgModel = root.findViewById(R.id.imgModel);
        coverModel = root.findViewById(R.id.modeCover);
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.ModelView);
        boolean isSelect = array.getBoolean(R.styleable.ModelView_modelSelect, false);
        // This is null when the attribute is absent, and setImageDrawable with null leaves the
        // image empty.
        Drawable model = array.getDrawable(R.styleable.ModelView_modelSrc);
        array.recycle();
        imgModel.setImageDrawable(model);
        setSelect(isSelect);
    }

    public void setImageView(int id){
        if(imgModel != null){
            imgModel.setImageResource(id);
        }
    }
    
    /**
     * The selection is shown only by the background's visibility; the model image itself is not
     * changed.
     */
    public void setSelect(boolean isSelect) {
        this.isSelect = isSelect;
        if (isSelect)
            imgBg.setVisibility(VISIBLE);
        else
            imgBg.setVisibility(GONE);
    }

    public void setCover(boolean cover){
        if(coverModel != null){
            coverModel.setVisibility(cover?VISIBLE:GONE);
            // A covered tile is disabled and an uncovered one is enabled, so the cover and the
            // enabled state always change together.
            setEnabled(!cover);
        }
    }

    public boolean getSelect() {
        return isSelect;
    }

    /**
     * With size 5: index 0 gets the special padding on the left, index 4 on the right, and indexes
     * 1 to 3 get the default on both sides. The index 0 check comes first, so with size 1 the only
     * tile gets the special left padding and the default right padding.
     */
    public void updateFirstAndEnd(int index, int size){
        if(index==0){
            setPadding(specialPadding,0,defaultPadding,0);
        }else if(index == size-1){
            setPadding(defaultPadding,0,specialPadding,0);
        }else{
            setPadding(defaultPadding,0,defaultPadding,0);
        }
    }
}
