/*
 * A singleton that shows short toasts with whichever context the last getInstance call stored.
 */
package com.feisukj.base.util;

import android.content.Context;
import android.widget.Toast;

import com.feisukj.base.BaseApplication;

public class ToastUtils {

    private static final ToastUtils instance = new ToastUtils();
    private Context context;

    private ToastUtils() {
    }

    /**
     * Uses the given context's application, or the app's own when none is given.
     */
    public static ToastUtils getInstance(Context context) {
        // The context is replaced on every call. Storing the application context avoids holding an
        // activity alive in this static instance.
        instance.context = context != null ? context.getApplicationContext() : BaseApplication.getContext();
        return instance;
    }

    public void showShortToast(String msg) {
        // Nothing is shown when neither a context nor the app's own context was available.
        if (context != null) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }
}
