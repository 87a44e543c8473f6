/*
 * Shows the connected WiFi signal strength on a meter and lets the user record readings as a list.
 * The start button toggles a polling loop: startWifiTest posts a Runnable to the shared
 * BaseApplication.handler, and each run feeds WifiUtil's rssi to setRssi, which updates the meter,
 * the cached rssi field and the strength label from setTip. While polling, the record button
 * copies the cached rssi into WifiSignalAdapter with a time and a position label. stop and
 * onDestroy remove the Runnable so the loop ends.
 */
package com.valrobex.speed.ui.activity

import android.graphics.Color
import androidx.recyclerview.widget.LinearLayoutManager
import com.feisukj.base.BaseApplication
import com.feisukj.base.baseclass.BaseActivity
import com.feisukj.base.util.TimeUtils
import com.feisukj.base.util.ToastUtil
import com.feisukj.base.util.WifiUtil
import com.gyf.barlibrary.ImmersionBar
import com.valrobex.speed.R
import com.valrobex.speed.adapter.WifiSignalAdapter
import com.valrobex.speed.bean.SignalBean
import kotlinx.android.synthetic.main.activity_wifi_signal.*

class WifiSignalActivity : BaseActivity() {
    // True while the polling loop runs; it decides what the start button does next and whether the
    // record button adds a row.
    private var isTest = false
    // Latest reading stored by setRssi, and the value the record button saves; it stays 0 until
    // the first poll.
    private var rssi = 0
    private var runnable: Runnable? = null
    private var adapter: WifiSignalAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_wifi_signal
    }

    override fun initView() {
        mImmersionBar.statusBarColor(android.R.color.transparent).init()
        WifiUtil.init(this@WifiSignalActivity)
        netMeterView.setDanWText("dBm")
        adapter = WifiSignalAdapter(this@WifiSignalActivity)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(this@WifiSignalActivity)
        if (WifiUtil.getInstance().isConn) {
            netMeterView.setNameText("WiFi")
        } else {
            ToastUtil.showToast("WiFi未连接")
        }
        recyclerView.layoutManager = LinearLayoutManager(this@WifiSignalActivity)
        //标题栏返回按钮点击事件
        title_back.setOnClickListener { finish() }
        start_btn.setOnClickListener {
            if (isTest) {
                isTest = false
                stop()
                start_btn.text = "开始检测"
                remember_btn.setBackgroundResource(R.drawable.shape_unclick_bg)
                remember_btn.setTextColor(Color.parseColor("#FF9697AC"))
                netMeterView.circleZdStop()
            } else {
                if (WifiUtil.getInstance().isConn) {
                    netMeterView.circleZd()
                    startWifiTest()
                    isTest = true
                    start_btn.text = "停止检测"
                    // Each new run starts from an empty list, so position numbering restarts at 1.
                    adapter?.clean()
                    remember_btn.setBackgroundResource(R.drawable.shape_main_btn)
                    remember_btn.setTextColor(Color.parseColor("#FF4DFFBC"))
                } else {
                    ToastUtil.showToast("未连接WiFi")
                }
            }
        }
        remember_btn.setOnClickListener {
            // Computed before addItem, so with 2 rows already shown the new row's label ends in 3.
            val index = adapter?.itemCount?.plus(1)
            if (isTest) {
                adapter?.addItem(SignalBean("位置$index", TimeUtils.getTimeShort(), rssi))
                try {
                    // After addItem, itemCount - 1 is the row just added, which keeps the newest
                    // reading in view.
                    recyclerView.scrollToPosition(adapter?.itemCount!! - 1)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                ToastUtil.showToast("检测未开始")
            }
        }
    }

    private fun setRssi(rssi: Int) {
        this.rssi = rssi
        netMeterView.setProgress(this.rssi.toFloat())
        setTip(rssi)
    }

    private fun startWifiTest() {
        // Reads the signal and then re-posts itself, so readings repeat every 1000 ms until its
        // callbacks are removed; the first run comes 200 ms after the start.
        runnable = object : Runnable {
            override fun run() {
                WifiUtil.init(this@WifiSignalActivity)
                setRssi(WifiUtil.getInstance().rssi)
                BaseApplication.handler.postDelayed(this, 1000)
            }
        }
        BaseApplication.handler.postDelayed(runnable!!, 200)
    }

    // startWifiTest replaces runnable on each start, and the isTest toggle calls stop before the
    // next start, so only one loop runs at a time.
    private fun stop() {
        if (runnable != null) {
            BaseApplication.handler.removeCallbacks(runnable!!)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The application handler outlives this activity, so without this removal the loop would
        // keep posting and touching the destroyed views.
        if (runnable != null) {
            BaseApplication.handler.removeCallbacks(runnable!!)
        }
        netMeterView.circleZdStop()
        ImmersionBar.with(this).destroy()
    }

    private fun setTip(rssi: Int) {
        // Branches are tested in order, so -50 falls in the first range; -60 takes the second,
        // while -80 or any positive value takes the else branch.
        when (rssi) {
            in -50..0 -> {
                network_signal.text = "极强"
                network_signal.setTextColor(Color.parseColor("#FF4DFFBC"))
            }
            in -75..-50 -> {
                network_signal.text = "一般"
                network_signal.setTextColor(Color.parseColor("#FF4DFFBC"))
            }
            else -> {
                network_signal.text = "较弱"
                network_signal.setTextColor(Color.parseColor("#FF002B"))
            }
        }
    }

}
