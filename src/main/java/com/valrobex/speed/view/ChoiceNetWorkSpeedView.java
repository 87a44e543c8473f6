/*
 * Draws a gradient-stroked wavy curve of quadratic Bézier segments whose number grows with grade,
 * a filled dot at the curve's end and a label placed to the left of the dot. setGrade stores the
 * level and invalidates, and onDraw rebuilds the path from the current height and width on every
 * draw. The gradient shader is created once, from init in the constructor, so it uses bottomMargin
 * while it is still 0 and the view's bottom edge before any layout.
 */
package com.valrobex.speed.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.feisukj.base.util.PrintLog;

/**
 * 当前速度选择
 */

public class ChoiceNetWorkSpeedView extends View implements Runnable {
    private int bottomMargin;
    private int topMargin;

    private Paint paint;
    private Path path;
    private int radioRadius = 30;
    private int circleX;
    private int circleY;
    private Paint textPaint;
    private Paint lightPaint;
    private int startColor = Color.parseColor("#FFFD4702");
    private int zjColor = Color.parseColor("#FFFDAB02");
    private int endColor = Color.parseColor("#FF4DFFBC");
    private int textColor = Color.parseColor("#FF4DFFBC");
    //等级
    private int grade = 0;

    public ChoiceNetWorkSpeedView(Context context) {
        super(context);
        init();
    }

    public ChoiceNetWorkSpeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.STROKE);//画笔类型:空心圆
        // The curve is placed from the view's own height, wherever the view sits in its parent.
        bottomMargin = getHeight() - 50;//底部背画的高度
        // Upward segments pull toward 200 px above the bottom edge, while the baseline sits 50 px
        // above it. With a height of 400, the baseline is at y 350 and the peaks are pulled toward
        // y 200.
        topMargin = getHeight() - 200;
        paint.setAntiAlias(true);  //消除锯齿
        paint.setDither(true); //防抖动
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);//设置画笔为抗锯齿
        paint.setStrokeWidth(13);
        path.reset();
        path.moveTo(0, bottomMargin);
        // Every grade begins with the same dip from x 0 to x 200, pulled toward the bottom edge.
        path.quadTo(100, getHeight(), 200, bottomMargin);
        //按等级用贝塞尔曲线画出各段
        switch (grade) {
            // Each higher grade repeats the lower grade's segments and appends one more, and the
            // dot coordinates follow the end point of the last segment.
            case 1:
                path.quadTo(400, topMargin, 500, getHeight() - 100);
                circleX = 500;
                circleY = getHeight() - 100;
                break;
            case 2:
                path.quadTo(400, topMargin, 500, getHeight() - 100);
                path.quadTo(600, getHeight() + 50, 700, getHeight() - 100);
                circleX = 700;
                circleY = getHeight() - 100;
                break;
            case 3:
                path.quadTo(400, topMargin, 500, getHeight() - 100);
                path.quadTo(600, getHeight() + 50, 700, getHeight() - 100);
                // The final segment ends at the right edge, and the dot centre is placed 15 px
                // left of it.
                path.quadTo(800, topMargin, this.getWidth(), bottomMargin);
                circleX = this.getWidth() -15;
                circleY = bottomMargin;
                break;
            // Grade 0, and any value outside 1 to 3, leaves only the first dip, with the dot at
            // its end.
            default:
                circleX = 200;
                circleY = bottomMargin;
                break;

        }
        PrintLog.logD("当前曲线等级：" + grade);
        canvas.drawPath(path, paint);

        paint.setColor(textColor);
        paint.setStyle(Paint.Style.FILL);  //实心圆
        paint.setStrokeWidth(8);
        canvas.drawCircle(circleX, circleY, 30, paint);

        //绘制文字
        textPaint.setTextSize(40);
        textPaint.setColor(textColor);
        // The label is right-aligned to circleX by subtracting its measured width.
        float w = textPaint.measureText("当前网速");
        // At grade 3 the dot is at the right edge, so the label anchor is moved to 150 px inside
        // it instead.
        if (grade==3){
            circleX  = getWidth()-150;
        }
        canvas.drawText("当前网速", circleX  - w, getHeight()/3, textPaint);
        Log.d("Test727", "onDraw: "+w);
    }

    /**
     * Any int is accepted, and values other than 1 to 3 draw as grade 0.
     */
    public void setGrade(int grade) {
        this.grade = grade;
        invalidate();
    }

    private void init() {
        paint = new Paint();
        textPaint = new Paint();
        lightPaint = new Paint();
        path = new Path();
        initLinearColor();
    }

    /**
     * 画笔渐变
     */
    private void initLinearColor() {
        LinearGradient linearGradient = new LinearGradient(0, bottomMargin, 600, getBottom() - 100, new int[]{startColor, zjColor, endColor}, null, Shader.TileMode.MIRROR);
        paint.setShader(linearGradient);
    }

    @Override
    public void run() {

    }
}
