/*
 * Launches the home activity under Robolectric and checks both its tab bar and its back-button
 * confirmation in one test. Each of the four tabs must carry a custom view with the expected
 * title. Selecting a tab must move the pager to the same index and show a fragment of the matching
 * class. Pressing back shows an alert dialog. Its negative button dismisses it and leaves the
 * activity running. A second back press followed by the positive button finishes the activity.
 */
package com.valrobex.speed

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.valrobex.speed.ui.activity.HomeActivity
import com.valrobex.speed.ui.fragment.HistoryFragment
import com.valrobex.speed.ui.fragment.SettingFragment
import com.valrobex.speed.ui.fragment.SpeedFragment
import com.valrobex.speed.ui.fragment.ToolsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {

    @Test
    fun launcherShowsFourTabsAndBackAsksBeforeClosing() {
        // setup drives the activity through create, start, resume and visible, so the tabs, pager
        // and fragments exist before the lookups.
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val tabs = activity.findViewById<TabLayout>(R.id.tablayout)
        val pager = activity.findViewById<ViewPager>(R.id.viewpager)
        // titles and kinds are parallel lists indexed by tab position.
        val titles = listOf(R.string.speed, R.string.history, R.string.tools, R.string.setting)
        val kinds = listOf(SpeedFragment::class.java, HistoryFragment::class.java, ToolsFragment::class.java, SettingFragment::class.java)
        assertEquals(4, tabs.tabCount)
        for (i in 0 until 4) {
            val custom = tabs.getTabAt(i)!!.customView!!
            assertEquals(activity.getString(titles[i]), custom.findViewById<TextView>(R.id.tab_title).text.toString())
            tabs.getTabAt(i)!!.select()
            // Idling the main looper runs the posted tab-selection and page-change work before the
            // pager index is read.
            ShadowLooper.idleMainLooper()
            assertEquals(i, pager.currentItem)
            // The current page is the one fragment that is both visible and has a user-visible
            // hint; first throws when none matches, which fails the test.
            val shown = activity.supportFragmentManager.fragments.first { it.isVisible && it.userVisibleHint }
            assertTrue(kinds[i].isInstance(shown))
        }

        activity.onBackPressed()
        // The dialog is taken from Robolectric's record of the latest alert dialog, so the cast
        // fails if something other than an AlertDialog was shown.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(dialog.isShowing)
        assertFalse(activity.isFinishing)
        // A second back press shows a fresh dialog, and its positive button must finish the
        // activity.
        activity.onBackPressed()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(activity.isFinishing)
    }
}
