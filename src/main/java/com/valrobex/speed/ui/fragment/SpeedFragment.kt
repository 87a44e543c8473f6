/*
 * Runs a network speed test screen. Pressing start checks connectivity, asking for confirmation on
 * non-WiFi networks, then resets a SpeedBean, gathers IP and carrier data and measures ping on a
 * worker thread. The ping result triggers parallel download threads, and speed samples arriving at
 * mHandler as message 100 raise maxDownSpeed. After downTime a posted task clears downFlag, shows
 * the peak in the preferred unit, saves the bean and opens SpeedDetailsActivity. speedBean,
 * maxDownSpeed and downFlag are shared between worker threads and the main thread.
 */
package com.valrobex.speed.ui.fragment

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.util.Log
import android.view.View

import com.feisukj.base.baseclass.BaseFragment
import com.feisukj.base.util.PrintLog
import com.feisukj.base.util.SPUtil
import com.feisukj.base.util.ToastUtil
import com.feisukj.base.util.WifiUtil
import com.feisukj.base.util.permission.PermissionUtils
import com.hjq.permissions.XXPermissions
import com.valrobex.speed.NstConstant
import com.valrobex.speed.NstConstant.NET_TYPE_MOBILE
import com.valrobex.speed.NstConstant.NET_TYPE_WIFI
import com.valrobex.speed.NstConstant.UNIT
import com.valrobex.speed.NstConstant.UNIT_Mb
import com.valrobex.speed.NstConstant.UNIT_Mbps
import com.valrobex.speed.NstConstant.UNIT_kB
import com.valrobex.speed.R
import com.valrobex.speed.bean.SpeedBean
import com.valrobex.speed.ui.activity.SpeedDetailsActivity
import com.valrobex.speed.ui.dialog.NetWorkTipDialog
import com.valrobex.speed.utils.IPUtils
import com.valrobex.speed.utils.NetUtils
import com.valrobex.speed.utils.NetWorkSpeedUtils
import com.valrobex.speed.utils.NumUtils
import com.valrobex.speed.utils.PingUtils
import com.valrobex.speed.utils.TimeUtils
import com.valrobex.speed.utils.sql.DatabaseUtils
import kotlinx.android.synthetic.main.fragment_speed_new.*

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Implements the IP callbacks so that asynchronous public IP and operator lookups write into
 * whichever speedBean is current when they return.
 */
