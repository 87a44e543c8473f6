/*
 * Runs a ten-round ping against one URL and shows each result as it arrives. Each round of
 * startPingC runs on a new thread. It raises the request count on the UI thread, calls
 * PingUtils.getAvgRTT, sleeps one second, and, while fewer than ten requests have been counted,
 * posts message 0 to mHandler, which starts the next round. Success and failure callbacks update
 * the response count, packet loss, line chart and circular gauge on the UI thread. Once the count
 * reaches ten, the start button returns and the next result opens PingDetailsDialog with the URL,
 * both counts and the collected RTTs.
 */
package com.valrobex.speed.ui.activity

import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.feisukj.base.baseclass.BaseActivity
import com.feisukj.base.util.ToastUtil
import com.gyf.barlibrary.ImmersionBar
import com.valrobex.speed.R
import com.valrobex.speed.ui.dialog.PingDetailsDialog
import com.valrobex.speed.ui.dialog.PingHelpDialog
import com.valrobex.speed.utils.NumUtils
import com.valrobex.speed.utils.PingUtils
import com.valrobex.speed.view.CircleLoadingView
import com.valrobex.speed.view.MyLineChartView

class PingDetailsActivity : BaseActivity() {
    private var title: String? = null
    internal var url: String? = null
    /**
     * When true (from DIY_KEY), the URL comes from the et_url field and pinging waits for the
     * start button. When false, the URL from the intent is pinged as soon as initData runs.
     */
    private var diyFlag = false
    /**
     * Set by setReqCount at ten requests and cleared by showDetailsDialog, so the summary dialog
     * opens once per run.
     */
    internal var isShowDialog = false
    private var reqCount = 0
    private var respCount = 0
    /**
     * Holds the RTTs of successful replies only. Failures add 0 to the chart but nothing here.
     */
    internal var list = ArrayList<Int>()
    override fun getLayoutId() = R.layout.activity_ping_details_new

    override fun initView() {
        mImmersionBar.statusBarColor(android.R.color.transparent).init()
        val startBtn = findViewById<LinearLayout>(R.id.start_btn)
        // In custom mode, a blank URL shows a toast and stops. Otherwise the counters, labels,
        // chart and list are reset before a new run starts.
        startBtn.setOnClickListener {
            if (diyFlag) {
                if (TextUtils.isEmpty(findViewById<EditText>(R.id.et_url).text)) {
                    ToastUtil.showToast("网址不能为空")

                    return@setOnClickListener
                } else {
                    url = findViewById<EditText>(R.id.et_url).text.toString()
                }
            }
            findViewById<TextView>(R.id.request_num).text = "0"
            findViewById<TextView>(R.id.response_num).text = "0"
            findViewById<TextView>(R.id.packet_loss).text = "0.0%"
            // setRespCount(0) takes its zero branch, so packet loss reads 100.0% until the first
            // reply arrives.
            setReqCount(0)
            setRespCount(0)
            // Hidden while the run is going; setReqCount shows it again at ten requests.
            startBtn.visibility = View.INVISIBLE
            findViewById<MyLineChartView>(R.id.lineChart).clean()
            list.clear()
            startPingC()
        }

        findViewById<ImageView>(R.id.title_back).setOnClickListener { finish() }

        findViewById<ImageView>(R.id.help).setOnClickListener {
            PingHelpDialog().show(
                supportFragmentManager,
                "help"
            )
        }

        findViewById<CircleLoadingView>(R.id.circle_loading_view).setDanWText("ms")
        findViewById<CircleLoadingView>(R.id.circle_loading_view).setNameText("延迟")
    }

    internal fun setReqCount(i: Int) {
        reqCount = i
        findViewById<TextView>(R.id.request_num).text = reqCount.toString()
        // The check uses >=, so any count of ten or more shows the button and sets the dialog
        // flag.
        if (reqCount >= 10) {
            findViewById<View>(R.id.start_btn).visibility = View.VISIBLE
            isShowDialog = true
        }
    }

