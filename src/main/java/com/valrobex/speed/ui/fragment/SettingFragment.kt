/*
 * Lets the user choose a display unit and a number, both stored as preferences through SPUtil
 * under the keys UNIT and NUM, and opens the web, feedback and about pages. Each group of three
 * text views works like a radio group: a click marks the tapped view selected, clears the other
 * two and saves the matching constant straight away, with no separate save step. onResume reads
 * both stored values back and sets the same selected state, so the screen shows the last saved
 * choice each time it resumes. An ad is placed into the frame once, when the view is set up.
 */
package com.valrobex.speed.ui.fragment

import android.app.Activity
import android.content.Intent
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.feisukj.ad.manager.AdController
import com.feisukj.base.WebViewActivity
import com.feisukj.base.baseclass.BaseFragment
import com.feisukj.base.util.SPUtil
import com.valrobex.speed.NstConstant.NUM
import com.valrobex.speed.NstConstant.NUM_10
import com.valrobex.speed.NstConstant.NUM_100
import com.valrobex.speed.NstConstant.NUM_50
import com.valrobex.speed.NstConstant.UNIT
import com.valrobex.speed.NstConstant.UNIT_Mb
import com.valrobex.speed.NstConstant.UNIT_Mbps
import com.valrobex.speed.NstConstant.UNIT_kB
import com.valrobex.speed.R
import com.valrobex.speed.ui.activity.AboutUsActivity
import com.valrobex.speed.ui.activity.FeedbackActivity

class SettingFragment : BaseFragment() {
    override fun getLayoutId(): Int {
        return R.layout.fragment_setting_new
    }

    override fun initView() {
        super.initView()
        // The three unit handlers differ only in which view they mark and which constant they
        // save; the preference is written in the same click that changes the selection, so the two
        // never drift apart.
        requireView().findViewById<TextView>(R.id.unit_mbps).setOnClickListener {
            it.isSelected = true
            requireView().findViewById<TextView>(R.id.unit_mb).isSelected = false
            requireView().findViewById<TextView>(R.id.unit_kb).isSelected = false
            SPUtil.getInstance().putString(UNIT, UNIT_Mbps)
        }
        requireView().findViewById<TextView>(R.id.unit_mb).setOnClickListener {
            it.isSelected = true
            requireView().findViewById<TextView>(R.id.unit_mbps).isSelected = false
            requireView().findViewById<TextView>(R.id.unit_kb).isSelected = false
            SPUtil.getInstance().putString(UNIT, UNIT_Mb)
        }
        requireView().findViewById<TextView>(R.id.unit_kb).setOnClickListener {
            it.isSelected = true
            requireView().findViewById<TextView>(R.id.unit_mbps).isSelected = false
            requireView().findViewById<TextView>(R.id.unit_mb).isSelected = false
            SPUtil.getInstance().putString(UNIT, UNIT_kB)
        }

        // Same pattern for the number group: the saved Int is one of NUM_10, NUM_50 or NUM_100,
        // which onResume maps back to its view.
        requireView().findViewById<TextView>(R.id.num_10).setOnClickListener {
            it.isSelected = true
            requireView().findViewById<TextView>(R.id.num_50).isSelected = false
            requireView().findViewById<TextView>(R.id.num_100).isSelected = false
            SPUtil.getInstance().putInt(NUM, NUM_10)
        }
        requireView().findViewById<TextView>(R.id.num_50).setOnClickListener {
            it.isSelected = true
            requireView().findViewById<TextView>(R.id.num_10).isSelected = false
            requireView().findViewById<TextView>(R.id.num_100).isSelected = false
            SPUtil.getInstance().putInt(NUM, NUM_50)
        }
        requireView().findViewById<TextView>(R.id.num_100).setOnClickListener {
            it.isSelected = true
            requireView().findViewById<TextView>(R.id.num_10).isSelected = false
            requireView().findViewById<TextView>(R.id.num_50).isSelected = false
            SPUtil.getInstance().putInt(NUM, NUM_100)
        }

        // Both web entries open WebViewActivity, and the Int extra under "type_key" (1 here, 0 in
        // the next handler) is the only thing that tells the two requests apart.
        requireView().findViewById<LinearLayout>(R.id.yinsi).setOnClickListener {
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra("type_key", 1)
            startActivity(intent)
        }
        requireView().findViewById<LinearLayout>(R.id.yonghu).setOnClickListener {
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra("type_key", 0)
            startActivity(intent)
        }
        requireView().findViewById<LinearLayout>(R.id.feedback).setOnClickListener {
            val intent = Intent(context, FeedbackActivity::class.java)
            startActivity(intent)
        }
        requireView().findViewById<LinearLayout>(R.id.about_us).setOnClickListener {
            val intent = Intent(context, AboutUsActivity::class.java)
            startActivity(intent)
        }
        // The cast requires the hosting context to be an Activity; the ad is requested under the
        // "setting_page" key and shown in frameAd.
        AdController.Builder(context as Activity, "setting_page")
            .setContainer(requireView().findViewById<FrameLayout>(R.id.frameAd)).create().show()
    }

