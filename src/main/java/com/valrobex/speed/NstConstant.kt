/*
 * Holds shared constants used across the app: speed unit labels, pieces of request URLs, numeric
 * steps, preference key names with their defaults, network-type codes and two encoded strings.
 */
package com.valrobex.speed

object  NstConstant {

    const val UNIT_Mb="Mb/s"
    const val UNIT_kB="kB/s"
    const val UNIT_Mbps="Mbps"
    const val UNIT="unit"
    /**
     * IPURL ends with "ip=" and IPKEY starts with "&key=", so a request address is built as IPURL
     * + address + IPKEY.
     */
    const val IPURL ="http://apis.juhe.cn/ip/ipNew?ip="
    const val IPKEY = "&key=YOUR_JUHE_API_KEY"
    const val URL="https://dldir1.qq.com/qqfile/qq/PCQQ9.6.8/QQ9.6.8.28823.exe"

    const val NUM_10=10
    const val NUM_50=50
    const val NUM_100=100

    const val NUM="num"
    const val LIMIT="limit"
    const val START_DAY="start_day"
    const val CALIBRATION_NUM="calibration_num"
    const val CALIBRATION_FLAG="calibration_flag"
    const val CALIBRATION_TIME="calibration_time"

    const val LIMIT_DEFAULT=0
    const val START_DAY_DEFAULT=1


    /**
     * HistoryAdapter compares a record's type against NET_TYPE_WIFI.
     */
    const val NET_TYPE_WIFI=1
    const val NET_TYPE_MOBILE=0

    const val encrypt1="K74U8ZZdVFBb7q5Lpb7J9gqsV50lFsnmbzH+pNnK2EY="
    const val encrypt2="t/v/+8IIDd0dcgTT1J1Ssd6qUigs+IjaWmSu9YBl/U0="

}
