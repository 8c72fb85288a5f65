/*
 * An ImageView that draws its usual content and then a red outline arc over it. setAngle sets the
 * arc's sweep in degrees and requests a redraw only when the value changes.
 */
package com.xiaomi.mimoji.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;

@SuppressLint("AppCompatCustomView")
public class EdgeImage extends ImageView {
    private Paint      mPaint;
    private int  mAngle;

    public EdgeImage(Context context) {
        this(context,null);
    }

    public EdgeImage(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EdgeImage(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context,attrs,defStyleAttr);
        mAngle = 0;
        initView();
    }


    private void initView(){
        mPaint = new Paint();
    }

    public void setAngle(int angle){
        if(mAngle != angle){
            mAngle = angle;
            invalidate();
        }
    }

    @Override
    protected  void onDraw(Canvas canvas){
        super.onDraw(canvas);
        // The inset is half of the 6 px stroke width, so the stroke stays inside the bounds. For
        // example, a 100×100 view gives the rect 3,3 to 97,97.
        int inset = 3;
        mPaint.setColor(Color.RED);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(6);
        mPaint.setAntiAlias(true);
        RectF rect = new RectF(inset,inset,getWidth()-inset,getHeight()-inset);
        // A start angle of -90 is the top of the oval, and positive sweeps run clockwise. A sweep
        // of 0 draws nothing, and 360 draws a full ring.
        canvas.drawArc(rect,-90,mAngle,false,mPaint);
    }
}
