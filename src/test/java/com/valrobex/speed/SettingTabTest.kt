/*
 * Drives the settings tab of HomeActivity and the screens it opens. settingTab() builds a fresh
 * HomeActivity and returns it with the SettingFragment's view, so a second call shows what a new
 * screen restores from SPUtil. The tests follow each row's click to the intent it starts, then
 * build WebViewActivity, AboutUsActivity and FeedbackActivity directly to check their content and
 * their own links.
 */
package com.valrobex.speed

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.feisukj.base.WebViewActivity
import com.feisukj.base.util.SPUtil
import com.valrobex.speed.ui.activity.AboutUsActivity
import com.valrobex.speed.ui.activity.FeedbackActivity
import com.valrobex.speed.ui.activity.HomeActivity
import com.valrobex.speed.ui.fragment.SettingFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingTabTest {

    private fun settingTab(): Pair<HomeActivity, View> {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val setting = home.supportFragmentManager.fragments.first { it is SettingFragment }
        return home to setting.requireView()
    }

    /**
     * Returns isSelected for each id in the order given, so the expected lists read in that same
     * order.
     */
    private fun selected(root: View, vararg ids: Int) = ids.map { root.findViewById<View>(it).isSelected }

    @Test
    fun unitAndCountAreStoredAndRestoredOnAFreshScreen() {
        val (_, root) = settingTab()
        // Each click writes to SPUtil at once; the Mbps click after kB/s overwrites "unit", so
        // Mbps is what the fresh screen must show.
        root.findViewById<View>(R.id.unit_kb).performClick()
        assertEquals("kB/s", SPUtil.getInstance().getString("unit"))
        root.findViewById<View>(R.id.unit_mbps).performClick()
        assertEquals("Mbps", SPUtil.getInstance().getString("unit"))
        root.findViewById<View>(R.id.num_10).performClick()
        assertEquals(10, SPUtil.getInstance().getInt("num"))

        // A second HomeActivity reads the stored values back, so exactly one option in each group
        // is selected.
        val (_, again) = settingTab()
        assertEquals(listOf(true, false, false), selected(again, R.id.unit_mbps, R.id.unit_mb, R.id.unit_kb))
        assertEquals(listOf(true, false, false), selected(again, R.id.num_10, R.id.num_50, R.id.num_100))
    }

    @Test
    fun eachRowStartsTheScreenItNames() {
        val (home, root) = settingTab()
        val rows = listOf(R.id.yinsi to WebViewActivity::class.java, R.id.yonghu to WebViewActivity::class.java,
            R.id.feedback to FeedbackActivity::class.java, R.id.about_us to AboutUsActivity::class.java)
        // Clicks run in order and each started intent is taken right after its click, so
        // started[i] belongs to rows[i].
        val started = rows.map { (id, _) ->
            root.findViewById<View>(id).performClick()
            shadowOf(home).nextStartedActivity
        }
        rows.forEachIndexed { i, (_, kind) -> assertEquals(kind.name, started[i].component!!.className) }
        // Both first rows open WebViewActivity and differ only in type_key: 1 for yinsi, 0 for
        // yonghu.
        assertEquals(1, started[0].getIntExtra("type_key", -1))
        assertEquals(0, started[1].getIntExtra("type_key", -1))
    }

    @Test
    fun webViewShowsTheLocalPageAndTitleForEachType() {
        // Each type_key maps to an HTML asset name and a screen title; types 4 and 5 are the ones
        // AboutUsActivity opens.
        val pages = mapOf(0 to ("user_agreement" to "用户协议"), 1 to ("privacy_policy" to "隐私政策"),
            4 to ("sdk_list" to "第三方SDK列表"), 5 to ("personal_data_list" to "个人信息收集清单"))
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        for ((type, page) in pages) {
            val intent = Intent(app, WebViewActivity::class.java).putExtra("type_key", type)
            val controller: ActivityController<WebViewActivity> = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup()
            val web = controller.get()
            assertEquals(page.second, web.findViewById<TextView>(R.id.web_title_text).text.toString())
            // The page is loaded from the app's assets by name, and the asset's own title element
            // must match the title shown on screen.
            assertEquals("file:///android_asset/${page.first}.html", shadowOf(web.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
            val html = app.assets.open("${page.first}.html").bufferedReader().readText()
            assertTrue(html.contains("<title>${page.second}</title>"))
            // The back arrow finishes the activity; a new one is built for each type.
            web.findViewById<View>(R.id.web_title_back).performClick()
            assertTrue(web.isFinishing)
        }
    }

    @Test
    fun aboutUsShowsVersionAndItsLinksStartTheRightIntents() {
        val about = Robolectric.buildActivity(AboutUsActivity::class.java).setup().get()
        assertEquals("V3.0", about.findViewById<TextView>(R.id.version).text.toString())
        // The record link starts an ACTION_VIEW intent carrying a web address as its data.
        about.findViewById<View>(R.id.beian).performClick()
        val site = shadowOf(about).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, site.action)
        assertEquals("https://beian.miit.gov.cn", site.dataString)
        // The two rows open WebViewActivity with the same type_key values the web-page test maps
        // to its pages.
        for ((id, type) in listOf(R.id.ll_user_private to 5, R.id.ll_sdk_list to 4)) {
            about.findViewById<View>(id).performClick()
            val page = shadowOf(about).nextStartedActivity
            assertEquals(WebViewActivity::class.java.name, page.component!!.className)
            assertEquals(type, page.getIntExtra("type_key", -1))
        }
    }

    @Test
    fun feedbackToastsWhenEmptyAndMailsTheTextToTheAboutUsContact() {
        val about = Robolectric.buildActivity(AboutUsActivity::class.java).setup().get()
        // Takes the first address-like run of word characters and dots around an @ from the
        // contact text, so the test follows whatever address the screen shows.
        val contact = Regex("[\\w.]+@[\\w.]+").find(about.findViewById<TextView>(R.id.email).text)!!.value
        val feedback = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        val send = feedback.findViewById<View>(R.id.feedback_send)
        // An empty send shows only a toast, visible after the looper runs, and starts no activity.
        send.performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(feedback).nextStartedActivity)

        feedback.findViewById<EditText>(R.id.feedback_content).setText("测速很慢")
        send.performClick()
        // With text entered, the send starts an ACTION_SENDTO intent addressed to the same contact
        // and carrying the text as EXTRA_TEXT.
        val mail = shadowOf(feedback).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:$contact", mail.dataString)
        assertEquals("测速很慢", mail.getStringExtra(Intent.EXTRA_TEXT))
    }
}
