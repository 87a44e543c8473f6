package com.feisukj.base.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Reads the Wi-Fi state. Every call asks the system services afresh, so the answers follow the
 * device as it changes.
 */
public class WifiUtil {

    /**
     * What getRssi reports when there is no Wi-Fi reading.
     */
    private static final int NO_RSSI = -127;

    private static WifiUtil instance;
    private final Context context;

    private WifiUtil(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        if (context != null) {
            instance = new WifiUtil(context.getApplicationContext());
        }
    }

    /**
     * Null until init has been called with a context.
     */
    public static WifiUtil getInstance() {
        return instance;
    }

    /**
     * Whether the active network is a connected Wi-Fi network.
     */
    public boolean isConn() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The Wi-Fi link speed in Mbps, 0 when unknown.
     */
    public int getLinkSpeed() {
        WifiInfo info = connectionInfo();
        return info == null ? 0 : Math.max(info.getLinkSpeed(), 0);
    }

    /**
     * The Wi-Fi signal strength in dBm, -127 when there is no reading.
     */
    public int getRssi() {
        WifiInfo info = connectionInfo();
        return info == null ? NO_RSSI : info.getRssi();
    }

    private WifiInfo connectionInfo() {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wm == null ? null : wm.getConnectionInfo();
    }
}
