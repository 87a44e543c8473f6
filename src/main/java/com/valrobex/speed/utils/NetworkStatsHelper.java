/*
 * Wraps a NetworkStatsManager to total mobile-network bytes in two ways. One is the bytes received
 * by a single uid since a given start time. The other is the bytes sent plus received by the whole
 * device since local midnight today. The uid is fixed when the object is built, and the
 * one-argument constructor stores -1. getUidByPackageName is a static way to find a package's uid
 * to pass in. Query exceptions are printed and reported as 0 bytes.
 */
package com.valrobex.speed.utils;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import java.util.Calendar;

/**
 * 通过 NetworkStatsManager 查询移动数据用量（API 23+，需要“有权查看使用情况”）
 */
public class NetworkStatsHelper {

    private final NetworkStatsManager networkStatsManager;
    /**
     * The uid that getPackageRxBytesMobile queries; it is -1 when built with the one-argument
     * constructor.
     */
    private final int packageUid;

    public NetworkStatsHelper(NetworkStatsManager networkStatsManager) {
        this(networkStatsManager, -1);
    }

    public NetworkStatsHelper(NetworkStatsManager networkStatsManager, int packageUid) {
        this.networkStatsManager = networkStatsManager;
        this.packageUid = packageUid;
    }

    /**
     * @return 该 uid 从 startTime 到现在通过移动网络接收的字节数，查询失败为 0
     */
    public long getPackageRxBytesMobile(Context context, long startTime) {
        long rxBytes = 0;
        NetworkStats networkStats = null;
        try {
            // The details query yields a series of buckets between startTime and now. Only each
            // bucket's received bytes are added, so sent bytes are not counted.
            networkStats = networkStatsManager.queryDetailsForUid(ConnectivityManager.TYPE_MOBILE,
                    null, startTime, System.currentTimeMillis(), packageUid);
            NetworkStats.Bucket bucket = new NetworkStats.Bucket();
            while (networkStats.hasNextBucket()) {
                networkStats.getNextBucket(bucket);
                rxBytes += bucket.getRxBytes();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // networkStats stays null if the query itself threw, so close runs only on a result
            // that was actually opened, even when iterating fails.
            if (networkStats != null) {
                networkStats.close();
            }
        }
        return rxBytes;
    }

    /**
     * @return 今天零点到现在整机移动网络的上传加下载字节数，查询失败为 0
     */
    public long getAllTodayMobile(Context context) {
        // The Calendar starts at the current local time. Zeroing the hour, minute, second and
        // millisecond moves it to the start of today, so 14:03:09.500 becomes 00:00:00.000 of the
        // same date.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        try {
            // The device summary comes back as a single bucket for the whole interval, so upload
            // and download are added directly.
            NetworkStats.Bucket bucket = networkStatsManager.querySummaryForDevice(ConnectivityManager.TYPE_MOBILE,
                    null, calendar.getTimeInMillis(), System.currentTimeMillis());
            return bucket.getRxBytes() + bucket.getTxBytes();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * @return 应用的 uid，找不到该包时为 -1
     */
    public static int getUidByPackageName(Context context, String packageName) {
        // The uid is read from the installed package's ApplicationInfo, and -1 is returned only
        // when the package name is unknown.
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0).uid;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }
}
