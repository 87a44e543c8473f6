/*
 * Opens the tools fragment through the home screen's tab bar and checks what its controls do. One
 * test checks that each of the six tiles starts its own activity. The other checks that the tip
 * dialog closes on either button and hides the Wi-Fi lock only on the yes button. tools() is the
 * shared setup both tests call first.
 */
package com.valrobex.speed.tools

import android.view.View
import com.feisukj.base.bean.ad.ADConstants
import com.valrobex.speed.R
import com.valrobex.speed.ui.activity.*
import com.valrobex.speed.ui.dialog.TipDialog
import com.valrobex.speed.ui.fragment.ToolsFragment
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ToolsFragmentTest {

    private fun tools(): Pair<HomeActivity, ToolsFragment> {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // getTabAt(2) is the third tab; idling the looper lets the fragment transaction commit
        // before the lookup.
        home.findViewById<TabLayout>(R.id.tablayout).getTabAt(2)!!.select()
        ShadowLooper.idleMainLooper()
        // single() fails unless exactly one ToolsFragment is attached.
        return home to home.supportFragmentManager.fragments.filterIsInstance<ToolsFragment>().single()
    }

    @Test
    fun eachTileOpensItsScreen() {
        val (home, tools) = tools()
        val screens = mapOf(R.id.cengwang to CengWangActivity::class.java, R.id.ping to PingAppActivity::class.java,
            R.id.wifi to WifiSignalActivity::class.java, R.id.liuliang to TrafficActivity::class.java,
            R.id.game to PingGameActivity::class.java, R.id.net to DiagnosisActivity::class.java)
        for ((tile, screen) in screens) {
            tools.requireView().findViewById<View>(tile).performClick()
            // nextStartedActivity removes the oldest recorded start, so each click is matched to
            // its own intent in turn.
            assertEquals(screen.name, shadowOf(home).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun tipDialogYesHidesThatLockAndNoOnlyCloses() {
        val (_, tools) = tools()
        val locks = listOf(R.id.lock_wifi, R.id.lock_net).map { tools.requireView().findViewById<View>(it) }
        // Both locks are forced visible first, so the checks below can tell a hide apart from no
        // change.
        locks.forEach { it.visibility = View.VISIBLE }
        // Both rounds use the wifitest key; "no" runs first so the lock is still visible when
        // "yes" has to hide it.
        for ((button, key) in listOf(R.id.no to ADConstants.wifitest, R.id.yes to ADConstants.wifitest)) {
            val dialog = TipDialog(tools.requireContext(), key, tools)
            dialog.show(tools.childFragmentManager, "")
            ShadowLooper.idleMainLooper()
            dialog.requireView().findViewById<View>(button).performClick()
            ShadowLooper.idleMainLooper()
            // Looking the dialog up by the tag it was shown with gives null only once it has been
            // dismissed, for both buttons.
            assertNull(tools.childFragmentManager.findFragmentByTag(""))
            assertEquals(if (button == R.id.no) View.VISIBLE else View.GONE, locks[0].visibility)
        }
        // lock_net was never the dialog's key, so neither button touched it.
        assertEquals(View.VISIBLE, locks[1].visibility)
    }
}
