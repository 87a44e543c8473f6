/*
 * Draws a dial of dots spaced 6° apart around the view. Every fourth dot is enlarged and coloured
 * from a five-colour list, and the centre shows the value, unit and name text. Animation is a
 * self-sustaining redraw loop: circleZd advances the colour index and posts a redraw 200 ms later,
 * and onDraw calls circleZd again while dongHuaStop is false, so the coloured dots appear to step
 * around until circleZdStop sets the flag. The text setters store their value and invalidate only
 * when the loop is off and the value changed, because a running loop redraws anyway. Drawing sizes
 * come from mWidth and mHeight, set in onMeasure.
 */
package com.valrobex.speed.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.valrobex.speed.R;
import com.valrobex.speed.utils.NumUtils;

public class CircleLoadingView extends View {
    private Paint mScalePaint;       // 刻度画笔
    private Paint mDotPaint;         // 转圈圆点画笔
    private Paint mTextPaint;
    private Paint mUnitPaint;
    private Paint mNamePaint;
    private int mWidth;              // View宽度
    private int mHeight;             // View高度
    /**
     * Ranges from 0 to 100 as written by the animator, and drawRotateDot turns it into 0 to 360°
     * by multiplying by 3.6.
     */
    public float mDotProgress; // 动画进度
    private float progress = 0; // 传入值
    private String nameText = "name";    // 传入值
    private String danWText = "mb/s";    // 传入值
    /**
     * 60 dots times the 6° rotation per dot covers exactly 360°, so changing this count also needs
     * the rotation step changed.
     */
    private int viewNumber = 60;
    private int baseColor;      // 底图刻度颜色
    private int textColor;      // 文字颜色
    private int dotColor;       // 转圈圆点颜色
    /**
     * Shared by drawArcScale and circleZd and kept between frames. Each draw starts its colour
     * sequence here.
     */
    private int colorIndex;
    private int textSize;      // 文字大小
    private Context mContext;
    private ValueAnimator animator;
    /**
     * True means the redraw loop is off, and it starts true so nothing animates until circleZd is
     * called.
     */
    private boolean dongHuaStop = true;
    private int[] circleColorList = {
            Color.parseColor("#FF3FEFF5"),
            Color.parseColor("#FF3FA6F5"),
            Color.parseColor("#FF3F7EF5"),
            Color.parseColor("#FFD1FFEE"),
            Color.parseColor("#FF9CFFDB")};
    public CircleLoadingView(Context context) {
        this(context, null);
    }
    public CircleLoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public CircleLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // XML attributes can override the text and dot colours. baseColor and textSize have no
        // attribute and are fixed.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleLoading);
        baseColor = Color.parseColor("#FF414A6E");
        textColor = typedArray.getColor(R.styleable.CircleLoading_textColor, Color.parseColor("#FFFDAB02"));
        dotColor = typedArray.getColor(R.styleable.CircleLoading_dotColor, Color.RED);
        textSize = dip2px(context, 60);
        typedArray.recycle();
        initUI();
    }

    private void initUI() {
        mContext = getContext();
        mScalePaint = new Paint();          // 刻度画笔初始化
        mScalePaint.setAntiAlias(true);     // 设置抗锯齿
        mScalePaint.setStrokeWidth(dip2px(mContext, 1));
        mScalePaint.setStrokeCap(Paint.Cap.ROUND);
        mScalePaint.setColor(baseColor);     // 设置颜色
        mScalePaint.setStyle(Paint.Style.FILL);

        mDotPaint = new Paint();        // 转圈圆点画笔初始化
        mDotPaint.setAntiAlias(true);
        mDotPaint.setColor(dotColor);
        mDotPaint.setStrokeWidth(dip2px(mContext, 1));
        mDotPaint.setStyle(Paint.Style.FILL);

        mTextPaint = new Paint();         // 文字画笔初始化
        mTextPaint.setAntiAlias(true);
        mTextPaint.setColor(textColor);         // 设置颜色
        mTextPaint.setTextSize(textSize);        // 设置大小
        mTextPaint.setStrokeWidth(dip2px(mContext, 1));
        mTextPaint.setStyle(Paint.Style.FILL);

        mUnitPaint = new Paint();         // 文字画笔初始化
        mUnitPaint.setAntiAlias(true);
        mUnitPaint.setColor(Color.WHITE);         // 设置颜色
        mUnitPaint.setTextSize(dip2px(mContext, 20));        // 设置大小
        mUnitPaint.setStrokeWidth(dip2px(mContext, 1));
        mUnitPaint.setStyle(Paint.Style.FILL);

        mNamePaint = new Paint();         // 文字画笔初始化
        mNamePaint.setAntiAlias(true);
        mNamePaint.setColor(Color.WHITE);         // 设置颜色
        mNamePaint.setTextSize(dip2px(mContext, 15));        // 设置大小
        mNamePaint.setStrokeWidth(dip2px(mContext, 1));
        mNamePaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawArcScale(canvas);
        drawTextValue(canvas);
        // This call keeps the loop going, since each frame schedules the next one.
        if (!dongHuaStop) {
            circleZd();
        }
    }

    /**
     * 画圆弧刻度
     *
     * @param canvas
     */
    private void drawArcScale(Canvas canvas) {
        canvas.save();
        int scaleWidth = 0;
        for (int i = 0; i < viewNumber; i++) {
            //当前循环到的刻度如果是4的倍数就画成更大的彩色圆点
            if (i % 4 == 0) {
                scaleWidth = 4;
                if (colorIndex < circleColorList.length) {
                    mScalePaint.setColor(circleColorList[colorIndex]);
                    colorIndex++;
                    if (colorIndex == circleColorList.length) {
                        colorIndex = 0;
                    }
                }
            } else {
                mScalePaint.setColor(baseColor);
                scaleWidth = 2;
            }
            // Every dot is drawn at the same point, 5 dp below the top centre, and the accumulated
            // canvas rotation moves it around the centre.
            canvas.drawCircle(mWidth / 2, dip2px(mContext, 5), dip2px(mContext, scaleWidth), mScalePaint);
            canvas.rotate(6, mWidth / 2, mHeight / 2);
        }
        // The restore undoes all 60 rotations so the text is drawn upright.
        canvas.restore();
    }

    /**
     * Public, so a call from outside starts the loop. Each call moves the colours one step and
     * requests the next frame after 200 ms.
     */
    public void circleZd() {
        dongHuaStop = false;
        if (colorIndex < circleColorList.length) {
            colorIndex++;
            if (colorIndex == circleColorList.length) {
                colorIndex = 0;
            }
        }
        // The posted redraw reaches onDraw, which calls back here while the flag is still false.
        postInvalidateDelayed(200);
    }
    public void circleZdStop() {
        // Only the flag is cleared. A redraw already posted still runs once but does not post
        // another.
        dongHuaStop = true;
    }
    public boolean circleZdState() {
        return dongHuaStop;
    }
    /**
     * 画中间数值等字符串
     *
     * @param canvas
     */
    private void drawTextValue(Canvas canvas) {
        canvas.save();
        String value = NumUtils.numFormat(progress, 1, 99, 1, 2);
        Rect valueBounds = new Rect();
        mTextPaint.getTextBounds(value, 0, value.length(), valueBounds);//文字测量
        float valueWidth = valueBounds.right - valueBounds.left;
        float valueHeight = valueBounds.bottom - valueBounds.top;

        Rect unitBounds = new Rect();
        mUnitPaint.getTextBounds(danWText, 0, danWText.length(), unitBounds);//文字测量
        float unitWidth = unitBounds.right - unitBounds.left;
        float unitHeight = unitBounds.bottom - unitBounds.top;

        Rect nameBounds = new Rect();
        mNamePaint.getTextBounds(nameText, 0, nameText.length(), nameBounds);//文字测量
        float nameWidth = nameBounds.right - nameBounds.left;
        float nameHeight = nameBounds.bottom - nameBounds.top;
        int mTextMargin = dip2px(getContext(), 20);
        int margin = dip2px(getContext(), 8);
        // The three lines are stacked around the vertical centre, each horizontally centred by
        // subtracting half its measured width. The value baseline is raised by the unit and name
        // heights, the unit sits 20 dp lower minus the name height, and the name sits 28 dp below
        // the value's centred baseline.
        canvas.drawText(value, mWidth / 2 - valueWidth/2, mHeight / 2 + valueHeight/2-unitHeight-nameHeight, mTextPaint);
        canvas.drawText(danWText, mWidth / 2 - unitWidth/2, mHeight / 2 + valueHeight/2-nameHeight+mTextMargin, mUnitPaint);
        canvas.drawText(nameText, mWidth / 2 - nameWidth/2,  mHeight / 2 +valueHeight/2+margin+mTextMargin, mNamePaint);
        canvas.restore();
    }

    /**
     * 画旋转的小圆点
     *
     * @param canvas
     */
    private void drawRotateDot(Canvas canvas) {
        canvas.save();
        // Example: mDotProgress 25 × 3.6 gives 90°, a quarter turn about the centre.
        canvas.rotate(mDotProgress * 3.6f, mWidth / 2, mHeight / 2);
        // The dot centre is 15 dp below the top, just inside the dial dots drawn at 5 dp.
        canvas.drawCircle(mWidth / 2, dip2px(mContext, 10) + dip2px(mContext, 5), dip2px(mContext, 3), mDotPaint);
        canvas.restore();
    }

    /**
     * Each call cancels the previous animator, then builds and starts a new one that repeats
     * forever.
     */
    public void startDotAnimator() {
        // Each call cancels the previous animator, then builds and starts a new infinitely
        // repeating one.
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(0, 100);
        animator.setDuration(1500);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame stores the eased value and redraws, so the dot position tracks the
                // animation.
                mDotProgress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    /**
     * The value is stored even while the loop runs, and the loop's next frame picks it up.
     */
    public void setProgress(float progress) {
        float oldProgress = this.progress;
        this.progress = progress;
        if (dongHuaStop&&progress != oldProgress) {
            invalidate();
            Log.d("setProgress", "setProgress: " + progress);
        }
    }

    public void setDanWText(String danWText) {
        String oldDanWText = this.danWText;
        this.danWText = danWText;
        // A null argument throws here, because equals is called on the new text.
        if (dongHuaStop &&!danWText.equals(oldDanWText)) {
            invalidate();
            Log.d("setProgress", "setDanWText: " + danWText);
        }
    }

    public void setNameText(String nameText) {
        String oldNameText = this.nameText;
        this.nameText = nameText;
        if (dongHuaStop &&!nameText.equals(oldNameText)) {
            invalidate();
            Log.d("setProgress", "setNameText: " + nameText);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        //获取宽和高的模式和测量大小
        int mWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        int mSpecWidth = MeasureSpec.getSize(widthMeasureSpec);
        int mHeightMode = MeasureSpec.getMode(heightMeasureSpec);
        int mSpecHeight = MeasureSpec.getSize(heightMeasureSpec);
        //判断View宽度的模式是怎样的
        if (mWidthMode == MeasureSpec.EXACTLY) {
            mWidth = mSpecWidth;
        } else {
            mWidth = dip2px(mContext, 120);
        }
        //判断View高度的模式是怎样的
        if (mHeightMode == MeasureSpec.EXACTLY) {
            mHeight = mSpecHeight;
        } else {
            mHeight = dip2px(mContext, 120);
        }
        //设置成当前的宽和高
        setMeasuredDimension(mWidth, mHeight);
    }

    /**
     * Scales by the screen density and rounds to the nearest pixel by adding 0.5 before
     * truncating. For example, 5 dp at density 1.5 gives 7.5 + 0.5 = 8 px.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
