/*
 * Drives the LAN scan screen with Wi-Fi reported on the loopback address from setNet, so the
 * scanned subnet is 127.0.0.x and stays on this machine. The first test runs two scan rounds, the
 * second started from the button, and checks the row set and two row labels in each round. The
 * second test reports a mobile network and expects a toast, the empty-state views and no rows.
 */
package com.valrobex.speed.tools

import android.net.ConnectivityManager
import android.os.Build
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valrobex.speed.R
import com.valrobex.speed.adapter.CengWangAdapter
import com.valrobex.speed.ui.activity.CengWangActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CengWangActivityTest {

    @Test
    fun scansTheLoopbackSubnetMarksThisDeviceAndRescans() {
        setNet(ConnectivityManager.TYPE_WIFI)
        val activity = Robolectric.buildActivity(CengWangActivity::class.java).setup().get()
        val button = activity.findViewById<TextView>(R.id.start_btn)
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        val adapter = list.adapter as CengWangAdapter
        for (round in 1..2) {
            // Round one is started by setup alone; round two needs the click, which must clear the
            // adapter and hide the button again before the shared checks below run.
            if (round == 2) {
                button.performClick()
                assertEquals(0, adapter.itemCount)
            }
            assertEquals(View.INVISIBLE, button.visibility)
            // The button turning visible marks the end of the scan; waitFor sleeps real time and
            // idles the main looper in 50 ms steps, failing after 60 s.
            waitFor(60) { button.visibility == View.VISIBLE }
            assertEquals("重新检测", button.text.toString())
            assertEquals(254, adapter.list.size)
            // A size of 254 plus set equality with .1 through .254 means each host address of the
            // /24 appears exactly once.
            assertEquals((1..254).map { "127.0.0.$it" }.toSet(), adapter.list.map { it.ipAddress }.toSet())
            for ((ip, name) in listOf("127.0.0.1" to Build.MODEL + "(当前设备)", "127.0.0.2" to "未知设备")) {
                val row = adapter.list.indexOfFirst { it.ipAddress == ip }
                // findViewHolderForAdapterPosition returns null for a row that is not laid out, so
                // the list scrolls to it and the looper is idled first.
                list.scrollToPosition(row)
                ShadowLooper.idleMainLooper()
                assertEquals(name, list.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<TextView>(R.id.name).text.toString())
            }
        }
    }

    @Test
    fun withoutWifiToastsAndShowsTheEmptyView() {
        setNet(ConnectivityManager.TYPE_MOBILE)
        val activity = Robolectric.buildActivity(CengWangActivity::class.java).setup().get()
        // The real 300 ms sleep before idling gives any work that posts back to the main thread
        // from elsewhere time to do so before the toast and views are read.
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()
        assertEquals("请连接WiFi", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.iv_no_data).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tv_no_data).visibility)
        assertEquals(0, activity.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
    }
}
