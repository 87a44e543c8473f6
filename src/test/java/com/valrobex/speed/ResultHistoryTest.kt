/*
 * Checks the speed result screen and the history tab against SpeedBean records built by bean().
 * details() starts SpeedDetailsActivity with a bean and a history_key extra, and the first test
 * reads every field back while the stored unit preference changes. The second test saves a bean
 * through DatabaseUtils, finds it as a row in HistoryFragment, opens it in history mode and then
 * deletes it through the confirm dialog.
 */
package com.valrobex.speed

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.feisukj.base.util.SPUtil
import com.valrobex.speed.bean.SpeedBean
import com.valrobex.speed.ui.activity.HomeActivity
import com.valrobex.speed.ui.activity.SpeedDetailsActivity
import com.valrobex.speed.ui.fragment.HistoryFragment
import com.valrobex.speed.utils.sql.DatabaseUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ResultHistoryTest {

    /**
     * Builds a record whose timestamp is shifted by down, so beans with different speeds also
     * differ in time; down is in bytes per second, e.g. 2621440.
     */
    private fun bean(down: Long) = SpeedBean().apply {
        timestamp = 1700000000000 + down; time = "2024-05-01 14:03:09"; pingTime = 23; downSpeed = down
        type = 1; title = "WiFi"; linkSpeed = 144; outIP = "127.0.0.1"; inIP = "127.0.0.2"; operator = "电信"
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /**
     * Passes the bean under "data_kay"; setup() drives the activity through create and resume, so
     * the views are already filled when it returns.
     */
    private fun details(bean: SpeedBean, key: String) = Robolectric.buildActivity(SpeedDetailsActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), SpeedDetailsActivity::class.java)
            .putExtra("history_key", key).putExtra("data_kay", bean)).setup().get()

    @Test
    fun resultShowsTheBeanInEachUnitAndDashesWithoutDownload() {
        // 2621440 B/s is 2621440 / 1048576 = 2.5 in Mb/s, 2621440 / 1024 = 2560.0 in kB/s and 2.5
        // × 8 = 20.0 in Mbps; the band stays 20M in every unit because 2560 kB lies between the
        // 1536 and 3840 edges.
        for ((unit, shown) in listOf("Mb/s" to "2.5", "kB/s" to "2560.0", "Mbps" to "20.0")) {
            SPUtil.getInstance().putString("unit", unit)
            val root = details(bean(2621440), "now").window.decorView
            assertEquals(shown, text(root, R.id.down_num))
            assertEquals(unit, text(root, R.id.down_unit))
            assertEquals("23", text(root, R.id.ping_num))
            assertEquals("144Mbps", text(root, R.id.linkSpeed))
            assertEquals("电信", text(root, R.id.operator))
            assertEquals("127.0.0.2", text(root, R.id.inIP))
            assertEquals("127.0.0.1", text(root, R.id.outIP))
            assertEquals("20M", text(root, R.id.netSpeedType))
            assertEquals("409秒", text(root, R.id.down_time))
            assertEquals(View.VISIBLE, root.findViewById<View>(R.id.reStart_btn).visibility)
        }
        // A zero download speed shows dashes for the time and falls into the lowest band, 1M.
        val root = details(bean(0), "now").window.decorView
        assertEquals("--秒", text(root, R.id.down_time))
        assertEquals("1M", text(root, R.id.netSpeedType))
    }

    @Test
    fun historyListsInUnitOpensInHistoryModeAndDeletes() {
        SPUtil.getInstance().putString("unit", "Mbps")
        DatabaseUtils.getHelper().save(bean(2621440))
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val view = home.supportFragmentManager.fragments.filterIsInstance<HistoryFragment>().first().requireView()
        val list = view.findViewById<RecyclerView>(R.id.recyclerView)
        // A RecyclerView creates no child rows until it is measured and laid out, so getChildAt(0)
        // depends on this call.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        assertEquals(1, list.adapter!!.itemCount)
        val row = list.getChildAt(0)
        // The list shows speeds in Mbps as whole numbers, unlike the result screen's "20.0";
        // bean() sets no upload speed, so the upload reads 0.
        assertEquals("20Mbps", text(row, R.id.down_num))
        assertEquals("0Mbps", text(row, R.id.up_num))
        assertEquals("23ms", text(row, R.id.ping_num))
        assertEquals("WiFi", text(row, R.id.name))
        assertEquals(View.INVISIBLE, view.findViewById<View>(R.id.iv_no_data).visibility)

        row.performClick()
        val started = shadowOf(home).nextStartedActivity
        assertEquals("history", started.getStringExtra("history_key"))
        // The row's intent carries history mode, in which the result screen hides the restart
        // button but still shows the speed in the stored unit.
        val details = Robolectric.buildActivity(SpeedDetailsActivity::class.java, started).setup().get()
        assertEquals(View.GONE, details.findViewById<View>(R.id.reStart_btn).visibility)
        assertEquals("20.0", details.findViewById<TextView>(R.id.down_num).text.toString())

        row.findViewById<View>(R.id.delete).performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The database and the adapter are checked only after idleMainLooper(), so that work
        // queued by the confirm click has run.
        ShadowLooper.idleMainLooper()
        assertEquals(0, DatabaseUtils.getHelper().queryAll(SpeedBean::class.java).size)
        assertEquals(0, list.adapter!!.itemCount)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.iv_no_data).visibility)
    }
}
