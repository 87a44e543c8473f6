/*
 * Runs whole speed tests under Robolectric against a local StubServer, with TrafficStats replaced
 * by RxCounterShadow so the measured rate is known in advance. setUp() points the download, ping,
 * public IP and operator URLs in SPUtil at the stub before each test, and tearDown() stops it.
 * Downloads and counter reads happen in real time, so finishRun() first waits for them and then
 * advances the main looper past the test's timed window.
 */
package com.valrobex.speed

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.TrafficStats
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.widget.TextView
import com.feisukj.base.util.SPUtil
import com.valrobex.speed.bean.SpeedBean
import com.valrobex.speed.ui.activity.HomeActivity
import com.valrobex.speed.ui.activity.SpeedDetailsActivity
import com.valrobex.speed.ui.fragment.SpeedFragment
import com.valrobex.speed.utils.NetWorkSpeedUtils
import com.valrobex.speed.utils.NumUtils
import com.valrobex.speed.utils.sql.DatabaseUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import java.time.Duration

/** The device's received-byte counters: 2.5 MiB a second of real time. */
@Implements(TrafficStats::class)
class RxCounterShadow {
    companion object {
        /**
         * Bytes added per second of wall-clock time, 2.5 × 1048576; measured speeds are checked
         * against it within 5 %.
         */
        const val RATE = 2621440L
        /**
         * Fixed when the companion is first used, so the counter starts near zero and only grows.
         */
        private val t0 = System.currentTimeMillis()
        /**
         * Counts every total-counter read; finishRun uses it to know that the app has sampled.
         */
        @Volatile var reads = 0
        /** When set, the counter stands still at this value. */
        @Volatile var frozen = -1L

        /**
         * Per-uid reads always return 0.
         */
        @JvmStatic @Implementation fun getUidRxBytes(uid: Int): Long = 0

        /**
         * Without a freeze the value is elapsed ms × RATE / 1000, e.g. 2000 ms gives 5242880
         * bytes.
         */
        @JvmStatic @Implementation fun getTotalRxBytes(): Long {
            reads++
            return if (frozen >= 0) frozen else (System.currentTimeMillis() - t0) * RATE / 1000
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RxCounterShadow::class])
class SpeedTestTest {
    /**
     * Its operator map answers "电信" for loopback addresses, the value the saved rows are checked
     * against.
     */
    private val server = StubServer("127.0.0.0/8=电信", 64)

    @Before
    fun setUp() {
        // URLs are taken from server.url() rather than built by hand, so the tests follow whatever
        // port the stub uses.
        server.start(0)
        SPUtil.getInstance().putString("download_url", server.url("/download")).putString("ping_url", "127.0.0.1")
            .putString("out_ip_url", server.url("/ip")).putString("ip_url", server.url("/ipnew?ip="))
    }

    @After
    fun tearDown() = server.stop()

