/*
 * Checks the Wi-Fi signal screen, where a start click begins repeated reads of the RSSI that
 * setNet reports. Each read lands on the dial's private progress field and the strength label. The
 * remember button turns the current reading into a list row, but only while a measurement runs.
 * Because setNet is called between looper idles, each new RSSI must appear on the next read, and a
 * second start click must stop the reads. The second test uses a mobile network, where opening the
 * screen and pressing start each toast.
 */
package com.valrobex.speed.tools

import android.net.ConnectivityManager
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valrobex.speed.R
import com.valrobex.speed.ui.activity.WifiSignalActivity
import com.valrobex.speed.view.CircleLoadingView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WifiSignalActivityTest {

    /**
     * Advances the paused main looper clock by ms and runs every message that falls due in that
     * span.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun pollsRssiIntoDialAndLabelAndRemembersRows() {
        setNet(ConnectivityManager.TYPE_WIFI, rssi = -45)
        val activity = Robolectric.buildActivity(WifiSignalActivity::class.java).setup().get()
        val start = activity.findViewById<TextView>(R.id.start_btn)
        val remember = activity.findViewById<TextView>(R.id.remember_btn)
        val label = activity.findViewById<TextView>(R.id.network_signal)
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        val dial = activity.findViewById<CircleLoadingView>(R.id.netMeterView)
        // progress is private, so it is read by reflection; it holds the raw dBm as a Float, e.g.
        // -45f for rssi -45.
        val progress = CircleLoadingView::class.java.getDeclaredField("progress").apply { isAccessible = true }
        // Before any start, remembering only toasts and adds no row.
        remember.performClick()
        assertEquals("检测未开始", ShadowToast.getTextOfLatestToast())
        assertEquals(0, list.adapter!!.itemCount)

        start.performClick()
        // 300 ms after start is enough for the first read: rssi -45 becomes -45f on the dial.
        idle(300)
        assertEquals(-45f, progress.get(dial))
        assertEquals("极强", label.text.toString())
        // Each round sets a new RSSI, waits one second for a read, checks dial and label, then
        // remembers the reading, so -60 and -80 give two rows in that order.
        for ((rssi, tip) in listOf(-60 to "一般", -80 to "较弱")) {
            setNet(ConnectivityManager.TYPE_WIFI, rssi)
            idle(1000)
            assertEquals(rssi.toFloat(), progress.get(dial))
            assertEquals(tip, label.text.toString())
            remember.performClick()
        }
        ShadowLooper.idleMainLooper()
        assertEquals(2, list.adapter!!.itemCount)
        // Row 1 is the second reading: numbered 2 in its location, shown as "-80 dBm", with a
        // non-empty time.
        val row = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("位置2", row.findViewById<TextView>(R.id.location).text.toString())
        assertEquals("-80 dBm", row.findViewById<TextView>(R.id.signal).text.toString())
        assertEquals(false, row.findViewById<TextView>(R.id.time).text.isNullOrEmpty())

        // The second start click stops reading: -30 is set afterwards, yet after 3000 ms the dial
        // still holds -80, and remembering toasts as before the first start with still 2 rows.
        start.performClick()
        setNet(ConnectivityManager.TYPE_WIFI, -30)
        idle(3000)
        assertEquals(-80f, progress.get(dial))
        remember.performClick()
        assertEquals("检测未开始", ShadowToast.getTextOfLatestToast())
        assertEquals(2, list.adapter!!.itemCount)
    }

    @Test
    fun notConnectedToasts() {
        setNet(ConnectivityManager.TYPE_MOBILE)
        val activity = Robolectric.buildActivity(WifiSignalActivity::class.java).setup().get()
        // Creation and the start click show two different toasts, and the button keeps its idle
        // text.
        assertEquals("WiFi未连接", ShadowToast.getTextOfLatestToast())
        activity.findViewById<TextView>(R.id.start_btn).performClick()
        assertEquals("未连接WiFi", ShadowToast.getTextOfLatestToast())
        assertEquals("开始检测", activity.findViewById<TextView>(R.id.start_btn).text.toString())
    }
}
