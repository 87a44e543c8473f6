/*
 * Shows short toasts from any thread using the application context.
 */
package com.feisukj.base.util;

import android.content.Context;
import android.os.Looper;
import android.widget.Toast;

import com.feisukj.base.BaseApplication;

public class ToastUtil {

    /**
     * Shows a short toast; from another thread it is posted to the main thread.
     */
    public static void showToast(final String msg) {
        // Comparing loopers decides whether to show the toast now or hand it to the main-thread
        // handler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show(msg);
        } else {
            BaseApplication.handler.post(new Runnable() {
                @Override
                public void run() {
                    show(msg);
                }
            });
        }
    }

    private static void show(String msg) {
        Context context = BaseApplication.getContext();
        // Before BaseApplication.onCreate the context is null, so the toast is dropped.
        if (context != null) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }
}
