/*
 * Checks the diagnosis screen's timed steps on the paused main looper clock, where each tip stays
 * GONE until its step runs and then shows a result text and colour. The loop runs an online round
 * first. It then runs an offline round with ping_url set to "/x", restarted from the button, which
 * must hide all tips again. Both rounds then expect the four tips and the restart button to end up
 * visible with that round's texts.
 */
package com.valrobex.speed.tools

import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.feisukj.base.util.SPUtil
import com.valrobex.speed.R
import com.valrobex.speed.ui.activity.DiagnosisActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DiagnosisActivityTest {

    @Test
    fun stepsRunTwoSecondsApartAndTheRestartButtonReturns() {
        setNet(ConnectivityManager.TYPE_WIFI)
        // Stored before the activity is built, so the value is already in SPUtil when setup runs.
        SPUtil.getInstance().putString("ping_url", "127.0.0.1")
        val activity = Robolectric.buildActivity(DiagnosisActivity::class.java).setup().get()
        val tips = listOf(R.id.setting_tip, R.id.signal_tip, R.id.ping_tip, R.id.server_tip).map { activity.findViewById<TextView>(it) }
        val restart = activity.findViewById<View>(R.id.start_btn)
        val looper = shadowOf(Looper.getMainLooper())
        for ((online, outcomes) in listOf(true to listOf("连接正常", "网络正常", "服务器正常"), false to listOf("连接异常", "网络异常", "服务器异常"))) {
            if (!online) {
                // A null type clears the active network, so this round runs offline.
                setNet(null)
                SPUtil.getInstance().putString("ping_url", "/x")
                restart.performClick()
                tips.forEach { assertEquals(View.GONE, it.visibility) }
            }
            assertEquals(View.GONE, restart.visibility)
            // 1900 ms and then 100 ms bracket the first step: still GONE at 1900, showing its
            // outcome at exactly 2000.
            looper.idleFor(Duration.ofMillis(1900))
            assertEquals(View.GONE, tips[0].visibility)
            looper.idleFor(Duration.ofMillis(100))
            assertEquals(outcomes[0], tips[0].text.toString())
            // Online the first tip is colored #FF4DFFBC, offline plain red.
            assertEquals(if (online) Color.parseColor("#FF4DFFBC") else Color.RED, tips[0].currentTextColor)
            assertEquals(View.GONE, tips[1].visibility)
            // Another 2000 ms, 4000 ms in all, is enough to show the second tip.
            looper.idleFor(Duration.ofMillis(2000))
            assertEquals(View.VISIBLE, tips[1].visibility)
            // The last steps are waited for with real time as well as looper time, up to 30 s;
            // once the restart button is back, all four tips are visible.
            waitFor(30) { restart.visibility == View.VISIBLE }
            tips.forEach { assertEquals(View.VISIBLE, it.visibility) }
            assertEquals(outcomes[1], tips[2].text.toString())
            assertEquals(outcomes[2], tips[3].text.toString())
        }
    }
}
