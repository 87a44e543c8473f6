/*
 * Sweeps a guideline in an inflated layout from left to right and then jumps back. A runnable
 * posted every 10 ms adds 0.01 to its percent. start removes any pending run before posting, so
 * only one loop runs. stop removes it and sets the percent back to 0.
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

public class LoadingBgView extends ConstraintLayout {
    private Guideline guideline;
    private float weiZi = 0f;
    private boolean isRight = true;

    public LoadingBgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.loadingbgview, this, true);
    }

    private Runnable runnable;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        guideline = findViewById(R.id.guide);
        runnable = new Runnable() {
            @Override
            public void run() {
                // Once the percent reaches 1, isRight turns false, so the next step sets 0 and
                // turns it true again: about 100 steps, or one second, per sweep.
                weiZi = isRight ? weiZi + 0.01f : 0f;
                if (weiZi <= 0) {
                    isRight = true;
                } else if (weiZi >= 1) {
                    isRight = false;
                }
                guideline.setGuidelinePercent(weiZi);
                mHandler.postDelayed(this, 10);
            }
        };
    }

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
        guideline.setGuidelinePercent(0f);
    }
}
