/*
 * Draws up to ten values as vertical bars on a dark background, with each number above its bar.
 * addData stores a value and requests a redraw. onDraw resets the scale to 3, and initIndexData
 * then works out each bar's position, lowering the scale when a bar would leave no room for its
 * label. The paints are made in onSizeChanged, so drawing needs a size first.
 */
package com.valrobex.speed.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.feisukj.base.util.PrintLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 暂时这么写，因为只需要显示10个数据
 */
public class MyLineChartView extends View {

    private Paint paint;
    private List<DataIndex> mListIndex = new ArrayList<>();
    private List<Integer> dataList = new ArrayList<>();
    //顶部间距
    private int topMargin = 10;
    //竖线长度
    private int lineHe = 50;
    private int color=Color.parseColor("#FF4DFFBC");
    /**
     * Pixels per unit of value used to lift each bar from the bottom.
     */
    private int beiLv = 3;
    private TextPaint textPaint;



    public MyLineChartView(Context context) {
        super(context);
    }

    public MyLineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        paint = new Paint();
        paint.setStrokeWidth(8);
        paint.setColor(color);
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setLinearText(true);
        textPaint.setTextSize(getWidth()*0.03f);
        textPaint.setColor(color);
    }

    private void initIndexData() {
        int line = getWidth() / 10;
        int h = getHeight();
        mListIndex.clear();
        for (int i = 0; i < dataList.size(); i++) {
            DataIndex dataIndex = new DataIndex();
            mListIndex.add(dataIndex);
            // Each of ten equal slots holds one bar at its center: with width 1000, slot 2 is at
            // 250.
            dataIndex.x = line * i+ line/2;
            // he is the bar's lower end. With height 400 and value 120, scale 3 gives 30, too high
            // for a 50 px bar plus its label. Scale 2 then gives 150, which fits while the text is
            // under 90 px tall.
            int he = h - (beiLv * dataList.get(i) + topMargin);
            float[] textWH = getTextWH(dataList.get(i) + "");
            if (he < lineHe + topMargin+textWH[1] && beiLv > 0) {//此时避免大于布局的高度浪费空间
                // onDraw starts every layout at 3 again, so a smaller scale lasts only while the data
                // need it. It stops at 0, where every line stands at the bottom.
                beiLv--;
                initIndexData();
                PrintLog.logD("切换倍率：" + beiLv);
                return;
            }
            dataIndex.y = he;
            dataIndex.w = (int) textWH[0];
            dataIndex.h = (int) textWH[1];
            PrintLog.logD("当前数据的高度：" + he);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.parseColor("#FF2B2C30"));
        if (dataList.isEmpty()) {
            return;
        }
        beiLv = 3;
        initIndexData();
        for (int i = 0; i < dataList.size(); i++) {
            DataIndex dataIndex = mListIndex.get(i);
            canvas.drawText("" + dataList.get(i),
                    dataIndex.x - dataIndex.w / 2,
                    dataIndex.y - lineHe - 20,
                    textPaint);
            canvas.drawLine(dataIndex.x,
                    dataIndex.y,
                    dataIndex.x,
                    dataIndex.y - lineHe,
                    paint);
        }
    }

    public void addData(int data) {
        if (dataList.size() >= 10) {
            // The eleventh value starts a new series of one instead of shifting out the oldest.
            dataList.clear();
        }
        dataList.add(data);
        invalidate();
    }

    private float[] getTextWH(String text) {
        float[] floats = new float[2];
        Rect rect = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), rect);
         floats[0] = rect.right - rect.left;
         floats[1] = rect.bottom - rect.top;
        return floats;
    }



    /**
     * x is the slot center, y the bar's lower end, and w and h the label's text bounds.
     */
    public class DataIndex {
        int x;
        int y;
        int w;
        int h;
    }

    public void clean() {
        // No redraw is requested, so the last bars stay on screen until the view draws again.
        dataList.clear();
        mListIndex.clear();
    }
}
