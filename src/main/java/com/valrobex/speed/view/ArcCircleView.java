/*
 * Draws a ring made of a full background circle with a round-capped progress arc over it. The arc
 * starts at the top (270°) and runs clockwise through the angle that setProgress works out. Each
 * setter stores a colour, width or angle and calls invalidate, so onDraw reads only the current
 * fields. onSizeChanged copies the view's width into mWidth, so the ring follows the view's size
 * until setWidth is called with another value. Colours passed to the setters are resource ids,
 * resolved through the context kept by init.
 */
package com.valrobex.speed.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * 可设置进度
 */
public class ArcCircleView extends View {
    private Paint mArcCirclePaint;
    private float mWidth = 100;
    private int mAngleValue = 0;
    private int mCircleBackgroundColor = 0x4C11AF9C;
    private int mProgressColor = 0xFFFFFFFF;
    private int mStrokeWidth = 8;
    private int mInnerStrokeWidth = 15;
    private Context mContext;
    private Paint mTextPaint;
    private String TAG = "ArcCircleView";

    public ArcCircleView(Context context) {
        super(context);
        init(context);
    }

    public ArcCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ArcCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        //初始化文字画笔
        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setLinearText(true);
        //初始化圆弧画笔
        mArcCirclePaint = new Paint();
        mArcCirclePaint.setAntiAlias(true);
        mArcCirclePaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Passing the new width through setWidth resizes the ring and schedules a redraw in one
        // step.
        setWidth(getWidth());
    }

    /**
     * 设置圆弧宽度
     */
    public void setWidth(float width) {
        this.mWidth = width;
        invalidate();
    }

    /**
     * 设置进度条颜色
     */
    public void setProgressColor(int progressColor) {
        // The argument is a colour resource id, not a colour value.
        this.mProgressColor = mContext.getResources().getColor(progressColor);
        invalidate();
    }

    /**
     * 圆弧背景色
     */
    public void setCircleBackgroundColor(int circleBackgroundColor) {
        this.mCircleBackgroundColor = mContext.getResources().getColor(circleBackgroundColor);
        invalidate();
    }

    /**
     * 设置圆弧粗细
     */
    public void setStrokeWidth(int strokeWidth) {
        this.mStrokeWidth = strokeWidth;
        invalidate();
    }

    /**
     * 设置进度值粗细
     */
    public void setInnerStrokeWidth(int innerStrokeWidth) {
        this.mInnerStrokeWidth = innerStrokeWidth;
        invalidate();
    }

    /**
     * 设置值
     */
    public void setProgress(long progress, long totalProgress) {
        // Example: progress 30 of 120 gives 0.25 × 360 = 90°. A fraction below 1/360 truncates to
        // 0.
        int mAngle = (int) (progress * 1.0 / totalProgress * 360);
        // A non-zero angle within range is kept, anything above the total is clamped to a full
        // 360°, and a zero angle draws no arc.
        if (mAngle != 0 && progress <= totalProgress) {
            mAngleValue = mAngle;
        } else if (progress > totalProgress) {
            mAngleValue = 360;
        } else {
            mAngleValue = 0;
        }
        Log.d(TAG, "setProgress: " + mAngle);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //设置圆弧画笔
        mArcCirclePaint.setColor(mCircleBackgroundColor);
        mArcCirclePaint.setStrokeWidth(mStrokeWidth);
        //画圆弧
        int mMeasuredWidth = getMeasuredWidth();
        // 圆弧所在的矩形
        RectF oval = new RectF();
        // The box is centred in the measured width and spans 10% to 90% of mWidth vertically, so
        // it is mWidth wide but only 0.8·mWidth tall.
        oval.left = (mMeasuredWidth - mWidth) / 2;
        oval.top = mWidth * 0.1f;
        oval.right = oval.left + mWidth;
        oval.bottom = mWidth * 0.9f;
        // With a positive mWidth the box is wider than tall, so it is squeezed into a square:
        // mWidth 200 gives a 200×160 box, margin 20, and a 160×160 circle.
        if ((oval.right - oval.left) > (oval.bottom - oval.top)) {
            //说明宽大于高，窄的就是圆的直径
            float margin = ((oval.right - oval.left) - (oval.bottom - oval.top)) / 2;
            oval.left = oval.left + margin;
            oval.right = oval.right - margin;
        }
        // The background must be drawn first because the same paint is then switched to the
        // progress colour, round cap and inner stroke width.
        canvas.drawArc(oval, 270, 360, false, mArcCirclePaint);
        mArcCirclePaint.setColor(mProgressColor);
        mArcCirclePaint.setStrokeCap(Paint.Cap.ROUND);
        mArcCirclePaint.setStrokeWidth(mInnerStrokeWidth);
        canvas.drawArc(oval, 270, mAngleValue, false, mArcCirclePaint);
    }

}
