package com.feisukj.base;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.feisukj.base.util.SPUtil;
import com.feisukj.base.util.WifiUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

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
        // The ping lists ship as assets; a list already stored under its key is kept.
        for (String key : new String[]{"app_list", "game_list"}) {
            if (SPUtil.getInstance().getString(key).isEmpty()) {
                SPUtil.getInstance().putString(key, readAsset(key + ".json"));
            }
        }
    }

    private String readAsset(String name) {
        try (InputStream in = getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
