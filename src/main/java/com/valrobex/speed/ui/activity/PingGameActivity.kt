/*
 * Shows a list of game entries read from stored JSON, together with two live measurements of the
 * current connection: an average ping time and a signal strength in dBm. initData fills the list,
 * binds it to the RecyclerView and starts both measurements; the reload button rebinds the rows
 * and starts both again. Each measurement hides its value and tip text and shows an animated
 * image. When the result arrives, setTip writes the value and a rating, and the image is hidden
 * with its animation reset. The ping runs on its own thread and hands its result back to the UI
 * thread, while the signal reading is posted one second later to the application handler.
 */
package com.valrobex.speed.ui.activity

import android.graphics.drawable.AnimationDrawable
import android.text.TextUtils
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.feisukj.base.BaseApplication
import com.feisukj.base.baseclass.BaseActivity
import com.feisukj.base.bean.ping.GameItemBean
import com.feisukj.base.bean.ping.GameListBean
import com.feisukj.base.util.GsonUtils
import com.feisukj.base.util.SPUtil
import com.feisukj.base.util.WifiUtil
import com.gyf.barlibrary.ImmersionBar
import com.valrobex.speed.R
import com.valrobex.speed.adapter.PingGameAdapter
import com.valrobex.speed.utils.NetUtils
import com.valrobex.speed.utils.PingUtils

class PingGameActivity : BaseActivity() {
    /**
     * Type flags passed to setTip: TYPE_PING (1) selects the millisecond rating, and any other
     * value, as TYPE_SIGNAL (0) is used here, selects the dBm rating.
     */
    val TYPE_PING = 1
    private var TYPE_SIGNAL: Int = 0
    private var adapter: PingGameAdapter? = null
    /**
     * Created fresh in initData and handed to the adapter; the reload button only rebinds it and
     * never reads the JSON again.
     */
    private var datalist: MutableList<GameItemBean>? = null
    private var rotateAnimation: RotateAnimation? = null

    override fun getLayoutId(): Int = R.layout.activity_ping_game

    override fun initView() {
        mImmersionBar.statusBarColor(android.R.color.transparent).init()
        findViewById<ImageView>(R.id.title_back).setOnClickListener { finish() }
    }

    /**
     * Drives the frame animation held in the image's background; a background that is not an
     * AnimationDrawable makes both start and stop do nothing. Stopping also selects the first
     * frame when there is at least one, so the next start shows the image from its beginning.
     */
    internal fun startOrStopLoadAnim(start: Boolean, imgView: ImageView) {
        val background = imgView.background
        val anim: AnimationDrawable?
        if (background is AnimationDrawable) {
            anim = background
        } else {
            anim = null
        }
        if (start) {
            anim?.start()
        } else {
            anim?.stop()
            if (anim?.numberOfFrames ?: 0 > 0)
                anim?.selectDrawable(0)
        }
    }

