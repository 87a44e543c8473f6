/*
 * Runs a four-step network check on screen: connection type, signal strength, a ping to PingURL,
 * then a ping to ServerURL. Each step shows its result text, stops this row's loading icon and
 * starts the next row's icon. The steps are chained through mHandler with 2-second delays. The two
 * ping steps run PingUtils on a new thread and return to the UI thread through runOnUiThread.
 * reView resets the result rows before each run, and start_btn stays hidden until serverOver shows
 * it again.
 */
package com.valrobex.speed.ui.activity

import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.feisukj.base.baseclass.BaseActivity
import com.feisukj.base.util.SPUtil
import com.feisukj.base.util.WifiUtil
import com.gyf.barlibrary.ImmersionBar
import com.valrobex.speed.R
import com.valrobex.speed.utils.NetUtils
import com.valrobex.speed.utils.PingUtils
import kotlinx.android.synthetic.main.activity_diagnosis_new.*

class DiagnosisActivity : BaseActivity() {
    override fun getLayoutId() = R.layout.activity_diagnosis_new

    // Bound to the main looper, so the delayed steps touch views on the UI thread. Every step
    // posts through this one handler, which lets onDestroy cancel them all with a single call.
    private val mHandler = Handler(Looper.getMainLooper())
    override fun initView() {
        mImmersionBar.statusBarColor(android.R.color.transparent).init()
        WifiUtil.init(this)
        reView()

        // Stays hidden while a run is in progress; serverOver shows it again at the end of the
        // chain.
        start_btn.visibility = View.GONE
        mHandler.postDelayed({
            getSetting()
        }, 2000)
        title_back.setOnClickListener {
            finish()
        }
        start_btn.setOnClickListener {
            reView()
            mHandler.postDelayed({
                getSetting()
            }, 2000)
            it.visibility = View.GONE
        }
        startOrStopLoadAnim(true, diagnosis_load)
    }

    override fun onDestroy() {
        super.onDestroy()
        ImmersionBar.with(this).destroy()
        // Drops the pending delayed steps. A ping thread that is already running is not stopped by
        // this, which is why goServer checks isDestroyed.
        mHandler.removeCallbacksAndMessages(null)
    }

    fun getSetting() {
        // Read once here and passed to getSignal, so the signal source matches the connection
        // state at this step.
        val isWifi = NetUtils.isWifiConnected(this)
        WifiUtil.init(this)
        var netType = NetUtils.getNetType(this)

        // An empty type counts as a failed connection and turns the text red. Otherwise the
        // default colour set by reView stays.
        if (netType == "") {
            setting_tip.setText("连接异常")
            setting_tip.setTextColor(Color.RED)
        } else {
            setting_tip.setText("连接正常")
        }

        // Reveals this step's result and the next row's loader, and hides this row's loader.
        visible(setting_tip, diagnosis_load2)
        gone(diagnosis_load)
        startOrStopLoadAnim(false,diagnosis_load)
        startOrStopLoadAnim(true, diagnosis_load2)

        mHandler.postDelayed({
            getSignal(isWifi)
        }, 2000)
    }

    // Reads the Wi-Fi RSSI when on Wi-Fi, otherwise the mobile dBm from NetUtils.
    private fun getSignal(isWifi: Boolean) {
        var mobileDbm: Int
        if (isWifi) {
            mobileDbm = WifiUtil.getInstance().rssi
        } else {
            mobileDbm = NetUtils.getMobileDbm(this)
        }
        when (mobileDbm) {
            in (0 downTo -55) -> {

            }
            in (-55 downTo -75) -> {
            }
            in (-75 downTo -100) -> {
            }
            in (-100 downTo -200) -> {
            }
        }
        // Only values at or below -200 count as abnormal. For example, -70 gives the normal text,
        // while -200 turns the view red before the abnormal string is returned.
        signal_tip.setText(if (mobileDbm > -200) "信号正常" else {
            signal_tip.setTextColor(Color.RED)
            "信号异常"
        })

        visible(signal_tip, diagnosis_load3)
        gone(diagnosis_load2)
        startOrStopLoadAnim(false,diagnosis_load2)
        startOrStopLoadAnim(true, diagnosis_load3)

        mHandler.postDelayed({
            getNetPing()
        }, 2000)
    }

