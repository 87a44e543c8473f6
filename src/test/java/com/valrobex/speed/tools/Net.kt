package com.valrobex.speed.tools

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo
import java.net.InetAddress
import java.time.Duration

/** Active network of [type] (null: offline); the Wi-Fi address is always loopback, so a scan stays on this machine. */
fun setNet(type: Int?, rssi: Int = -50) {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(type?.let {
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, it, 0, true, NetworkInfo.State.CONNECTED)
    })
    val info = ShadowWifiInfo.newInstance()
    shadowOf(info).setInetAddress(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)))
    shadowOf(info).setRssi(rssi)
    shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
}

/** Runs the main looper until [done] holds, while worker threads go on; fails after [secs]. */
fun waitFor(secs: Long, done: () -> Boolean) {
    val end = System.currentTimeMillis() + secs * 1000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }
}