    /**
     * Restores both selections from the saved preferences on every resume; requireView means the
     * fragment's view must already exist when this runs.
     */
    override fun onResume() {
        super.onResume()
        // A missing key returns NUM_100, so with nothing saved yet the num_100 view is the one
        // highlighted.
        val num = SPUtil.getInstance().getInt(NUM, NUM_100)
        when (num) {
            NUM_10 -> {
                requireView().findViewById<TextView>(R.id.num_10).isSelected = true
                requireView().findViewById<TextView>(R.id.num_50).isSelected = false
                requireView().findViewById<TextView>(R.id.num_100).isSelected = false
            }
            NUM_50 -> {
                requireView().findViewById<TextView>(R.id.num_10).isSelected = false
                requireView().findViewById<TextView>(R.id.num_50).isSelected = true
                requireView().findViewById<TextView>(R.id.num_100).isSelected = false
            }
            NUM_100 -> {
                requireView().findViewById<TextView>(R.id.num_10).isSelected = false
                requireView().findViewById<TextView>(R.id.num_50).isSelected = false
                requireView().findViewById<TextView>(R.id.num_100).isSelected = true
            }
            else -> {
                requireView().findViewById<TextView>(R.id.num_10).isSelected = false
                requireView().findViewById<TextView>(R.id.num_50).isSelected = false
                requireView().findViewById<TextView>(R.id.num_100).isSelected = true
            }
        }
        // A missing key returns UNIT_Mb, so before any unit is picked the unit_mb view is
        // highlighted.
        val unit = SPUtil.getInstance().getString(UNIT, UNIT_Mb)
        // This when has no else branch, so a stored string equal to none of the constants leaves
        // the three unit views as they were, unlike the number group, which falls back to num_100.
        when(unit){
            UNIT_Mb -> {
                requireView().findViewById<TextView>(R.id.unit_mb).isSelected = true
                requireView().findViewById<TextView>(R.id.unit_mbps).isSelected = false
                requireView().findViewById<TextView>(R.id.unit_kb).isSelected = false
            }
            UNIT_Mb ->  {
                requireView().findViewById<TextView>(R.id.unit_mb).isSelected = true
                requireView().findViewById<TextView>(R.id.unit_mbps).isSelected = false
                requireView().findViewById<TextView>(R.id.unit_kb).isSelected = false
            }
            UNIT_Mbps -> {
                requireView().findViewById<TextView>(R.id.unit_mbps).isSelected = true
                requireView().findViewById<TextView>(R.id.unit_mb).isSelected = false
                requireView().findViewById<TextView>(R.id.unit_kb).isSelected = false
            }
            // Only here is unit_kb marked; each branch sets all three views, so exactly one unit
            // stays selected after a match.
            UNIT_kB -> {
                requireView().findViewById<TextView>(R.id.unit_mbps).isSelected = false
                requireView().findViewById<TextView>(R.id.unit_mb).isSelected = false
                requireView().findViewById<TextView>(R.id.unit_kb).isSelected = true
            }
        }
    }

}
