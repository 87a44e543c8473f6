/*
 * Finds the device's local IPv4 address from Wi-Fi or the network interfaces. It also fetches the
 * public IP and its carrier over HTTP on new background threads and reports through callbacks.
 * Both fetch URLs can be overridden through SPUtil keys and have built-in defaults. Callbacks run
 * on the worker thread, so callers must post any UI work to the main thread.
 */
package com.valrobex.speed.utils

import android.content.Context
import android.net.wifi.WifiManager
import com.feisukj.base.BaseApplication
import com.feisukj.base.util.SPUtil
import com.valrobex.speed.NstConstant
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URL
import java.net.URLEncoder
import java.util.Collections

/**
 * 内网IP、外网IP和IP所属运营商
 */
object IPUtils {

    /** SPUtil 中外网IP服务地址的键，服务以纯文本返回请求方的IP */
    private const val OUT_IP_URL_KEY = "out_ip_url"
    private const val OUT_IP_URL = "https://api.ipify.org"

    /** SPUtil 中IP查询服务地址的键，默认 NstConstant.IPURL，其后接IP和 NstConstant.IPKEY */
    private const val IP_URL_KEY = "ip_url"

    /**
     * Used for both the connect and read timeouts, in milliseconds, so one request can wait up to
     * about ten seconds.
     */
    private const val TIMEOUT = 5000

    interface IPCallBack {
        fun getOutIPSuccess(ip: String?)
        fun getOutIPFailed()
    }

    interface operatorCallBack {
        fun getOperatorSuccess(operator: String?)
        fun getOperatorFailed(e: IOException?)
    }

    /**
     * 本机IPv4地址：WiFi 已分配地址时取 WiFi 的，否则取网卡上第一个非回环地址，都没有时取回环地址
     */
    fun getIpAddressString(): String? {
        try {
            val wifiManager = BaseApplication.getContext()?.applicationContext
                ?.getSystemService(Context.WIFI_SERVICE) as WifiManager?
            val ip = wifiManager?.connectionInfo?.ipAddress ?: 0
            // 0 means Wi-Fi has no address, so the interface scan below runs instead.
            if (ip != 0) {
                // The int holds the first octet in its lowest byte. For ip = 0x0101A8C0 this gives
                // 192.168.1.1. ushr keeps the top byte unsigned.
                return "${ip and 0xff}.${ip shr 8 and 0xff}.${ip shr 16 and 0xff}.${ip ushr 24}"
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        var loopback: String? = null
        try {
            // A null enumeration returns null at once, skipping even the loopback fallback.
            val interfaces = NetworkInterface.getNetworkInterfaces() ?: return null
            for (networkInterface in Collections.list(interfaces)) {
                for (address in Collections.list(networkInterface.inetAddresses)) {
                    if (address !is Inet4Address) continue
                    // The first non-loopback IPv4 address in enumeration order wins, and IPv6
                    // addresses are skipped.
                    if (!address.isLoopbackAddress) return address.hostAddress
                    if (loopback == null) loopback = address.hostAddress
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return loopback
    }

    /**
     * 在子线程请求外网IP，回调也在该子线程
     */
    fun getOutNetIP(callBack: IPCallBack) {
        Thread {
            try {
                val url = SPUtil.getInstance().getString(OUT_IP_URL_KEY, OUT_IP_URL)
                val ip = get(url).trim()
                // Only digits, hex letters, colons and dots pass. Any other text returned with
                // status 200 is reported as a failure.
                if (ip.isNotEmpty() && ip.matches(Regex("[0-9a-fA-F:.]+"))) {
                    callBack.getOutIPSuccess(ip)
                } else {
                    callBack.getOutIPFailed()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                callBack.getOutIPFailed()
            }
        }.start()
    }

    /**
     * 在子线程查询IP所属运营商，回调也在该子线程
     */
    fun getOutNetIPOperator(ip: String?, callBack: operatorCallBack) {
        Thread {
            try {
                // Thrown into the catch below, so a missing ip reaches getOperatorFailed like any
                // other failure.
                if (ip.isNullOrEmpty()) throw IOException("no ip")
                val url = SPUtil.getInstance().getString(IP_URL_KEY, NstConstant.IPURL)
                // The IP is URL-encoded between the base URL and the key suffix. For an IPv6
                // address, for example, each colon becomes %3A.
                val json = JSONObject(get(url + URLEncoder.encode(ip, "UTF-8") + NstConstant.IPKEY))
                val isp = json.optJSONObject("result")?.optString("Isp")
                // Success needs resultcode "200" and a non-empty result.Isp. Otherwise the
                // exception message carries the service's reason field.
                if (json.optString("resultcode") != "200" || isp.isNullOrEmpty()) {
                    throw IOException("lookup failed: " + json.optString("reason"))
                }
                callBack.getOperatorSuccess(isp)
            } catch (e: Exception) {
                e.printStackTrace()
                // Other errors, such as JSONException, are wrapped, so the callback always gets an
                // IOException.
                callBack.getOperatorFailed(e as? IOException ?: IOException(e))
            }
        }.start()
    }

    private fun get(url: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = TIMEOUT
            connection.readTimeout = TIMEOUT
            // Reading responseCode sends the request. Any status other than 200 throws before the
            // body is read.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP " + connection.responseCode)
            }
            return connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            // disconnect runs in finally, so the connection is released even when the status check
            // or the read throws.
            connection.disconnect()
        }
    }
}