    private fun getNetPing() {
        Thread {
            // The callback runs on the worker thread, so view updates are wrapped in
            // runOnUiThread. Both success and failure continue to goServer, so a failed ping does
            // not halt the check.
            PingUtils.getAvgRTT(PingURL, 4, 1, object : PingUtils.PingCallBack {
                override fun failed(value: Int) {
                    runOnUiThread {
                        ping_tip.setTextColor(Color.RED)
                        ping_tip.setText("网络异常")
                        goServer()
                    }
                }

                override fun success(value: Int) {
                    runOnUiThread {
                        ping_tip.setText("网络正常")

                        goServer()
                    }
                }
            })

        }.start()
    }

    fun goServer() {
        // A ping that ends after the screen is gone schedules no further step.
        if (isDestroyed) return
        visible(ping_tip, diagnosis_load4)
        gone(diagnosis_load3)
        startOrStopLoadAnim(false,diagnosis_load3)
        startOrStopLoadAnim(true, diagnosis_load4)

        mHandler.postDelayed({
            getServerPing()
        }, 2000)
    }

    private fun getServerPing() {

        Thread {
            // Like getNetPing, but it targets ServerURL and both outcomes end the chain in
            // serverOver.
            PingUtils.getAvgRTT(ServerURL, 4, 1, object : PingUtils.PingCallBack {
                override fun failed(value: Int) {
                    runOnUiThread {
                        server_tip.setTextColor(Color.RED)
                        server_tip.setText("服务器异常")
                        serverOver()
                    }
                }

                override fun success(value: Int) {
                    runOnUiThread {
                        server_tip.setText("服务器正常")
                        serverOver()
                    }
                }
            })
        }.start()
    }

    fun serverOver() {
        // Last step: shows the server result and brings back start_btn so the check can be run
        // again.
        visible(server_tip, start_btn)
        gone(diagnosis_load4)
        startOrStopLoadAnim(false,diagnosis_load4)
    }

    // Restores the first loader and hides all four results. It also resets their colour, because
    // the failure branches of the previous run may have turned them red.
    fun reView() {
        visible(diagnosis_load)
        startOrStopLoadAnim(true, diagnosis_load)
        gone(setting_tip, signal_tip, ping_tip, server_tip)
        setTextColor(setting_tip, signal_tip, ping_tip, server_tip)
    }

    private fun setTextColor(vararg textViews: TextView) {
        textViews.forEach {
            it.setTextColor(Color.parseColor("#FF4DFFBC"))
        }
    }

    private fun setTextColorToWhite(vararg textViews: TextView) {
        textViews.forEach {
            it.setTextColor(Color.parseColor("#ffffff"))
        }
    }

    /**
     * 开始或者停止动画
     */
    private fun startOrStopLoadAnim(isStart: Boolean, imageView: ImageView) {
        // Views whose background is not an AnimationDrawable are left unchanged.
        val background = imageView.background
        val frameAnim = if (background is AnimationDrawable) background else null
        if (isStart) {
            frameAnim?.start()
        } else {
            frameAnim?.stop()
            // Rewinding to frame 0 makes a stopped icon rest on its first frame. The frame-count
            // check skips animations that have no frames.
            if (frameAnim != null && frameAnim.numberOfFrames > 0) {
                frameAnim.selectDrawable(0)
            }
        }
    }

    // A getter, so the preference is read again on every ping.
    val PingURL get() = SPUtil.getInstance().getString("ping_url", "https://www.baidu.com")
    // Uses the same key and default as PingURL, so both ping steps read the same address.
    val ServerURL get() = SPUtil.getInstance().getString("ping_url", "https://www.baidu.com")
}
