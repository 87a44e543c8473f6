/*
 * Writes debug messages to logcat, always under the same tag.
 */
package com.feisukj.base.util;

import android.util.Log;

public class PrintLog {

    private static final String TAG = "PrintLog";

    public static void logD(String msg) {
        // String.valueOf turns a null message into the text "null".
        Log.d(TAG, String.valueOf(msg));
    }
}
