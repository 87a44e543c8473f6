/*
 * Moves a guideline in an inflated layout up and down. A runnable posted every 10 ms steps its
 * percent by 0.01 and turns at 0.05 and 0.95. start removes any pending run before posting, so
 * only one loop runs. stop removes it and parks the guideline at 1. The runnable exists only after
 * onFinishInflate.
 */
package com.valrobex.speed.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import com.valrobex.speed.R;

public class DetectionView extends ConstraintLayout {
    private Guideline guideline;
    private float weiZi = 1f;
    private boolean isUp = true;

    public DetectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.detection_view, this, true);
    }

    private Runnable runnable;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        guideline = findViewById(R.id.guide);
        runnable = new Runnable() {
            @Override
            public void run() {
                // Starting from 1, it takes about 95 steps, roughly 950 ms, to reach 0.05 and
                // turn.
                weiZi = isUp ? weiZi - 0.01f : weiZi + 0.01f;
                if (weiZi >= 0.95) {
                    isUp = true;
                } else if (weiZi <= 0.05) {
                    isUp = false;
                }
                guideline.setGuidelinePercent(weiZi);
                mHandler.postDelayed(this, 10);
            }
        };
    }

    /**
     * The callback handles no messages; the handler only runs the posted runnable.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return false;
        }
    });

    public void start() {
        mHandler.removeCallbacks(runnable);
        mHandler.postDelayed(runnable, 10);
    }

    public void stop() {
        mHandler.removeCallbacks(runnable);
        guideline.setGuidelinePercent(1f);
    }
}
