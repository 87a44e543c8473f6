/*
 * Main screen: four tab pages (speed, history, tools, settings) in a ViewPager, linked to a
 * TabLayout whose tabs each get a custom view with an icon, a background selector and a title. A
 * result from the speed details screen starts a speed test on the speed page. Resume and pause are
 * reported to MobclickAgent, and the back button opens BackDialog.
 */
package com.valrobex.speed.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import androidx.fragment.app.FragmentPagerAdapter
import com.feisukj.ad.BackDialog
import com.feisukj.base.baseclass.BaseActivity
import com.feisukj.base.baseclass.BaseFragment
import com.gyf.barlibrary.ImmersionBar
import com.valrobex.speed.R
import com.valrobex.speed.ui.fragment.HistoryFragment
import com.valrobex.speed.ui.fragment.SettingFragment
import com.valrobex.speed.ui.fragment.SpeedFragment
import com.valrobex.speed.ui.fragment.ToolsFragment
import com.umeng.analytics.MobclickAgent
import kotlinx.android.synthetic.main.activity_home.*
import kotlinx.android.synthetic.main.item_main_tab.view.*

class HomeActivity : BaseActivity() {
    override fun getLayoutId() = R.layout.activity_home

    private val speedFragment by lazy { SpeedFragment() }
    private val historyFragment by lazy { HistoryFragment() }
    private val toolsFragment by lazy { ToolsFragment() }
    private val settingFragment by lazy { SettingFragment() }

    // Building this list creates all four lazy fragments when the activity is built. Its order
    // must match titles and icons index by index.
    private val fragments = listOf<BaseFragment>(speedFragment, historyFragment, toolsFragment, settingFragment)
    private val titles = listOf(R.string.speed, R.string.history, R.string.tools, R.string.setting)
    private val icons = listOf(R.drawable.selector_tab_speed, R.drawable.selector_tab_history, R.drawable.selector_tab_tools, R.drawable.selector_tab_setting)

    override fun initView() {
        mImmersionBar.statusBarColor(android.R.color.transparent).init()

        //设置缓冲页面数
        viewpager.offscreenPageLimit = fragments.size

        // getItem always returns the same instance from the list for a given position.
        viewpager.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int) = fragments[position]
            override fun getCount() = fragments.size
        }

        // Creates one tab per adapter page, so tabCount equals fragments.size and each index i is
        // valid for icons and titles.
        tablayout.setupWithViewPager(viewpager)
        //循环为每个tab设置自定义view
        for (i in 0 until tablayout.tabCount) {
            val tab = tablayout.getTabAt(i) ?: continue
            // Inflates with tablayout as the parent for layout params but does not attach the
            // view. It is attached through tab.customView.
            val tabView = LayoutInflater.from(this).inflate(R.layout.item_main_tab, tablayout, false)
            tabView?.apply {
                tab_icon.setImageResource(icons[i])
                tab_bg.setBackgroundResource(R.drawable.selector_tab_bg)
                tab_title.setText(titles[i])
                tab.customView = this
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The details screen's RESULT_CODE starts a speed test. Any exception from startTest is
        // printed and swallowed.
        if (resultCode == SpeedDetailsActivity.RESULT_CODE) {
            try {

                speedFragment.startTest()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        ImmersionBar.with(this).destroy()
    }

    override fun onResume() {
        super.onResume()
        // Paired with the onPause call below for MobclickAgent session tracking.
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    private var firstTime: Long = 0

    override fun onBackPressed() {
        // The dialog is shown in place of calling super, so the back button does not finish this
        // activity by itself.
        BackDialog(this).show()
    }
}
