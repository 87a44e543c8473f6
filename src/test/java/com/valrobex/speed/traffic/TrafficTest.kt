/*
 * Tests the traffic screens against the FedNetworkStats shadows. It covers the overview figures,
 * the usage-access panel, the plan and correction forms and what they store in SPUtil, the daily
 * list and the per-app list. Each test fills the static byte maps after feed() clears them. feed()
 * also registers a null-proxy stats binder and grants usage access. Dates come from the current
 * month, so expected values branch on whether today is the 1st.
 */
package com.valrobex.speed.traffic

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.drawable.ColorDrawable
import android.os.Process
import android.net.INetworkStatsService
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.feisukj.base.util.SPUtil
import com.valrobex.speed.R
import com.valrobex.speed.ui.activity.*
import com.valrobex.speed.utils.TimeUtils
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FedNetworkStats::class, FedUidStats::class])
class TrafficTest {
    private val app = RuntimeEnvironment.getApplication()
    private val mb = 1024L * 1024
    private val day = 86_400_000L
    /**
     * Local midnight on the 1st of this month; with start_day 1 the cycle begins here.
     */
    private val cycleStart = Calendar.getInstance().apply {
        set(get(Calendar.YEAR), get(Calendar.MONTH), 1, 0, 0, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
    /**
     * Day of month, 1-based, so today's midnight is cycleStart + (today - 1) * day.
     */
    private val today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)

    @Before
    fun feed() {
        FedNetworkStats.device.clear(); FedNetworkStats.uids.clear()
        // Gives the service lookup a binder to find; every query the tests make is answered by the
        // shadows, not the proxy.
        ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService::class.java,
            ReflectionHelpers.createNullProxy(INetworkStatsService::class.java))
        access(AppOpsManager.MODE_ALLOWED)
    }

