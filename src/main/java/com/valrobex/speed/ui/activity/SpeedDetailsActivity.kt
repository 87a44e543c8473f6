/*
 * Displays the finished result of one network speed test, read as a SpeedBean from the launching
 * Intent. initView sets up the status bar, the back and restart buttons and the ad container.
 * initData then replaces the default bean with the Intent's bean, chooses the history or
 * fresh-result layout and calls setData. setData fills every label and formats the download speed
 * in the unit saved in SPUtil. The ad controller created in initView is released in onDestroy.
 */
package com.valrobex.speed.ui.activity

import android.view.View
import com.feisukj.ad.manager.AdController
import com.feisukj.base.BaseApplication
import com.feisukj.base.baseclass.BaseActivity
import com.feisukj.base.util.SPUtil
import com.gyf.barlibrary.ImmersionBar
import com.valrobex.speed.NstConstant.UNIT
import com.valrobex.speed.NstConstant.UNIT_Mb
import com.valrobex.speed.NstConstant.UNIT_Mbps
import com.valrobex.speed.NstConstant.UNIT_kB
import com.valrobex.speed.R
import com.valrobex.speed.bean.SpeedBean
import com.valrobex.speed.utils.NetWorkSpeedUtils
import com.valrobex.speed.utils.NumUtils
import kotlinx.android.synthetic.main.activity_speed_details_new.*
import java.util.regex.Pattern

class SpeedDetailsActivity : BaseActivity() {

    lateinit var adController: AdController

    companion object{
        /**
         * REQUEST_CODE and RESULT_CODE pair with startActivityForResult; RESULT_CODE is returned
         * only when the user taps restart.
         */
        const val REQUEST_CODE = 111
        const val RESULT_CODE = 222
        const val DATA_KEY = "data_kay"
        const val KEY = "history_key"
        const val HISTORY = "history"
        const val NOW = "now"
    }

    /**
     * Starts as an empty bean so that setData still has values if reading the Intent extra fails.
     */
    private var speedBean: SpeedBean =
        SpeedBean()


    override fun getLayoutId(): Int {
        return R.layout.activity_speed_details_new
    }


    override fun initView() {
        mImmersionBar
            .statusBarColor(android.R.color.transparent)
            .init()
        title_back.setOnClickListener {
            finish()
        }

        // Returning RESULT_CODE lets the caller tell a restart request apart from a plain back
        // press.
        reStart_btn.setOnClickListener {
            setResult(RESULT_CODE)
            finish()

        }
        adController = AdController.Builder(this, "speed_test_finish_page")
            .setContainer(frameAd)
            .create()
        adController.show()
    }

    override fun initData() {
        super.initData()

        // A missing or wrongly typed extra throws in the cast; it is caught here and the default
        // bean stays in place.
        try {
            speedBean =
                intent.getSerializableExtra(DATA_KEY) as SpeedBean
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Results opened from history hide the restart button and the tip, since there is no test
        // to repeat.
        if (intent.getStringExtra(KEY) == HISTORY) {
            reStart_btn.visibility = View.GONE
            tip.visibility = View.INVISIBLE
        } else {
            reStart_btn.visibility = View.VISIBLE
            tip.visibility = View.VISIBLE
        }
        setData()
    }

    /**
     * Maps a speed number onto the gauge grade: 0..21 gives 0, 49..99 gives 1, 100..202 gives 2,
     * and any other value, 22..48 included, also gives 1.
     */
    private fun showLoc(netSpeed: Int) {
        if (netSpeed in 0..21) {
            net_work_speed_view.setGrade(0)
        } else if (netSpeed in 49..99) {
            net_work_speed_view.setGrade(1)
        } else if (netSpeed in 100..202) {
            net_work_speed_view.setGrade(2)
        } else {
            net_work_speed_view.setGrade(1)
        }
    }


    private fun setData() {
        title_text.text = speedBean.title
        ping_num.text = speedBean.pingTime.toString()
        dotImage.visibility = View.GONE
        ping_num.visibility = View.VISIBLE
        if (speedBean.linkSpeed != 0){
            linkSpeed.text = "${speedBean.linkSpeed}Mbps"
        }else{
            linkSpeed.text = "--Mbps"
        }

        operator.text = speedBean.operator
        inIP.text = speedBean.inIP
        outIP.text = speedBean.outIP
        val netType = NetWorkSpeedUtils.getNetType(speedBean.downSpeed)
        // Takes the first run of digits in the net type text, so a label such as "4G" yields 4 for
        // showLoc.
        val pattern = Pattern.compile("\\d+")
        val matcher = pattern.matcher(netType)
        matcher.find()
        showLoc(matcher.group().toInt ())
        netSpeedType.text = netType

        // A zero speed would divide by zero below, so it shows a placeholder instead.
        if (speedBean.downSpeed == 0L) {
            down_time.text = "--秒"
        } else {
            // Whole seconds to move 1024³ units at downSpeed units per second, using integer
            // division; 10485760 gives 102.
            val result = (1024 * 1024 * 1024) / speedBean.downSpeed
            down_time.text = "" + result + "秒"
        }

        when(SPUtil.getInstance().getString(UNIT, UNIT_Mb)){
            UNIT_Mb -> {
                up_unit.text = UNIT_Mb
                down_unit.text = UNIT_Mb
                // Dividing by 1024 as a Long first drops the remainder before the float step;
                // 1572864 becomes 1536, then 1.5.
                down_num.text = NumUtils.numFormat((speedBean.downSpeed / 1024).toFloat() / 1024, 1, 10, 1, 2)
            }
            UNIT_kB -> {
                up_unit.text = UNIT_kB
                down_unit.text = UNIT_kB
                down_num.text = NumUtils.numFormat((speedBean.downSpeed / 1024).toFloat(), 1, 10, 1, 2)
            }
            UNIT_Mbps -> {
                up_unit.text = UNIT_Mbps
                down_unit.text = UNIT_Mbps
                // Same as the Mb case times 8; 1572864 gives 12.0.
                down_num.text = NumUtils.numFormat((speedBean.downSpeed / 1024).toFloat() / 1024 * 8, 1, 10, 1, 2)
            }
            else -> {
                up_unit.text = UNIT_Mb
                down_unit.text = UNIT_Mb
                down_num.text = NumUtils.numFormat((speedBean.downSpeed / 1024).toFloat() / 1024, 1, 10, 1, 2)
            }
        }

        downImage.visibility = View.GONE
        down_num.visibility = View.VISIBLE

    }

    override fun onDestroy() {
        super.onDestroy()
        ImmersionBar.with(this).destroy()
        // adController is set in initView, so this needs initView to have run.
        adController.destroy()
        // Clears the shared start flag on BaseApplication when this screen is destroyed.
        BaseApplication.isFromStart = false
    }
}
