/*
 * Draws a dashed rounded-rectangle border in the unselected color and, on top of it, a
 * selected-color piece that travels around the border. onSizeChanged builds the closed path from
 * the view size, measures its length, and starts an endless animator. Each animator update stores
 * its fraction in mAnimatorValue and invalidates, and onDraw turns that fraction into a sub-path.
 * changeBeInitView makes only the next draw paint the whole border in the selected color. The
 * stop, start and close methods act on the animator that onSizeChanged made.
 */
package com.valrobex.speed.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.view.View;

import com.valrobex.speed.R;

public class DashLineView extends View {
    private float mLength;
    private Paint mPaint;
    // 用于PathMeasure测量的Path
    private Path mPath;
    private PathMeasure mPathMeasure;
    /**
     * Animator fraction from 0 to 1, read by onDraw to place the moving piece.
     */
    private float mAnimatorValue;
    //间距
    private int margin = 20;
    private final float stroke_width = 10f;
    //圆角
    private int radiusRightTop = 30;
    private int rightMargin;
    private int bottomMargin;
    private int topMargin;
    private ValueAnimator valueAnimator;
    //为true时下一次绘制只画完整的选中色边框
    private boolean isOk = false;


    public DashLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPath = new Path();
        mPaint.setStyle(Paint.Style.STROKE);
        // The dash stroke is 3 px; stroke_width only sets the 5 px inset of the path.
        mPaint.setStrokeWidth(3);
        // 传入的是实线长度、间隔长度
        mPaint.setPathEffect(new DashPathEffect(new float[]{15, 10}, 0));

    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isOk) {
            mPaint.setColor(getResources().getColor(R.color.choiceTheme));
            canvas.drawPath(mPath, mPaint);
            // Cleared here, so while the animator runs, its next update draws the moving piece
            // again.
            isOk = false;
            return;
        }
        mPaint.setColor(getResources().getColor(R.color.noChoiceTheme));
        canvas.drawPath(mPath, mPaint);
        mPaint.setColor(getResources().getColor(R.color.choiceTheme));
        // getSegment adds to the destination path, so the piece from the last frame must be
        // cleared first.
        mVastDst.reset();
        float stop = mLength * mAnimatorValue;
        // The tail stays at 0 while the fraction rises to 0.5, then follows the head. With length
        // 1000: at 0.25 the piece runs 0 to 250, at 0.5 it runs 0 to 500, at 0.75 it runs 500 to
        // 750, and at 1 it is empty at 1000.
        float start = (float) (stop - ((0.5 - Math.abs(mAnimatorValue - 0.5)) * mLength));
        mPathMeasure.getSegment(start, stop, mVastDst, true);
        canvas.drawPath(mVastDst, mPaint);
    }

    private Path mVastDst;
    private float halfStroke;

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        rightMargin = getWidth() - margin;
        bottomMargin = getBottom() - margin;
        topMargin = margin;
        int width = getWidth();
        int height = getHeight();
        halfStroke = stroke_width / 2;
        //绘制矩形
        mPath.reset();
        // The path starts at the middle of the right edge and returns there. It is inset by
        // halfStroke (5) from each edge, and each corner is a quad curve of 30 px with its control
        // point at the view corner.
        mPath.moveTo(width - halfStroke, height / 2);
        mPath.lineTo(width - halfStroke, radiusRightTop);
        mPath.quadTo(width, 0, width - radiusRightTop, halfStroke);
        mPath.lineTo(radiusRightTop, halfStroke);
        mPath.quadTo(0, 0, halfStroke, radiusRightTop);
        mPath.lineTo(halfStroke, height / 2);
        mPath.lineTo(halfStroke, height - (radiusRightTop));
        mPath.quadTo(0, height, radiusRightTop, height - halfStroke);//左下角
        mPath.lineTo(width - radiusRightTop, height - halfStroke);//底边
        mPath.quadTo(width, height, width - halfStroke, height - radiusRightTop);//右下角
        mPath.lineTo(width - halfStroke, height / 2);
        mPathMeasure = new PathMeasure();
        // forceClosed is false, but the path ends where it began, so the measured length covers
        // the whole border.
        mPathMeasure.setPath(mPath, false);
        mLength = mPathMeasure.getLength();
        mVastDst = new Path();

        // Sweeps 0 to 1 every 2000 ms and repeats without end. Each update redraws the view. The
        // animator of an earlier size is cancelled first.
        if (valueAnimator != null) {
            valueAnimator.cancel();
        }
        valueAnimator = ValueAnimator.ofFloat(0, 1);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mAnimatorValue = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        valueAnimator.setDuration(2000);
        valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        valueAnimator.start();
    }

    public void stopValueAnimator() {
        if (valueAnimator != null) {
            valueAnimator.pause();
        }
    }

    /**
     * Does nothing when closeValueAnimator has cleared the animator or when no size change has
     * made one yet.
     */
    public void startValueAnimator() {
        if (valueAnimator != null) {
            valueAnimator.start();
        }
    }

    public void closeValueAnimator() {
        if (valueAnimator != null) {
            valueAnimator.pause();
            valueAnimator.cancel();
            // Later start and stop calls do nothing until the next onSizeChanged makes a new
            // animator.
            valueAnimator = null;
        }
    }

    /**
     * 修改状态 只会走一区
     */
    public void changeBeInitView() {
        isOk = true;
        invalidate();
    }
}