class SpeedFragment : BaseFragment(), IPUtils.IPCallBack,
    IPUtils.operatorCallBack {

    /**
     * Last average round trip from PingUtils; it is copied into speedBean before downloads begin.
     */
    private var pingTime = 0

    private val UPDATE_UI = 1
    /**
     * The getter reads preferences on each access, so a changed "ping_url" applies to the next
     * test; otherwise the default is used.
     */
    private val PING_URL get() = SPUtil.getInstance().getString("ping_url", "https://www.baidu.com")
    /**
     * In milliseconds. It is both the deadline offset given to every download thread and the delay
     * before the finalising task runs, so the downloads and the result step end together.
     */
    private val downTime:Long = 15000

    /**
     * Peak of the samples seen in message 100. startTest resets it to 0 so each test starts from
     * zero.
     */
    private var maxDownSpeed: Long = 0
    private var maxUpSpeed: Long = 0
    /**
     * True while a test downloads. Download threads check it after each read and quit when it is
     * false, and the handler moves the gauge only while it is true.
     */
    private var downFlag = false
    private var count = 0
    /**
     * Replaced in startTest so each saved result is a fresh object. Ping, network type, IP
     * callbacks and speeds fill it in.
     */
    private var speedBean = SpeedBean()

    /**
     * Built in initView with mHandler, so its speed samples arrive through that handler.
     */
    private var netWorkSpeedUtils: NetWorkSpeedUtils? = null

    private var runnable: Runnable? = null

    /**
     * Called on the ping worker thread. View updates go through runOnUiThread, while getDownSpeed
     * runs on this worker thread and only starts threads and posts to mHandler.
     */
    private fun setPingTime(pingTime: Int) {
        this.pingTime = pingTime

        if (runnable != null) {
            mHandler.removeCallbacks(runnable!!)
        }

        activity?.runOnUiThread {
            // The view may be gone when the ping returns. The UI update is then skipped, but the
            // result is stored and downloads still start.
            if (dotImage == null || ping_num == null) return@runOnUiThread
            dotImage.visibility = View.GONE
            ping_num.visibility = View.VISIBLE

            ping_num.text = pingTime.toString()
            startOrStopLoadAnim(false)
        }
        speedBean.pingTime=this.pingTime
        getDownSpeed(6)
    }

    /**
     * Ping检测 开始/停止动画
     */
    private fun startOrStopLoadAnim(isStart: Boolean) {
        // Does nothing when the background is not an AnimationDrawable.
        val loadImg = dotImage.background
        val avd: AnimationDrawable? = if (loadImg is AnimationDrawable) loadImg else null
        if (isStart) {
            avd?.start()
        } else {
            avd?.stop()
            if (avd != null && avd.numberOfFrames > 0) { //恢复到停止状态的第一帧
                avd.selectDrawable(0)
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_speed_new
    }

    override fun initView() {
        super.initView()
        initPermissionTip()
        initNetMeterView()
        // This cast requires the host context to be an Activity.
        val activity:Activity= context as Activity
        if(!isLocServiceEnable(activity))
            ToastUtil.showToast("定位开关未开启，无法获取WiFi名称")
        netWorkSpeedUtils = NetWorkSpeedUtils(context, mHandler)
        //获取权限
        permissionBtn.setOnClickListener {
            checkPermissions()
        }
        //开始测速
        start.setOnClickListener {
            // An empty type means no connection, so a toast is shown and the test does not start.
            // "WIFI" starts at once. Any other type goes through NetWorkTipDialog, whose confirm
            // callback starts the test.
            when (NetUtils.getNetType(context)) {
                "" -> {
                    ToastUtil.showToast("未连接网络")
                    return@setOnClickListener
                }
                "WIFI" -> {
                    startTest()
                    return@setOnClickListener
                }
                else -> {

                }
            }
            NetWorkTipDialog(requireContext()) {
                startTest()
            }.show()
        }
    }


    /**
     * 初始化获取定位的提示
     */
    private fun initPermissionTip() {
        // Below Android O the tip is always hidden. From O on it stays visible until both location
        // permissions are granted, because the WiFi name needs them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            permissionTipRootView.visibility=View.GONE
        } else {
            if( !XXPermissions.isGranted(
                    mActivity,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )){
                permissionTipRootView.visibility=View.VISIBLE
            }else{
                permissionTipRootView.visibility=View.GONE
            }

        }
    }

    private fun checkPermissions() {

        // When permission is granted, the header and tip are refreshed so the WiFi name appears
        // and the tip hides.
        PermissionUtils.askPermission(
            mActivity, "获取WiFi名称需要定位权限",
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        ) {
            initNetMeterView()
            initPermissionTip()
        }
    }

    /**
     * Returns true if either the GPS or the network provider is enabled.
     */
    private fun isLocServiceEnable(context: Context): Boolean {
        val locationManager =
            context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        return gps || network
    }

    /**
     * 开始测试，网络ping,开启下载内容
     */
    fun startTest() {
        speedBean=SpeedBean()
        speedBean.timestamp=System.currentTimeMillis()
        speedBean.time=TimeUtils.getNowTime()
        if (down_num != null && up_num != null) {
            down_num.text=""
            up_num.text=""
        }

        maxDownSpeed = 0
        maxUpSpeed = 0
        circle_loading_view.circleZd()
        // This must run before getIPInfo, which branches on the speedBean.type set here.
        initNetMeterView()
        // The button stays hidden until the finalising task in getDownSpeed shows it again, so a
        // second test cannot overlap the first.
        invisible(start)
        getIPInfo()
        getPingTime(PING_URL)
    }

    /**
     * 获取IP地址
     */
    private fun getIPInfo() {
        // On WiFi the public IP arrives later through the callbacks below. On mobile the local
        // address is stored as outIP and the operator comes from NetUtils. inIP is set from the
        // local address in both cases.
        if (speedBean.type == NET_TYPE_WIFI) {
            IPUtils.getOutNetIP(this)
            speedBean.linkSpeed = WifiUtil.getInstance().linkSpeed
        } else {
            speedBean.outIP = IPUtils.getIpAddressString()
            speedBean.operator = NetUtils.getOperatorName(context)
        }

        speedBean.inIP = IPUtils.getIpAddressString()
    }


    private fun getPingTime(url: String) {

        ping_num.visibility = View.GONE
        dotImage.visibility = View.VISIBLE
        startOrStopLoadAnim(true)
        Thread(Runnable {
            // A blocking call, so it runs off the main thread. Its result flows into setPingTime,
            // which starts the download phase.
            val pingTime = PingUtils.getAvgRTT(url, 4, 1)
            setPingTime(pingTime)
        }).start()
    }

    /**
     * 下载文件，测试下载速度
     */
    private fun getDownSpeed(time: Int) {
        downFlag = true
        if (netWorkSpeedUtils != null) {
            netWorkSpeedUtils!!.startShowNetSpeed()
        }
        // Because the loop uses <=, it starts time + 1 threads. With 6 from setPingTime that is 7
        // concurrent downloads, all with the same deadline of now + 15000 ms.
        var counts = 0
        while (counts <= time ) {
            downloadFile(System.currentTimeMillis() + downTime )
            counts++
        }

        // downFlag is cleared first so download threads stop at their next read and late samples
        // no longer move the gauge. Then the peak is shown, stored, passed to the details screen
        // and saved.
        mHandler.postDelayed(Runnable {
            downFlag = false
            if (netWorkSpeedUtils != null) {
                netWorkSpeedUtils!!.stopShowNetSpeed()
            }
            // If the view was destroyed, the task returns before opening details or saving the
            // result.
            if (circle_loading_view == null || down_num == null) return@Runnable
            circle_loading_view.setProgress(0f)
            down_num.visibility = View.VISIBLE
            downImage.visibility = View.GONE

            // dataSize converts the peak to the chosen unit and relabels the unit views as a side
            // effect.
            down_num.text =
                NumUtils.numFormat(dataSize(maxDownSpeed), 1,
                    10,1,2
                )
            speedBean.downSpeed=maxDownSpeed
            speedBean.upSpeed=maxUpSpeed
            PrintLog.logD("maxUpSpeed："+maxUpSpeed)
            val intent =Intent(context, SpeedDetailsActivity::class.java)
            intent.putExtra(SpeedDetailsActivity.KEY, SpeedDetailsActivity.NOW)
            intent.putExtra(SpeedDetailsActivity.DATA_KEY, speedBean)
            this.startActivityForResult(intent, SpeedDetailsActivity.REQUEST_CODE)
            circle_loading_view.circleZdStop()
            visible(start)
            DatabaseUtils.getHelper().save(speedBean)
        }, downTime)

    }

    /**
     *
     * 使用HttpURLConnection进行文件下载
     *
     * @param deadline  下载截止时间
     */
    private fun downloadFile(deadline: Long) {

        // Each call runs on its own new thread.
        Thread(Runnable {
            var urlConn: HttpURLConnection? = null
            try {
                var url =
                    SPUtil.getInstance().getString("download_url", NstConstant.URL)
                val startTime = System.currentTimeMillis()
                Log.i("DOWNLOAD", "startTime=$startTime")
                urlConn = URL(url).openConnection() as HttpURLConnection
                urlConn.connect()
                var inStream = urlConn.getInputStream()
                val length = urlConn.contentLength
                // An unknown length or a null stream throws. The catch below only logs it, and the
                // retry at the end of this method may start another attempt.
                if (length <= 0) {
                    throw RuntimeException("无法获知文件大小 ")
                }
                if (inStream == null) {
                    throw RuntimeException("stream is null")
                }

                // The bytes read are discarded. The loop only keeps data flowing until the test
                // stops or the deadline passes.
                val buf = ByteArray(1024)
                // 读取数据，停止测速或超过截止时间时结束
                while (inStream.read(buf) != -1) {
                    if (!downFlag || System.currentTimeMillis() > deadline) {
                        inStream.close()
                        break
                    }
                }
                // 下载完成
                Log.i("DOWNLOAD", "download success")
                Log.i("DOWNLOAD", "totalTime=" + (System.currentTimeMillis() - startTime))
                inStream.close()
            } catch (ex: Exception) {
                Log.e("DOWNLOAD", "error: " + ex.message, ex)
            } finally {
                urlConn?.disconnect()
            }
            // If a download ends before the deadline while the test is still running, a new thread
            // starts another one with the same deadline, which keeps the number of connections up.
            if (downFlag) {
                if (System.currentTimeMillis() < deadline) {
                    downloadFile(deadline)
                }
            }

        }).start()

    }



    /**
     * 网络测速页UI
     */
    private fun initNetMeterView() {
        // Sets speedBean.type and title from the current connection. The unit text is always
        // applied last, whichever branch ran.
        WifiUtil.init(context)
        val mobileOwner: String
        if (NetUtils.getNetType(context).equals("")) {
            circle_loading_view.setDanWText("未连接网络")
        } else {
            if (NetUtils.isWifiConnected(context)) {
                speedBean.type=NET_TYPE_WIFI
                mobileOwner = "WiFi"
            } else {
                speedBean.type=NET_TYPE_MOBILE
                mobileOwner = NetUtils.getOperatorName(context)
            }
            circle_loading_view.setNameText(getName(mobileOwner))
            speedBean.title=getName(mobileOwner)
        }
        circle_loading_view.setDanWText(SPUtil.getInstance().getString(UNIT,
            UNIT_Mb));
    }

    /**
     * Maps the three operator codes to Chinese names and "" to "未知". "<unknown ssid>" and "WiFi"
     * become "WiFi", and any other string is returned unchanged.
     */
    private fun getName(s: String):String {
        var s = s
        when (s) {
            "CUCC" -> s = "中国联通"
            "CMCC" -> s = "中国移动"
            "CTCC" -> s = "中国电信"
            "" -> s = "未知"
            "<unknown ssid>", "WiFi" -> s = "WiFi"
        }
        return s
    }

    /**
     * Returns 0 when any of the views is gone, and otherwise also relabels the gauge and both unit
     * views. The division by 1024 is integer division on Long, so any remainder below 1024 is
     * dropped: 1500 gives 1, which is 1.0 in kB.
     */
    private fun dataSize(data: Long): Float {
        if (circle_loading_view == null || up_unit == null || down_unit == null) return 0f
        when (SPUtil.getInstance().getString(UNIT, UNIT_Mb)) {
            UNIT_Mbps -> {
                circle_loading_view.setDanWText(UNIT_Mbps)
                up_unit.text = UNIT_Mbps
                down_unit.text = UNIT_Mbps
                // Worked example: 3145728 / 1024 = 3072, then 3072 / 1024 = 3.0, then × 8 gives
                // 24.0 Mbps.
                return (data / 1024).toFloat() / 1024 * 8
            }
            UNIT_Mb -> {
                circle_loading_view.setDanWText(UNIT_Mb)
                up_unit.text = UNIT_Mb
                down_unit.text = UNIT_Mb
                return (data / 1024).toFloat() / 1024
            }
            UNIT_kB -> {
                circle_loading_view.setDanWText(UNIT_kB)
                up_unit.text = UNIT_kB
                down_unit.text = UNIT_kB
                return (data / 1024).toFloat()
            }
            else -> {
                circle_loading_view.setDanWText(UNIT_Mb)
                up_unit.text = UNIT_Mb
                down_unit.text = UNIT_Mb
                return (data / 1024).toFloat() / 1024
            }
        }
    }

    /**
     * Each time the fragment becomes visible, a refresh is queued so a unit changed elsewhere is
     * shown.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            msg(UPDATE_UI);

        }
    }

    private fun msg(what: Int) {
        mHandler.sendEmptyMessage(what)
    }


    /**
     * Handler(Callback) binds to the looper of the thread that constructs the fragment, and all
     * UPDATE_UI and 100 messages are handled there.
     */
    private val mHandler = Handler(Handler.Callback { msg ->
        when (msg.what) {
            UPDATE_UI -> {
                initNetMeterView()
                if(down_num!=null&&up_num!=null){
                    if (!(maxUpSpeed > 0 || maxDownSpeed > 0) || downFlag) { //尚未测得速度或正在测速时只刷新单位
                        down_unit.text = SPUtil.getInstance().getString(UNIT, UNIT_Mb);
                        up_unit.text= SPUtil.getInstance().getString(UNIT, UNIT_Mb);
                        PrintLog.logD("SPUtil："+ SPUtil.getInstance().getString(UNIT, UNIT_Mb))
                    } else {
                        downImage.visibility = View.GONE
                        down_num.visibility = View.VISIBLE
                        // The upload figure replaces its placeholder image only when its converted
                        // value is positive.
                        if(dataSize(maxUpSpeed)>0){
                            upImage.visibility = View.GONE
                            up_num.visibility = View.VISIBLE
                        }

                        down_num.text=NumUtils.numFormat(dataSize(maxDownSpeed), 1,
                            10,1,2
                        )
                        up_num.text=NumUtils.numFormat(dataSize(maxUpSpeed), 1,
                            10,1,2
                        )
                        PrintLog.logD("NumUtils："+dataSize(maxUpSpeed))

                    }
                }

            }
            // The sample arrives as a Long in msg.obj. The peak is tracked whether or not a test
            // is running, but the gauge moves only while downFlag is true.
            100 -> {
                val currentSpeed: Long = msg.obj as Long
                if (currentSpeed > maxDownSpeed) {
                    maxDownSpeed = currentSpeed
                }
                if (downFlag) {
                    if (circle_loading_view == null) return@Callback false
                    circle_loading_view.setProgress(dataSize(currentSpeed))
                }
            }

        }
        // Returning false lets the message fall through to Handler.handleMessage as well.
        false
    })


    /**
     * On failure outIP becomes empty and operator is left as it was.
     */
    override fun getOutIPFailed() {
        speedBean.outIP=""
    }

    /**
     * On success the operator lookup is chained for that same IP, and its answer arrives through
     * the two callbacks below.
     */
    override fun getOutIPSuccess(ip: String?) {
        speedBean.outIP=ip
        IPUtils.getOutNetIPOperator(ip, this)
    }

    override fun getOperatorSuccess(operator: String?) {
        speedBean.operator=operator
    }

    override fun getOperatorFailed(e: IOException?) {
        speedBean.operator="未知"
    }

    /**
     * Stops the gauge animation when the view is torn down, since the synthetic view reference is
     * null after that.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (circle_loading_view != null) {
            circle_loading_view.circleZdStop()
        }
    }
}
