/*
 * Answers whether any network is connected. It uses the caller's context, or the application's
 * when the caller passes null.
 */
package com.feisukj.base.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.feisukj.base.BaseApplication;

public class NetworkUtils {

    /**
     * Whether the device has a connected active network.
     */
    public static boolean isConnected(Context context) {
        if (context == null) {
            context = BaseApplication.getContext();
        }
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        // getActiveNetworkInfo returns null when there is no default network, and that counts as
        // not connected. A network that is still connecting also gives false.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
