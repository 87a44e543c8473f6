/*
 * Reads the active network type, the SIM operator and the mobile signal strength from Android
 * system services on every call, and keeps no state between calls. The two private lookups turn a
 * null Context into null. Each public method maps a missing lookup result to its own empty answer:
 * an empty string, false or NO_SIGNAL. getMobileDbm tries the per-radio readings of SignalStrength
 * first on Android 10 and later. If those give nothing, it scans the registered cells from
 * getAllCellInfo.
 */
package com.valrobex.speed.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.util.List;

/**
 * 当前网络的类型、运营商和信号强度，每次调用都重新读取系统服务
 */
public class NetUtils {

    /** 读不到移动信号时 getMobileDbm 的返回值，低于 -200 表示无信号 */
    private static final int NO_SIGNAL = -999;

    /**
     * @return 未联网 ""，WiFi "WIFI"，移动网络 "MOBILE"，其它为系统的类型名
     */
    public static String getNetType(Context context) {
        // A missing active network and one that is not connected both read as offline, so callers
        // test the result for emptiness.
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return "";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        // Any type other than Wi-Fi and mobile returns the system's own type name, so the result
        // is not limited to the three constants.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return info.getTypeName();
        }
        return "MOBILE";
    }

    /**
     * True only when the active network exists, is connected and is of Wi-Fi type; a null context
     * gives false.
     */
    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * @return 按 SIM 卡的 MCC+MNC：中国移动 "CMCC"，中国联通 "CUCC"，中国电信 "CTCC"，
     * 其它为 SIM 卡上的运营商名称，没有 SIM 卡时为 ""
     */
    public static String getOperatorName(Context context) {
        TelephonyManager tm = getTelephonyManager(context);
        if (tm == null) {
            return "";
        }
        // A null code becomes an empty string because a Java switch on a null String throws
        // NullPointerException; the empty code then falls to the default branch.
        String operator = tm.getSimOperator();
        if (operator == null) {
            operator = "";
        }
        switch (operator) {
            case "46000":
            case "46002":
            case "46004":
            case "46007":
            case "46008":
            case "46013":
            case "46020":
                return "CMCC";
            case "46001":
            case "46006":
            case "46009":
            case "46010":
                return "CUCC";
            case "46003":
            case "46005":
            case "46011":
            case "46012":
                return "CTCC";
            default:
                // Codes not listed above, including an empty one, fall back to the operator name
                // stored on the SIM, with null mapped to "".
                String name = tm.getSimOperatorName();
                return name == null ? "" : name;
        }
    }

    /**
     * @return 移动网络信号强度(dBm)，读不到时为 {@link #NO_SIGNAL}
     */
    public static int getMobileDbm(Context context) {
        TelephonyManager tm = getTelephonyManager(context);
        if (tm == null) {
            return NO_SIGNAL;
        }
        try {
            // On Android 10 and later the per-radio readings come first, and the first one with a
            // known dBm wins, so the order of getCellSignalStrengths decides which radio is
            // reported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                SignalStrength signalStrength = tm.getSignalStrength();
                if (signalStrength != null) {
                    for (CellSignalStrength cell : signalStrength.getCellSignalStrengths()) {
                        if (cell.getDbm() != CellInfo.UNAVAILABLE) {
                            return cell.getDbm();
                        }
                    }
                }
            }
            // Reached on older versions, and also when the newer path found no usable reading.
            // Cells the device is not registered on are skipped, and the first registered cell
            // with a known dBm is returned.
            List<CellInfo> cellInfos = tm.getAllCellInfo();
            if (cellInfos != null) {
                for (CellInfo info : cellInfos) {
                    if (!info.isRegistered()) {
                        continue;
                    }
                    // Cell kinds other than the four checked below keep UNAVAILABLE and are passed
                    // over.
                    int dbm = CellInfo.UNAVAILABLE;
                    if (info instanceof CellInfoLte) {
                        dbm = ((CellInfoLte) info).getCellSignalStrength().getDbm();
                    } else if (info instanceof CellInfoGsm) {
                        dbm = ((CellInfoGsm) info).getCellSignalStrength().getDbm();
                    } else if (info instanceof CellInfoWcdma) {
                        dbm = ((CellInfoWcdma) info).getCellSignalStrength().getDbm();
                    } else if (info instanceof CellInfoCdma) {
                        dbm = ((CellInfoCdma) info).getCellSignalStrength().getDbm();
                    }
                    if (dbm != CellInfo.UNAVAILABLE) {
                        return dbm;
                    }
                }
            }
        } catch (SecurityException e) {
            // 没有定位权限时读不到小区信息
            e.printStackTrace();
        }
        // Reached when neither source yields a known dBm or when a SecurityException was caught
        // above.
        return NO_SIGNAL;
    }

    /**
     * A null context yields null instead of throwing, which the callers treat the same as having
     * no active network.
     */
    private static NetworkInfo getActiveNetworkInfo(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * A null context yields null, which each caller turns into its empty or NO_SIGNAL result.
     */
    private static TelephonyManager getTelephonyManager(Context context) {
        if (context == null) {
            return null;
        }
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