    /**
     * Sets the usage-stats app op for this app's uid, the access the overview checks before
     * showing data.
     */
    private fun access(mode: Int) = (app.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager)
        .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, mode)

    /**
     * Takes the activity through setup with the given intent, by default an explicit intent for c.
     */
    private fun <T : Activity> start(c: Class<T>, i: Intent = Intent(app, c)) = Robolectric.buildActivity(c, i).setup().get()
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Fills each EditText and presses save, so one call is one save attempt.
     */
    private fun type(a: Activity, vararg v: Pair<Int, String>) {
        v.forEach { a.findViewById<EditText>(it.first).setText(it.second) }
        a.findViewById<View>(R.id.save).performClick()
    }
    private fun rows(a: Activity, id: Int): List<String> {
        val list = a.findViewById<RecyclerView>(R.id.recyclerView)
        // Measuring and laying out at 1000x10000 px binds every row of these lists, at most one
        // per day of a month, so each holder lookup finds a view.
        list.measure(0, 0); list.layout(0, 0, 1000, 10000)
        return (0 until list.adapter!!.itemCount).map { (list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(id)).text.toString() }
    }
    /**
     * Never fails by itself: after 10 s it returns and the assertions that follow report the
     * mismatch.
     */
    private fun waitFor(check: () -> Boolean) {
        val end = System.nanoTime() + 10_000_000_000
        while (!check() && System.nanoTime() < end) { Thread.sleep(20); ShadowLooper.idleMainLooper() }
    }

    @Test
    fun overviewShowsCycleTodayAndSurplusAndOpensItsScreens() {
        // A 10 GB limit with the cycle starting on the 1st.
        SPUtil.getInstance().putInt("limit", 10).putInt("start_day", 1)
        val todayStart = cycleStart + (today - 1) * day
        // Three samples: 512 MB a minute into today, 5 GB five days before the cycle that must not
        // count, and 1 GB a minute into the 1st unless that is today.
        FedNetworkStats.device[todayStart + 60_000] = 512 * mb
        FedNetworkStats.device[cycleStart - 5 * day] = 5 * 1024 * mb
        if (today > 1) FedNetworkStats.device[cycleStart + 60_000] = 1024 * mb
        val first = today == 1
        val a = start(TrafficActivity::class.java)
        // Usage access was granted in feed(), so the permission panel stays hidden.
        assertEquals(View.GONE, a.findViewById<View>(R.id.ll).visibility)
        // Month: 512 MB + 1024 MB = 1.5GB, or just 512MB on the 1st.
        assertEquals(if (first) "512MB" else "1.5GB", text(a, R.id.month_use_text))
        assertEquals("512MB", text(a, R.id.today_use_text))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.setting_ok).visibility)
        // Surplus: 10 GB - 1.5 GB = 8.5GB, or 10 - 0.5 = 9.5GB on the 1st.
        assertEquals(if (first) "9.5GB" else "8.5GB", text(a, R.id.surplus_num) + text(a, R.id.surplus_unit))
        val days = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH)
        // Today counts as a day left: on the 10th of a 30-day month, 30 - 10 + 1 = 21.
        assertEquals("距离套餐到期日期剩余${days - today + 1}天", text(a, R.id.surplus_time))
        // The daily ring sets the cycle's usage per day against the daily allowance
        val perDay = (if (first) 512 else 1536) * mb / days
        // Worked for a 30-day month: 1536 MB / 30 against 10240 MB / 30, both divided as Longs,
        // gives a ratio just under 0.15, so 360 times it truncates to 53, not 54.
        assertEquals((perDay * 1.0 / (10 * 1024 * mb / days) * 360).toInt(),
            ReflectionHelpers.getField<Int>(a.findViewById(R.id.avg_use), "mAngleValue"))

        // Each call clicks a view and removes the activity start it recorded.
        val next = { id: Int -> a.findViewById<View>(id).performClick(); shadowOf(a).nextStartedActivity }
        assertEquals(SetTrafficPackActivity::class.java.name, next(R.id.setting).component!!.className)
        assertEquals(SetTrafficPackActivity::class.java.name, next(R.id.goSetting).component!!.className)
        assertEquals(TrafficDetailsActivity::class.java.name, next(R.id.details).component!!.className)
        val correction = next(R.id.correction)
        // The correction screen receives the cycle's usage in bytes under TRAFFIC_KEY.
        assertEquals((if (first) 512 else 1536) * mb, correction.getLongExtra(CorrectionActivity.TRAFFIC_KEY, 0))
    }

    @Test
    fun withoutUsageAccessThePanelOpensTheSettings() {
        // With usage access denied, the panel ll replaces the content ns.
        access(AppOpsManager.MODE_IGNORED)
        val a = start(TrafficActivity::class.java)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.ll).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.ns).visibility)
        a.findViewById<View>(R.id.allow).performClick()
        val settings = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, settings.action)
        // Access is granted before the result arrives, and the result is RESULT_CANCELED, so the
        // swap back depends on the app op alone.
        access(AppOpsManager.MODE_ALLOWED)
        shadowOf(a).receiveResult(settings, Activity.RESULT_CANCELED, null)
        assertEquals(View.GONE, a.findViewById<View>(R.id.ll).visibility)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.ns).visibility)
    }

    @Test
    fun planScreenChecksLimitAndStartDayAndTheOverviewShowsTheSavedPlan() {
        val overview = start(TrafficActivity::class.java)
        // No plan is saved yet, so the not-set view shows.
        assertEquals(View.VISIBLE, overview.findViewById<View>(R.id.setting_no_ok).visibility)
        overview.findViewById<View>(R.id.goSetting).performClick()
        val goSetting = shadowOf(overview).nextStartedActivity
        val a = start(SetTrafficPackActivity::class.java, goSetting)
        // Checks run in order: an empty limit is rejected even with a start day, then an empty
        // start day, then 32, which is past any month's last day.
        type(a, R.id.et_traffic to "", R.id.et_correction to "5")
        assertEquals("套餐限额不可为空", toast())
        type(a, R.id.et_traffic to "20", R.id.et_correction to "")
        assertEquals("套餐开始日不可为空", toast())
        type(a, R.id.et_correction to "32")
        assertEquals("设置数据有误", toast())
        assertFalse(a.isFinishing)
        // A rejected save keeps the screen open and writes neither key; -1 is the default for an
        // absent key.
        assertEquals(listOf(-1, -1), listOf("limit", "start_day").map { SPUtil.getInstance().getInt(it, -1) })
        type(a, R.id.et_correction to "1")
        assertEquals("保存成功", toast())
        assertTrue(a.isFinishing)
        assertEquals(20, SPUtil.getInstance().getInt("limit"))
        assertEquals(1, SPUtil.getInstance().getInt("start_day"))

        // Delivering the plan screen's result makes the overview reload; no usage is fed, so the
        // surplus is the whole 20GB.
        shadowOf(overview).receiveResult(goSetting, Activity.RESULT_CANCELED, null)
        assertEquals("更改流量套餐设置", text(overview, R.id.noSettingTip))
        assertEquals(View.VISIBLE, overview.findViewById<View>(R.id.setting_ok).visibility)
        assertEquals("20GB", text(overview, R.id.surplus_num) + text(overview, R.id.surplus_unit))
    }

    @Test
    fun correctionShowsUsageAndStoresGigabytesInBytes() {
        val a = start(CorrectionActivity::class.java,
            Intent(app, CorrectionActivity::class.java).putExtra(CorrectionActivity.TRAFFIC_KEY, 1536 * mb))
        // 1536 MB in bytes is shown as 1.5GB.
        assertEquals("1.5GB", text(a, R.id.traffic_unit))
        type(a, R.id.et_correction to "")
        assertEquals("数据不可为空", toast())
        assertFalse(SPUtil.getInstance().getBoolean("calibration_flag", false))
        // A lone "." is rejected as badly formed and the flag stays unset.
        type(a, R.id.et_correction to ".")
        assertEquals("数据格式有误", toast())
        assertFalse(SPUtil.getInstance().getBoolean("calibration_flag", false))
        type(a, R.id.et_correction to "1.5")
        assertEquals("保存成功", toast())
        assertTrue(a.isFinishing)
        // 1.5 GB in bytes: 1.5 x 1024^3 = 1 610 612 736.
        assertEquals(1_610_612_736L, SPUtil.getInstance().getLong("calibration_num"))
        assertTrue(SPUtil.getInstance().getBoolean("calibration_flag", false))
    }

    @Test
    fun dailyListHasOneRowPerDayAndSortsBothWays() {
        val noPlan = start(TrafficDetailsActivity::class.java)
        // With no start day saved and no usage fed, the list still has one row per day from the
        // 1st through today, the last row showing today.
        waitFor { noPlan.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount == today }
        assertEquals(TimeUtils.getTimeByTimestamp(cycleStart + (today - 1) * day), rows(noPlan, R.id.time).last())

        SPUtil.getInstance().putInt("start_day", 1)
        // Day i gets (7i mod 31 + 1) MB, e.g. 1, 8, 15, 22, 29, 5 for the first six days; 7 and 31
        // are coprime, so no value repeats within a month and both sorted orders are unambiguous.
        val used = (0 until today).map { (it * 7 % 31 + 1) * mb }
        // Each sample sits a minute past its day's midnight, inside exactly that day's window.
        used.forEachIndexed { i, b -> FedNetworkStats.device[cycleStart + i * day + 60_000] = b }
        val a = start(TrafficDetailsActivity::class.java)
        waitFor { a.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount == today }
        val dates = (0 until today).map { TimeUtils.getTimeByTimestamp(cycleStart + it * day) }
        assertEquals(dates, rows(a, R.id.time))
        // Rows show whole megabytes, e.g. "8MB".
        val mbs = { l: List<Long> -> l.map { "${it / mb}MB" } }
        // The first tap on the traffic header sorts descending and the second ascending; the time
        // header first reverses the dates and then restores them.
        a.findViewById<View>(R.id.tv_traffic_tip).performClick()
        assertEquals(mbs(used.sortedDescending()), rows(a, R.id.traffic))
        a.findViewById<View>(R.id.tv_traffic_tip).performClick()
        assertEquals(mbs(used.sorted()), rows(a, R.id.traffic))
        a.findViewById<View>(R.id.tv_time_tip).performClick()
        assertEquals(dates.reversed(), rows(a, R.id.time))
        a.findViewById<View>(R.id.tv_time_tip).performClick()
        assertEquals(dates, rows(a, R.id.time))

        // Tapping today's row opens the app list with today's midnight as its start time.
        a.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(today - 1)!!.itemView.performClick()
        val apps = shadowOf(a).nextStartedActivity
        assertEquals(AppTrafficActivity::class.java.name, apps.component!!.className)
        assertEquals(cycleStart + (today - 1) * day, apps.getLongExtra(AppTrafficActivity.startTimekey, -1))
    }

    @Test
    fun appListShowsMobileUsersMostFirstAndTogglesOrder() {
        // Four installed apps; Delta alone does not request INTERNET.
        listOf(Triple("Alpha", 10001, true), Triple("Beta", 10002, true), Triple("Gamma", 10003, true),
            Triple("Delta", 10004, false)).forEach { (name, id, net) ->
            shadowOf(app.packageManager).setApplicationIcon("p.$name", ColorDrawable())
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = "p.$name"
                if (net) requestedPermissions = arrayOf(Manifest.permission.INTERNET)
                applicationInfo = ApplicationInfo().apply { packageName = "p.$name"; uid = id; nonLocalizedLabel = name }
            })
        }
        // Beta gets no bucket and Delta lacks INTERNET, so neither is listed, although Delta has
        // the most bytes.
        FedNetworkStats.uids.putAll(mapOf(10001 to 5 * mb, 10003 to 9 * mb, 10004 to 20 * mb))
        val a = start(AppTrafficActivity::class.java,
            Intent(app, AppTrafficActivity::class.java).putExtra(AppTrafficActivity.startTimekey, cycleStart))
        // The round view turning GONE marks the end of loading; this waitFor gives up after 10 s.
        waitFor { a.findViewById<View>(R.id.round).visibility == View.GONE }
        // Most bytes first: Gamma at 9MB before Alpha at 5MB; each tap on the traffic header flips
        // the order.
        assertEquals(listOf("Gamma", "Alpha"), rows(a, R.id.name))
        assertEquals(listOf("9MB", "5MB"), rows(a, R.id.traffic))
        a.findViewById<View>(R.id.tv_traffic_tip).performClick()
        assertEquals(listOf("Alpha", "Gamma"), rows(a, R.id.name))
        a.findViewById<View>(R.id.tv_traffic_tip).performClick()
        assertEquals(listOf("Gamma", "Alpha"), rows(a, R.id.name))
    }
}