    override fun initData() {
        super.initData()
        datalist = ArrayList()
        // The list comes from JSON saved under "game_list", and an empty or missing string leaves
        // it empty. Any exception is printed and the screen goes on with whatever entries were
        // added by then; null entries are skipped.
        val jsonData = SPUtil.getInstance().getString("game_list", "")
        if (!TextUtils.isEmpty(jsonData)) {
            try {
                val gameListBean = GsonUtils.parseObject(jsonData, GameListBean::class.java)
                for (bean in gameListBean.data.cars) {
                    if (bean != null) {
                        datalist?.add(bean)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        adapter = PingGameAdapter(datalist!!, this)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        // Both measurements start at once and update separate views, so neither waits on the
        // other.
        getPingTime()
        getSignal()
        rotateAnimation = RotateAnimation(
            0f, 360f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        )
        rotateAnimation?.setDuration(500)
        rotateAnimation?.setInterpolator(LinearInterpolator())
        rotateAnimation?.setRepeatCount(1)

        // Reload rebinds the existing rows and restarts both measurements, each showing its
        // loading state again.
        findViewById<TextView>(R.id.reLoad).setOnClickListener {
            adapter!!.notifyDataSetChanged()
            getPingTime()
            getSignal()
        }

    }

    private fun getSignal() {
        invisible(findViewById<TextView>(R.id.network_signal), findViewById<TextView>(R.id.network_signal_tip))
        visible(findViewById<ImageView>(R.id.round_net_signal))
        startOrStopLoadAnim(true, findViewById<ImageView>(R.id.round_net_signal))
        // The reading is taken after a fixed one-second delay, so the animation is visible before
        // the value replaces it. The Wi-Fi RSSI is used while Wi-Fi is connected, and otherwise
        // the mobile dBm from NetUtils.
        BaseApplication.handler.postDelayed({
            WifiUtil.init(this);
            var dbm = 0
            if (NetUtils.isWifiConnected(this)) {
                dbm = WifiUtil.getInstance().getRssi()
            } else {
                dbm = NetUtils.getMobileDbm(this)
            }
            startOrStopLoadAnim(false, findViewById<ImageView>(R.id.round_net_signal))
            findViewById<ImageView>(R.id.round_net_signal).visibility = View.GONE
            setTip(dbm, findViewById<TextView>(R.id.network_signal), findViewById<TextView>(R.id.network_signal_tip), TYPE_SIGNAL)
            visible(findViewById<TextView>(R.id.network_signal), findViewById<TextView>(R.id.network_signal_tip))
        }, 1000)
    }

    private fun getPingTime() {
        findViewById<TextView>(R.id.netLag).visibility = View.GONE
        findViewById<TextView>(R.id.netLag_tip).visibility = View.GONE
        findViewById<ImageView>(R.id.round_netLag).visibility = View.VISIBLE
        startOrStopLoadAnim(true, findViewById<ImageView>(R.id.round_netLag))
        // PingUtils.getAvgRTT is called off the UI thread, so every callback goes through
        // runOnUiThread before it touches a view.
        Thread(Runnable {
            // The target is the stored "ping_url", with a fixed address when none is stored. A
            // first attempt uses the arguments 4 and 1; if it fails, one retry with 1 and 5
            // follows, and there is no further attempt after that.
            PingUtils.getAvgRTT(SPUtil.getInstance().getString("ping_url", "http://www.baidu.com"), 4, 1, object : PingUtils.PingCallBack {
                override fun success(time: Int) {
                    runOnUiThread {
                        setTip(time, findViewById<TextView>(R.id.netLag), findViewById<TextView>(R.id.netLag_tip), TYPE_PING)
                        findViewById<TextView>(R.id.netLag).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.netLag_tip).visibility = View.VISIBLE
                        findViewById<ImageView>(R.id.round_netLag).visibility = View.GONE
                        startOrStopLoadAnim(false, findViewById<ImageView>(R.id.round_netLag))
                    }
                }

                override fun failed(time: Int) {
                    PingUtils.getAvgRTT(SPUtil.getInstance().getString("ping_url", "http://www.baidu.com"), 1, 5, object : PingUtils.PingCallBack {
                        override fun success(time: Int) {
                            runOnUiThread {
                                setTip(time, findViewById<TextView>(R.id.netLag), findViewById<TextView>(R.id.netLag_tip), TYPE_PING)
                                findViewById<TextView>(R.id.netLag).visibility = View.VISIBLE
                                findViewById<TextView>(R.id.netLag_tip).visibility = View.VISIBLE
                                findViewById<ImageView>(R.id.round_netLag).visibility = View.GONE
                                startOrStopLoadAnim(false, findViewById<ImageView>(R.id.round_netLag))
                            }
                        }

                        // When the retry fails too, the value shows "--ms" and the tip keeps the
                        // text it had before, since setTip is not called.
                        override fun failed(time: Int) {
                            runOnUiThread {
                                findViewById<TextView>(R.id.netLag).text = "--ms"
                                findViewById<TextView>(R.id.netLag).visibility = View.VISIBLE
                                findViewById<TextView>(R.id.netLag_tip).visibility = View.VISIBLE
                                findViewById<ImageView>(R.id.round_netLag).visibility = View.GONE
                                startOrStopLoadAnim(false, findViewById<ImageView>(R.id.round_netLag))
                            }
                        }
                    })
                }
            })
        }).start()
    }

    /**
     * Writes the value with its unit and picks one of three rating texts. For TYPE_PING, 0 to 50
     * ms gives the first, 51 to 100 the second, and anything else, including a negative time, the
     * third; for example, 75 ms gives the second.
     */
    internal fun setTip(time: Int, tvSignal: TextView, tvTip: TextView, type: Int) {
        if (type == TYPE_PING) {
            tvSignal.text = time.toString() + "ms"
            if (time in 0..50) {
                tvTip.text = "较好"
            } else if (time in 51..100) {
                tvTip.text = "良好"
            } else {
                tvTip.text = "较差"
            }
        } else {
            tvSignal.text = "${time}dbm"

            time.let {
                // The downTo ranges test -75..0 first, then -120..-76 and then -200..-121, so -75
                // falls in the first, and -80 dBm gives the second rating. A positive value or one
                // below -200 is shown as "--dbm" with the no-signal text.
                if(it in 0 downTo -75){
                    tvTip.text = "较好"
                }
                else if(it in -75 downTo -120){
                    tvTip.text = "良好"
                }
                else if(it in -120 downTo -200){
                    tvTip.text = "较差"
                } else{
                    tvSignal.text = "--dbm"
                    tvTip.text = "无信号"
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the ImmersionBar state kept for this activity, once the base class has finished
        // its own teardown.
        ImmersionBar.with(this).destroy()
    }

}
