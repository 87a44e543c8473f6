/*
 * Formats the current time, or a millisecond timestamp, as text in the device's default time zone.
 * A new SimpleDateFormat is built on every call, so no formatter instance is shared between
 * threads.
 */
package com.valrobex.speed.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间格式化
 */
public class TimeUtils {

    /**
     * @return 当前时间，如 "2024-05-01 14:03:09"
     */
    public static String getNowTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
    }

    /**
     * @return 时间戳所在的日期，如 "2024-05-01"
     */
    public static String getTimeByTimestamp(long timestamp) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(timestamp));
    }
}