    private fun network(type: Int?, subtype: Int = 0) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null type clears the active network, which the app treats as offline; otherwise a
        // connected NetworkInfo of that type and subtype is installed.
        shadowOf(cm).setActiveNetworkInfo(type?.let {
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, it, subtype, true, NetworkInfo.State.CONNECTED)
        })
    }

    /**
     * Polls every 50 ms for up to 20 s of real time, then fails if the condition still does not
     * hold.
     */
    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!what() && System.currentTimeMillis() < end) Thread.sleep(50)
        assertTrue(what())
    }

    /** Waits for the downloads, then runs the 15 s window out. */
    private fun finishRun(downloadsBefore: Int, samples: Int = 0) {
        val reads = RxCounterShadow.reads
        // Needs at least seven more downloads on the stub and at least 1 + samples more counter
        // reads since this call.
        waitFor { server.downloads.get() >= downloadsBefore + 7 && RxCounterShadow.reads >= reads + 1 + samples }
        // Gives background work a moment to finish posting before simulated time is advanced.
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
    }

    private fun home(): Pair<HomeActivity, SpeedFragment> {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        return home to home.supportFragmentManager.fragments.filterIsInstance<SpeedFragment>().first()
    }

    @Test
    fun wifiRunDownloadsMeasuresSavesAndOpensTheResultWhichCanRestart() {
        network(ConnectivityManager.TYPE_WIFI)
        val (home, fragment) = home()
        val start = fragment.requireView().findViewById<View>(R.id.start)
        start.performClick()
        // The start button hides while a test runs and comes back when it ends.
        assertEquals(View.INVISIBLE, start.visibility)
        finishRun(0, 2)

        val started = shadowOf(home).nextStartedActivity
        assertEquals(SpeedDetailsActivity::class.java.name, started.component!!.className)
        assertEquals("now", started.getStringExtra("history_key"))
        // The result screen gets the saved bean, which must match the single database row.
        val bean = started.getSerializableExtra("data_kay") as SpeedBean
        val rows = DatabaseUtils.getHelper().queryAll(SpeedBean::class.java)
        assertEquals(1, rows.size)
        assertEquals(bean.downSpeed, rows[0].downSpeed)
        // RATE / 20 is a 5 % window, 131072 bytes.
        assertTrue("speed ${bean.downSpeed}", Math.abs(bean.downSpeed - RxCounterShadow.RATE) < RxCounterShadow.RATE / 20)
        // The tab shows the speed in MB: 2621440 / 1024 = 2560, then / 1024 = 2.5, formatted the
        // same way the test formats it.
        assertEquals(NumUtils.numFormat((bean.downSpeed / 1024).toFloat() / 1024, 1, 10, 1, 2),
            fragment.requireView().findViewById<TextView>(R.id.down_num).text.toString())
        assertEquals("WiFi", rows[0].title)
        assertEquals("127.0.0.1", rows[0].outIP)
        assertEquals("电信", rows[0].operator)
        assertTrue(rows[0].pingTime >= 0)
        assertEquals(View.VISIBLE, start.visibility)

        // "test again" on the result screen returns 222, and HomeActivity starts a new test
        val details = Robolectric.buildActivity(SpeedDetailsActivity::class.java, started).setup().get()
        details.findViewById<View>(R.id.reStart_btn).performClick()
        assertEquals(222, shadowOf(details).resultCode)
        assertTrue(details.isFinishing)
        val downloads = server.downloads.get()
        // Delivering result code 222 to HomeActivity starts a second run at once, so a second row
        // is saved.
        shadowOf(home).receiveResult(started, 222, null)
        assertEquals(View.INVISIBLE, start.visibility)
        finishRun(downloads)
        assertEquals(2, DatabaseUtils.getHelper().queryAll(SpeedBean::class.java).size)
    }

    @Test
    fun eachSpeedReadingCoversTheLastSecondOnly() {
        val speeds = mutableListOf<Long>()
        // Each reading the meter posts reaches this handler as a Long in msg.obj.
        val meter = NetWorkSpeedUtils(RuntimeEnvironment.getApplication(), Handler(Looper.getMainLooper()) { speeds.add(it.obj as Long) })
        meter.startShowNetSpeed()
        waitFor { ShadowLooper.idleMainLooper(); speeds.size == 1 }
        // Freezing the counter after the first reading makes the next difference near 0, so the
        // second reading stays under RATE / 5 only if it covers just the last second.
        RxCounterShadow.frozen = RxCounterShadow.getTotalRxBytes()
        waitFor { ShadowLooper.idleMainLooper(); speeds.size == 2 }
        meter.stopShowNetSpeed()
        // Unfreezes the counter so later reads follow the clock again.
        RxCounterShadow.frozen = -1
        assertTrue(speeds.toString(), Math.abs(speeds[0] - RxCounterShadow.RATE) < RxCounterShadow.RATE / 20 && speeds[1] < RxCounterShadow.RATE / 5)
    }

    @Test
    fun offlineToastsAndMobileAsksFirst() {
        // Offline, a tap only toasts: the button stays visible and no dialog appears.
        network(null)
        val (home, fragment) = home()
        val start = fragment.requireView().findViewById<View>(R.id.start)
        start.performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("未连接网络", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, start.visibility)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // On mobile data the tap first asks through a dialog, and the run starts only after the
        // positive button is pressed.
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE)
        start.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(View.VISIBLE, start.visibility)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(View.INVISIBLE, start.visibility)
        finishRun(0)
        assertEquals(SpeedDetailsActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun locationTipAsksForThePermissionAndHidesOnceGranted() {
        network(ConnectivityManager.TYPE_WIFI)
        val (home, fragment) = home()
        val tip = fragment.requireView().findViewById<View>(R.id.permissionTipRootView)
        assertEquals(View.VISIBLE, tip.visibility)
        fragment.requireView().findViewById<View>(R.id.permissionBtn).performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val request = shadowOf(home).lastRequestedPermission
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
        // Grant results of all zeros equal PERMISSION_GRANTED, matching the permissions just
        // granted.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        assertEquals(View.GONE, tip.visibility)
    }
}
