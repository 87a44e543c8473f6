/*
 * Turns numbers into text with US digits and no grouping. It also turns byte counts into a
 * value-and-unit pair in a TrafficBean, using powers of 1024. getDataSize picks the unit from the
 * absolute value and passes the quotient to the five-argument numFormat with up to two decimals.
 */
package com.valrobex.speed.utils;

import com.valrobex.speed.bean.TrafficBean;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * 数字格式化
 */
public class NumUtils {

    /**
     * These are binary multiples: KB is 1024 bytes, MB is 1,048,576 and GB is 1,073,741,824.
     */
    private static final long KB = 1024;
    private static final long MB = KB * 1024;
    private static final long GB = MB * 1024;

    /**
     * 按给定的整数位数和小数位数格式化（四舍五入，不分组），如 30.000000000000004 按 1,3,1,1 得 "30.0"
     */
    public static String numFormat(double value, int minInt, int maxInt, int minFrac, int maxFrac) {
        // Locale.US keeps '.' as the decimal separator whatever the device locale is.
        NumberFormat format = NumberFormat.getInstance(Locale.US);
        format.setGroupingUsed(false);
        format.setRoundingMode(RoundingMode.HALF_UP);
        format.setMinimumIntegerDigits(minInt);
        // Extra high-order digits are dropped rather than widened, so 123.4 with maxInt 2 gives
        // "23.4".
        format.setMaximumIntegerDigits(maxInt);
        format.setMinimumFractionDigits(minFrac);
        format.setMaximumFractionDigits(maxFrac);
        return format.format(value);
    }

    public static String numFormat(float value, int minInt, int maxInt, int minFrac, int maxFrac) {
        // The float is widened to double first, so 0.1f is formatted from its exact binary value
        // 0.10000000149011612; with two decimals that still gives "0.1".
        return numFormat((double) value, minInt, maxInt, minFrac, maxFrac);
    }

    /**
     * 最多两位小数，整数不补零，如 3.0 得 "3"，1.5 得 "1.5"
     */
    public static String numFormat(float value) {
        return numFormat(value, 1, 10, 0, 2);
    }

    /**
     * 字节数换算成 B/KB/MB/GB，如 1536 得 num "1.5"、unit "KB"；负数按绝对值选单位
     */
    public static TrafficBean getDataSize(long bytes) {
        long abs = Math.abs(bytes);
        TrafficBean bean = new TrafficBean();
        if (abs < KB) {
            // Below 1 KB the raw count is shown without decimals, so 1023 gives "1023" with unit
            // "B".
            bean.setNum(String.valueOf(bytes));
            bean.setUnit("B");
        } else if (abs < MB) {
            bean.setNum(numFormat((double) bytes / KB, 1, 10, 0, 2));
            bean.setUnit("KB");
        } else if (abs < GB) {
            // For example, 1,572,864 bytes is at least MB but below GB, and 1,572,864 / 1,048,576
            // = 1.5 gives "1.5" with unit "MB".
            bean.setNum(numFormat((double) bytes / MB, 1, 10, 0, 2));
            bean.setUnit("MB");
        } else {
            // Every size from 1 GB up stays in GB, so 2 TB shows as "2048" GB.
            bean.setNum(numFormat((double) bytes / GB, 1, 10, 0, 2));
            bean.setUnit("GB");
        }
        // The signed raw byte count is kept alongside the formatted text.
        bean.setTraffic(bytes);
        return bean;
    }
}
