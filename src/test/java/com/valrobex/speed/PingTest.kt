package com.valrobex.speed

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.feisukj.base.util.SPUtil
import com.valrobex.speed.adapter.PingAppAdapter
import com.valrobex.speed.ui.activity.PingAppActivity
import com.valrobex.speed.ui.activity.PingDetailsActivity
import com.valrobex.speed.ui.activity.PingGameActivity
import com.valrobex.speed.ui.dialog.PingDetailsDialog
import com.valrobex.speed.ui.dialog.PingHelpDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PingTest {

    /**
     * Checks cond about every 50 ms, idling the main looper before each check so posted UI updates
     * land. Once seconds × 1000 ms have passed, 30 s by default, the assertion fails the test.
     */
    private fun waitFor(seconds: Long = 30, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            ShadowLooper.idleMainLooper()
            if (cond()) return
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(50)
        }
    }

    /**
     * Each extra is put as a Boolean or a String, and any other value type throws
     * ClassCastException. setup brings the activity to resumed and visible.
     */
    private fun <T : AppCompatActivity> start(cls: Class<T>, vararg extras: Pair<String, Any>): T {
        val intent = Intent(RuntimeEnvironment.getApplication(), cls)
        for ((k, v) in extras) if (v is Boolean) intent.putExtra(k, v) else intent.putExtra(k, v as String)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /**
     * Reads a TextView's text under this view; an id that is not found ends in a
     * NullPointerException.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Only rows that are laid out and bound to a holder are found, so the !! fails the test for an
     * off-screen position.
     */
    private fun row(rv: RecyclerView, i: Int) = rv.findViewHolderForAdapterPosition(i)!!.itemView

    @Test
    fun appListGivesCustomRowsThenSectionsAndPingsEachRow() {
        // Two JSON sections with one entry each, both pointed at loopback so their pings succeed.
        SPUtil.getInstance().putString("app_list", """{"data":{"games":[{"title":"G1","address":"127.0.0.1"}],
            "social":[{"title":"S1","address":"127.0.0.1"}]}}""")
        val activity = start(PingAppActivity::class.java)
        val rv = activity.findViewById<RecyclerView>(R.id.appRecyclerView)
        ShadowLooper.idleMainLooper()
        // The list opens with the fixed custom header and custom row. Then each JSON section gets
        // a header followed by its entries: games under 游戏 and social under 社交.
        val titles = listOf("自定义", "自定义Ping", "游戏", "G1", "社交", "S1")
        assertEquals(titles.size, rv.adapter!!.itemCount)
        titles.forEachIndexed { i, t ->
            assertEquals(t, row(rv, i).text(R.id.title_text))
            // title rows have no delay views
            assertEquals(i != 0 && i != 2 && i != 4, row(rv, i).findViewById<View>(R.id.pingDelay) != null)
        }
        // Row 3 is G1, whose delay view becomes visible only once its loopback ping has finished.
        waitFor { row(rv, 3).findViewById<View>(R.id.pingDelay).visibility == View.VISIBLE }
        assertTrue(row(rv, 3).text(R.id.pingDelay).matches(Regex("\\d+ms")))
        assertEquals("较好", row(rv, 3).text(R.id.pingDelayText))

        // The custom row opens the details screen with diy_key true, while a regular entry passes
        // its address under url_key.
        row(rv, 1).performClick()
        val custom = shadowOf(activity).nextStartedActivity
        assertEquals(PingDetailsActivity::class.java.name, custom.component!!.className)
        assertTrue(custom.getBooleanExtra("diy_key", false))
        row(rv, 5).performClick()
        assertEquals("127.0.0.1", shadowOf(activity).nextStartedActivity.getStringExtra("url_key"))

        // Reload hides each row's delay at once and then pings again, so the test waits for it to
        // reappear.
        activity.findViewById<View>(R.id.reLoad).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(View.INVISIBLE, row(rv, 3).findViewById<View>(R.id.pingDelay).visibility)
        waitFor { row(rv, 3).findViewById<View>(R.id.pingDelay).visibility == View.VISIBLE }
    }

    @Test
    fun freshInstallListsTheShippedAppsAndGamesAndNoListKeepsTheCustomRows() {
        // BaseApplication stored the shipped lists; their public hosts are pointed at loopback here
        val loopback = { key: String ->
            SPUtil.getInstance().getString(key).replace(Regex("\"address\": *\"[^\"]*\""), "\"address\": \"127.0.0.1\"")
        }
        // The regex rewrites every "address" value, with any spaces after the colon, to loopback;
        // ping_url is pointed at loopback as well.
        SPUtil.getInstance().putString("app_list", loopback("app_list")).putString("game_list", loopback("game_list"))
            .putString("ping_url", "127.0.0.1")
        val apps = start(PingAppActivity::class.java).findViewById<RecyclerView>(R.id.appRecyclerView)
        // The adapter's list is read directly, so entries below the visible rows are checked too.
        assertEquals(listOf("自定义", "自定义Ping", "游戏", "Steam", "视频", "哔哩哔哩", "优酷", "社交", "微博", "QQ", "火车票", "12306"),
            (apps.adapter as PingAppAdapter).list.map { it.title })
        val games = start(PingGameActivity::class.java).findViewById<RecyclerView>(R.id.recyclerView)
        ShadowLooper.idleMainLooper()
        // Only the first three game rows are checked by name; their icons load asynchronously,
        // hence the wait for all three drawables.
        assertEquals(listOf("英雄联盟", "王者荣耀", "原神"), (0..2).map { row(games, it).text(R.id.game_name) })
        waitFor { (0..2).all { row(games, it).findViewById<ImageView>(R.id.game_icon).drawable != null } }

        // An empty app_list leaves only the two custom rows, and after a reload the custom row
        // must still open custom mode.
        SPUtil.getInstance().putString("app_list", "")
        val activity = start(PingAppActivity::class.java)
        val rv = activity.findViewById<RecyclerView>(R.id.appRecyclerView)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("自定义", "自定义Ping"), (0..1).map { row(rv, it).text(R.id.title_text) })
        activity.findViewById<View>(R.id.reLoad).performClick()
        ShadowLooper.idleMainLooper()
        row(rv, 1).performClick()
        assertTrue(shadowOf(activity).nextStartedActivity.getBooleanExtra("diy_key", false))
    }

    /**
     * Waits up to 40 s for the PingDetailsDialog fragment to have a view, which is when the pings
     * have finished. The assignment inside the lambda keeps the found dialog after the wait. The
     * screen must also show 10 requests.
     */
    private fun summary(activity: PingDetailsActivity): View {
        var dialog: PingDetailsDialog? = null
        waitFor(40) {
            dialog = activity.supportFragmentManager.fragments.filterIsInstance<PingDetailsDialog>().firstOrNull()
            dialog?.view != null
        }
        assertEquals("10", activity.window.decorView.text(R.id.request_num))
        return dialog!!.requireView()
    }

    /**
     * Starts the details screen for one address and returns it paired with the summary view, for
     * destructuring.
     */
    private fun pingScreen(url: String) =
        start(PingDetailsActivity::class.java, "title_key" to "T", "url_key" to url).let { it to summary(it) }

    @Test
    fun presetAddressPingsTenTimesThenShowsSummary() {
        val (activity, dialog) = pingScreen("127.0.0.1")
        val screen = activity.window.decorView
        // Loopback answers all 10 requests, so the loss is 0 of 10, shown with one decimal as
        // 0.0%.
        assertEquals("10", screen.text(R.id.response_num))
        assertEquals("0.0%", screen.text(R.id.packet_loss))
        assertEquals("连接127.0.0.1成功", dialog.text(R.id.title_text))
        assertEquals("10", dialog.text(R.id.request_num))
        assertEquals("10", dialog.text(R.id.response_num))
        assertEquals("0.0%", dialog.text(R.id.packet_loss))
        // Only the ordering of min against avg and max is checked, since real loopback times vary.
        val min = dialog.text(R.id.min_delay).toInt()
        assertTrue(min <= dialog.text(R.id.avg_delay).toInt() && min <= dialog.text(R.id.max_delay).toInt())
    }

    @Test
    fun addressWithoutHostCountsLossesAndSummarySaysFailed() {
        // With no host every request counts as lost, so 0 of 10 responses gives 100.0%, and each
        // delay field shows the literal text null.
        val (activity, dialog) = pingScreen("/x")
        assertEquals("0", activity.window.decorView.text(R.id.response_num))
        assertEquals("100.0%", activity.window.decorView.text(R.id.packet_loss))
        assertEquals("连接/x失败", dialog.text(R.id.title_text))
        assertEquals("0", dialog.text(R.id.response_num))
        assertEquals("100.0%", dialog.text(R.id.packet_loss))
        for (id in listOf(R.id.min_delay, R.id.max_delay, R.id.avg_delay)) assertEquals("null", dialog.text(id))
    }

    @Test
    fun customModeNeedsAnAddressPingsItAndDrawsOnTheDefaultScreen() {
        // Custom mode shows the address field and waits for input instead of pinging at once.
        val activity = start(PingDetailsActivity::class.java, "title_key" to "自定义Ping", "diy_key" to true)
        ShadowLooper.idleMainLooper()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.et_url).visibility)
        activity.findViewById<View>(R.id.start_btn).performClick()
        // An empty field is refused with a toast, and after two simulated seconds no request has
        // been counted.
        assertEquals("网址不能为空", ShadowToast.getTextOfLatestToast())
        shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(2))
        assertEquals("0", activity.window.decorView.text(R.id.request_num))
        activity.findViewById<View>(R.id.help).performClick()
        ShadowLooper.idleMainLooper()
        // The help button shows PingHelpDialog under the tag help.
        assertTrue(activity.supportFragmentManager.findFragmentByTag("help") is PingHelpDialog)

        activity.findViewById<EditText>(R.id.et_url).setText("127.0.0.1")
        activity.findViewById<View>(R.id.start_btn).performClick()
        assertEquals("连接127.0.0.1成功", summary(activity).text(R.id.title_text))
        val screen = activity.window.decorView
        // Drawing the whole window into a bitmap runs every view's drawing code, so an exception
        // thrown while drawing fails the test.
        screen.draw(Canvas(Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)))
    }

    @Test
    fun recycledRowsShowOnlyTheirOwnEntrysResult() {
        // The first rows answer after about three seconds, the last ones fail at once
        val entries = (1..40).joinToString(",") { i ->
            val address = if (i <= 20) "127.0.0.1" else "/x"
            "{\"icon\":\"\",\"title\":\"E$i\",\"address\":\"$address\"}"
        }
        // Forty entries, the first 20 at loopback and the rest without a host, fill both lists;
        // each screen reads them under its own section key.
        SPUtil.getInstance().putString("app_list", "{\"data\":{\"games\":[$entries]}}")
            .putString("game_list", "{\"data\":{\"cars\":[$entries]}}").putString("ping_url", "127.0.0.1")
        // Each triple names an activity, its RecyclerView id and its delay view id, so one loop
        // checks both screens.
        for ((activity, list, delay) in listOf(Triple(PingAppActivity::class.java, R.id.appRecyclerView, R.id.pingDelay),
                Triple(PingGameActivity::class.java, R.id.recyclerView, R.id.ping_time))) {
            val rv = start(activity).findViewById<RecyclerView>(list)
            ShadowLooper.idleMainLooper()
            // Rows that scroll out are rebound to the ones that scroll in
            repeat(40) { rv.scrollBy(0, 200) }
            // About 4.5 s of waiting outlasts the roughly three seconds the loopback rows need, so
            // any late result has time to land.
            repeat(45) { Thread.sleep(100); ShadowLooper.idleMainLooper() }
            val shown = (0 until rv.childCount).map { rv.getChildAt(it).text(delay) }
            // Every visible row must show failure text starting with "--", so a late loopback
            // result must not appear in a row now bound to a failing entry. At least three rows
            // must be on screen for this to be checked.
            assertTrue(shown.toString(), shown.size >= 3 && shown.all { it.startsWith("--") })
        }
    }

    @Test
    fun gameListIsListedPingedAndRatedWithTheSignal() {
        val app = RuntimeEnvironment.getApplication()
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Fakes a connected Wi-Fi network with an RSSI of -60, so the signal readout has a known
        // value.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val wifi = ShadowWifiInfo.newInstance()
        shadowOf(wifi).setRssi(-60)
        shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager).setConnectionInfo(wifi)
        // An android.resource URI to a bundled image gives the icon loader something to load
        // without the network.
        val icon = "android.resource://com.valrobex.speed/mipmap/history_wife_icon"
        SPUtil.getInstance().putString("ping_url", "127.0.0.1").putString("game_list", """{"data":{"cars":[
            {"icon":"$icon","title":"Car1","address":"127.0.0.1"},{"icon":"$icon","title":"Car2","address":"/x"}]}}""")
        val activity = start(PingGameActivity::class.java)
        val rv = activity.findViewById<RecyclerView>(R.id.recyclerView)
        val screen = activity.window.decorView
        ShadowLooper.idleMainLooper()
        // Car1 points at loopback and Car2 has no host, giving one good row and one failed row.
        assertEquals(2, rv.adapter!!.itemCount)
        assertEquals("Car1", row(rv, 0).text(R.id.game_name))
        assertEquals("Car2", row(rv, 1).text(R.id.game_name))
        // Waits for both the screen's own latency and both row results to become visible.
        waitFor {
            screen.findViewById<View>(R.id.netLag).visibility == View.VISIBLE &&
                (0..1).all { row(rv, it).findViewById<View>(R.id.ping_time).visibility == View.VISIBLE }
        }
        assertTrue(screen.text(R.id.netLag).matches(Regex("\\d+ms")))
        assertEquals("较好", screen.text(R.id.netLag_tip))
        // The row format has a space before ms, while the screen's netLag has none.
        assertTrue(row(rv, 0).text(R.id.ping_time).matches(Regex("\\d+ ms")))
        assertEquals("较好", row(rv, 0).text(R.id.game_tip))
        // A failed ping shows -- and is rated 较差.
        assertEquals("--", row(rv, 1).text(R.id.ping_time))
        assertEquals("较差", row(rv, 1).text(R.id.game_tip))
        waitFor { row(rv, 0).findViewById<ImageView>(R.id.game_icon).drawable != null }
        // Advancing the main looper one simulated second lets delayed main-thread work run before
        // the signal text is read.
        shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(1))
        assertEquals("-60dbm", screen.text(R.id.network_signal))
        assertEquals("较好", screen.text(R.id.network_signal_tip))

        // Reload hides the screen latency and the row times with GONE, and the screen latency
        // returns once the new pings finish.
        activity.findViewById<View>(R.id.reLoad).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(View.GONE, screen.findViewById<View>(R.id.netLag).visibility)
        assertEquals(View.GONE, row(rv, 0).findViewById<View>(R.id.ping_time).visibility)
        waitFor { screen.findViewById<View>(R.id.netLag).visibility == View.VISIBLE }
        assertTrue(screen.text(R.id.netLag).matches(Regex("\\d+ms")))
    }
}
