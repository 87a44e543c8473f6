/*
 * Lets the user enter a measured traffic amount in GB as a calibration and stores it. initData()
 * shows the traffic value passed in TRAFFIC_KEY, formatted by NumUtils. saveData() checks the
 * input, converts it to bytes, and writes the amount, the save time and a flag to SPUtil before
 * closing the screen.
 */
package com.valrobex.speed.ui.activity

import com.feisukj.base.baseclass.BaseActivity
import com.feisukj.base.util.SPUtil
import com.feisukj.base.util.ToastUtil
import com.gyf.barlibrary.ImmersionBar
import com.valrobex.speed.NstConstant.CALIBRATION_FLAG
import com.valrobex.speed.NstConstant.CALIBRATION_NUM
import com.valrobex.speed.NstConstant.CALIBRATION_TIME
import com.valrobex.speed.R
import com.valrobex.speed.utils.NumUtils
import kotlinx.android.synthetic.main.activity_correction.*

/**
 * Description:流量校准
 */
class CorrectionActivity : BaseActivity() {


    companion object {
        /**
         * Intent extra holding a traffic value in bytes, read as a Long; it defaults to 0 when
         * absent.
         */
        val TRAFFIC_KEY = "traffic_key"
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_correction
    }

    override fun initView() {
        mImmersionBar.statusBarColor(android.R.color.transparent).init()
        title_back.setOnClickListener {
            finish()
        }
        save.setOnClickListener {
            saveData()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        ImmersionBar.with(this).destroy()
    }

    override fun initData() {
        val traffic = intent.getLongExtra(TRAFFIC_KEY, 0)
        val trafficUnit = NumUtils.getDataSize(traffic)
        traffic_unit.text = trafficUnit.num + trafficUnit.unit

    }

    // Input is in GB and stored in bytes: 1.5 gives 1024³ × 1.5 = 1610612736. Negative input, and
    // text that is no number, is rejected.
    private fun saveData() {
        if (et_correction.text.toString().isEmpty()) {
            ToastUtil.showToast("数据不可为空")
            return
        }
        // The Int constant 1073741824 is multiplied by a Float, so rounding happens at float
        // precision before toLong(). An input of 0 passes the check below and is saved as 0.
        val calibrationData = (1024 * 1024 * 1024 * (et_correction.text.toString().toFloatOrNull() ?: -1f)).toLong()
        if (calibrationData < 0) {
            ToastUtil.showToast("数据格式有误")
            return
        }
        //保存数据
        SPUtil.getInstance().putLong(CALIBRATION_NUM, calibrationData)
                .putLong(CALIBRATION_TIME, System.currentTimeMillis())
                .putBoolean(CALIBRATION_FLAG, true)
        //用户提示
        ToastUtil.showToast("保存成功")
        finish()
    }
}