    internal fun setRespCount(i: Int) {
        respCount = i
        findViewById<TextView>(R.id.response_num).text = respCount.toString()
        // With no replies, the loss reads 100.0% whatever the request count.
        if (respCount == 0) {
            findViewById<TextView>(R.id.packet_loss).text = "100.0%"
        } else {
            findViewById<TextView>(R.id.packet_loss).text =
                NumUtils.numFormat(
                    100 * (1 - respCount.toDouble() / reqCount),
                    1,
                    3,
                    1,
                    1
                ) + "%"
        }
    }

    override fun initData() {
        super.initData()
        title = intent.getStringExtra(TITLE_KEY)
        url = intent.getStringExtra(URL_KEY)
        diyFlag = intent.getBooleanExtra(DIY_KEY, false)
        findViewById<TextView>(R.id.title_text).text = title

        // Entries that are not custom start pinging at once; custom ones wait for the start click.
        if (!diyFlag) {
            findViewById<LinearLayout>(R.id.start_btn).visibility = View.GONE
            findViewById<EditText>(R.id.et_url).visibility = View.GONE
            startPingC()
        }

    }

    // Pings once, then schedules the next round after a second until ten requests were sent
    private fun startPingC() {
        if (findViewById<CircleLoadingView>(R.id.circle_loading_view).circleZdState()) {
            findViewById<CircleLoadingView>(R.id.circle_loading_view).circleZd()
        }
        Thread {

            runOnUiThread {
                // The increment runs on the UI thread, where setReqCount also sets the dialog flag
                // when the count reaches ten.
                setReqCount(++reqCount)
            }


            PingUtils.getAvgRTT(url, 1, 1, object : PingUtils.PingCallBack {
                override fun success(rtt: Int) {
                    runOnUiThread {
                        setRespCount(++respCount)
                        findViewById<MyLineChartView>(R.id.lineChart).addData(rtt)
                        list.add(rtt)
                        findViewById<CircleLoadingView>(R.id.circle_loading_view).setProgress(
                            rtt.toFloat()
                        )
                        if (isShowDialog) {
                            showDetailsDialog()
                        }

                    }
                }

                override fun failed(i: Int) {
                    runOnUiThread {
                        // A failed ping leaves respCount unchanged but recomputes the loss against
                        // the larger request count. It plots 0 and sets the gauge to 0.
                        setRespCount(respCount)
                        findViewById<MyLineChartView>(R.id.lineChart).addData(0)
                        findViewById<CircleLoadingView>(R.id.circle_loading_view).setProgress(0f)
                        if (isShowDialog) {
                            showDetailsDialog()
                        }

                    }
                }
            })

            // The one-second sleep spaces the rounds. After it, the next round is queued through
            // mHandler rather than looped on this thread.
            Thread.sleep(1000)
            if (reqCount < 10) {
                msg(0)
            } else {
                findViewById<CircleLoadingView>(R.id.circle_loading_view).circleZdStop()
            }

        }.start()

    }

    internal fun showDetailsDialog() {
        try {
            // The list instance itself is passed. If building or showing the dialog throws, the
            // error is logged, and the flag below is cleared either way.
            PingDetailsDialog(url!!, reqCount, respCount, list).show(supportFragmentManager, "")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        isShowDialog = false
    }

    /**
     * A Handler built without a Looper argument binds to the thread that creates the activity, and
     * startPingC runs there. Returning false leaves the message to default handling.
     */
    private val mHandler = Handler { msg ->
        // A round that comes due after the screen is gone, queued before or after, starts no ping.
        if (msg.what == 0 && !isDestroyed) {
            startPingC()
        }
        false
    }

    internal fun msg(i: Int) {
        mHandler.sendEmptyMessage(i)
    }

    override fun onDestroy() {
        super.onDestroy()
        ImmersionBar.with(this).destroy()
        // Stops the gauge animation when the screen is destroyed.
        findViewById<CircleLoadingView>(R.id.circle_loading_view).circleZdStop()
    }

    companion object {
        /**
         * URL_KEY, TITLE_KEY and DIY_KEY are the intent extra keys read in initData; DIY_VALUE
         * equals true.
         */
        const val DIY_VALUE = true
        const val URL_KEY = "url_key"
        const val TITLE_KEY = "title_key"
        const val DIY_KEY = "diy_key"
    }
}
