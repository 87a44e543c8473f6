/*
 * Gives the app one entry point to a private SharedPreferences file named config. Getters fall
 * back to defaults, and puts write asynchronously.
 */
package com.feisukj.base.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.feisukj.base.BaseApplication;

/**
 * The app's settings store. Each call reads the preferences of the current application, so
 * nothing stale is kept between application instances. The puts return this so they chain.
 */
public class SPUtil {

    private static final String NAME = "config";
    private static final SPUtil instance = new SPUtil();

    private SPUtil() {
    }

    public static SPUtil getInstance() {
        return instance;
    }

    private SharedPreferences sp() {
        // Needs BaseApplication.onCreate to have set the context before any get or put. The system
        // caches preferences by name, so repeated calls reach the same object.
        return BaseApplication.getContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        // A missing key yields an empty string. BaseApplication relies on this to decide when to
        // seed the ping lists.
        return getString(key, "");
    }

    public String getString(String key, String defValue) {
        return sp().getString(key, defValue);
    }

    public SPUtil putString(String key, String value) {
        // apply() updates memory at once and writes to disk in the background. A read right after
        // sees the new value, but a process killed before the write ends can lose it.
        sp().edit().putString(key, value).apply();
        return this;
    }

    public int getInt(String key) {
        // Missing keys read as 0 here and as 0L in getLong.
        return getInt(key, 0);
    }

    public int getInt(String key, int defValue) {
        return sp().getInt(key, defValue);
    }

    public SPUtil putInt(String key, int value) {
        sp().edit().putInt(key, value).apply();
        return this;
    }

    public long getLong(String key) {
        return getLong(key, 0L);
    }

    public long getLong(String key, long defValue) {
        return sp().getLong(key, defValue);
    }

    public SPUtil putLong(String key, long value) {
        sp().edit().putLong(key, value).apply();
        return this;
    }

    /**
     * This getter has no one-argument overload, so callers always name the default.
     */
    public boolean getBoolean(String key, boolean defValue) {
        return sp().getBoolean(key, defValue);
    }

    public SPUtil putBoolean(String key, boolean value) {
        sp().edit().putBoolean(key, value).apply();
        return this;
    }
}
