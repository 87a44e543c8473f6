package com.feisukj.base;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.feisukj.base.util.WifiUtil;

/**
 * The app's Application. Holds the main-thread handler and the application context the base
 * utilities (SPUtil, ToastUtil, BaseConstant) work with.
 */
public class BaseApplication extends Application {
    /**
     * Runs posted work on the main thread.
     */
    public static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A flag the screens share; SpeedDetailsActivity clears it when it closes.
     */
    public static boolean isFromStart = false;

    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        WifiUtil.init(this);
    }
}
