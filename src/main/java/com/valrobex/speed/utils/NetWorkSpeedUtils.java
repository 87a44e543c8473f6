package com.valrobex.speed.utils;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 网络速度工具
 */

public class NetWorkSpeedUtils {
    /**
     * 最后的总数据
     */
    private long lastTotalRxBytes = 0;
    /**
     * 最后的时间戳
     */
    private long lastTimeStamp = 0;
    private TimerTask task;
    private Timer timer;
    private Handler mHandler;
    private Context context;

    public NetWorkSpeedUtils(Context context, Handler mHandler) {
        this.context = context;
        this.mHandler = mHandler;
    }

    /**
     * 开启计时
     */
    public void startShowNetSpeed() {
        task = new TimerTask() {
            @Override
            public void run() {
                showNetSpeed();
            }
        };
        // The baseline is taken here and moved on at every reading, so each reading covers the last
        // second only.
        lastTotalRxBytes = getTotalRxBytes();
        lastTimeStamp = System.currentTimeMillis();
        if (task != null) {
            try {
                // The first reading comes after 1 s and then every 1 s, on the Timer's own thread.
                // Each start creates a new Timer, which stop cancels.
                timer = new Timer();
                timer.schedule(task, 1000, 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 暂停计时
     */
    public void stopShowNetSpeed() {
        // This cancels the current task and its Timer's thread. Calling start again replaces both.
        if (null != task) {
            task.cancel();
            timer.cancel();
        }
    }

    private long getTotalRxBytes() {
        // Returns 0 when per-uid traffic stats are unsupported, otherwise the device-wide received
        // byte count.
        return TrafficStats.getUidRxBytes(context.getApplicationInfo().uid) == TrafficStats.UNSUPPORTED ? 0 : (TrafficStats.getTotalRxBytes());
    }

    private void showNetSpeed() {
        long nowTotalRxBytes = getTotalRxBytes();
        long nowTimeStamp = System.currentTimeMillis();
        // Bytes per second. For example, 2,048,000 bytes over 2000 ms gives 1,024,000 B/s.
        long speed = ((nowTotalRxBytes - lastTotalRxBytes) * 1000 / (nowTimeStamp - lastTimeStamp));//毫秒转换
        lastTotalRxBytes = nowTotalRxBytes;
        lastTimeStamp = nowTimeStamp;
        // The message is what=100 with a boxed Long, delivered on the Handler's looper rather than
        // the Timer thread.
        Message msg = mHandler.obtainMessage();
        msg.what = 100;
        msg.obj = speed;
        mHandler.sendMessage(msg);
    }

    /**
     * Takes bytes per second. For example, 200,000 B/s is 195 KB/s, which falls in [154,256) and
     * gives "2M". Zero and negative speeds give "1M".
     */
    public static String getNetType(long speed) {
        long spdKb = speed / 1024;
        String net = "";
        if (spdKb < 10) {
            return "1M";
        } else if (spdKb >= 10 && spdKb < 154) {
            return "1M";
        } else if (spdKb >= 154 && spdKb < 256) {
            return "2M";
        } else if (spdKb >= 256 && spdKb < 384) {
            return "3M";
        } else if (spdKb >= 384 && spdKb < 512) {
            return "4M";
        } else if (spdKb >= 512 && spdKb < 620) {
            return "6M";
        } else if (spdKb >= 620 && spdKb < 1024) {
            return "8M";
        } else if (spdKb >= 1024 && spdKb < 1280) {
            return "10M";
        } else if (spdKb >= 1280 && spdKb < 1536) {
            return "12M";
        } else if (spdKb >= 1536 && spdKb < 3840) {
            return "20M";
        } else if (spdKb >= 3840 && spdKb < 7680) {
            return "50M";
        } else if (spdKb >= 7680) {
            return "100M";
        }
        return net;
    }
}
