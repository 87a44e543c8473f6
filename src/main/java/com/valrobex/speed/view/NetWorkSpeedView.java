/*
 * Draws one translucent white wavy line along the bottom of the view, rebuilt from the current
 * size on every draw.
 */
package com.valrobex.speed.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class NetWorkSpeedView extends View {
    private Paint paint;
    private Path path;
    private int bottomMargin;
    private int lineWidth;
    private int topMargin;

    public NetWorkSpeedView(Context context) {
        super(context);
        init();
    }

    public NetWorkSpeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.STROKE);
        // The curve is placed from the view's own height, wherever the view sits in its parent.
        bottomMargin=getHeight()-50;
        lineWidth=getWidth()/5;
        topMargin=getHeight()-200;

        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStrokeWidth(13);
        paint.setColor(Color.parseColor("#32FFFFFF"));
        // onDraw reuses the one path, so it must be cleared first.
        path.reset();
        // Control and end x positions are fixed pixels; only the last end uses the width. With
        // height 300 the line starts at (0,250), bows down to (200,250), rises to (500,200), bows
        // down to (700,200) and ends at (width,250), with top controls at y 100.
        path.moveTo(0, bottomMargin);
        path.quadTo(100,getHeight(),200,bottomMargin);
        path.quadTo(400,topMargin,500,getHeight()-100);
        path.quadTo(600,getHeight()+50,700,getHeight()-100);
        path.quadTo(800,topMargin,getWidth(),bottomMargin);
        Log.d("Test727", "bottomMargin: "+bottomMargin+"\tgetTop: "+getHeight()+"\tlineWidth："+lineWidth);
        canvas.drawPath(path,paint);
    }

    private void init(){
        paint=new Paint();
        path=new Path();
    }
}
