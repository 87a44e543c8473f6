package com.feisukj.base;

import android.content.Context;
import android.content.pm.PackageManager;

public class BaseConstant {

    /**
     * The version name of the installed app, or "" when it cannot be read.
     */
    public static String getVersionName() {
        Context context = BaseApplication.getContext();
        if (context == null) {
            return "";
        }
        try {
            String name = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
}
