/*
 * Shows mobile-data usage against a monthly plan whose size in GB and billing start day are read
 * from SPUtil preferences. With usage access granted, NetworkStatsManager device summaries are
 * summed over the current billing cycle, over today and over each day of the cycle, and the
 * results fill text views and ArcCircleView gauges. Without it, a prompt panel is shown whose
 * button opens the system usage-access settings. showText is the single refresh path, run from
 * onResume, from initView once a start day exists, and after a saved plan. Every usage query
 * overwrites the shared allUseTraffic field, which the correction button hands on.
 */
package com.valrobex.speed.ui.activity

import android.app.AppOpsManager
import android.app.usage.NetworkStats
import android.app.usage.NetworkStatsManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Build
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.feisukj.base.baseclass.BaseActivity
import com.feisukj.base.util.PrintLog
import com.feisukj.base.util.SPUtil
import com.gyf.barlibrary.ImmersionBar
import com.valrobex.speed.NstConstant.CALIBRATION_FLAG
import com.valrobex.speed.NstConstant.CALIBRATION_NUM
import com.valrobex.speed.NstConstant.CALIBRATION_TIME
import com.valrobex.speed.NstConstant.LIMIT
import com.valrobex.speed.NstConstant.LIMIT_DEFAULT
import com.valrobex.speed.NstConstant.START_DAY
import com.valrobex.speed.NstConstant.START_DAY_DEFAULT
import com.valrobex.speed.R
import com.valrobex.speed.utils.NetworkStatsHelper
import com.valrobex.speed.utils.NumUtils
import com.valrobex.speed.view.ArcCircleView

import java.util.Calendar

class TrafficActivity : BaseActivity() {

    companion object {
        /**
         * Request codes that let onActivityResult tell a return from the plan screen apart from a
         * return from the usage-access settings page.
         */
        private const val GO_SETTING_CODE = 222
        private const val USAGE_ACCESS_SETTINGS_PERMISSION_CODE = 111
    }

    /**
     * Holds whichever usage total was computed last, in bytes, and is sent to CorrectionActivity
     * under TRAFFIC_KEY.
     */
    private var allUseTraffic: Long = 0
    /**
     * Holds the latest NetworkStats summary; each query replaces it and reads it straight away, so
     * nothing relies on it between calls.
     */
    private var bucket: NetworkStats.Bucket? = null
    /**
     * Set in initView when a start day is stored, and on return from a saved plan.
     */
    private var isHaveTaoC = false
    /**
     * Starts as -1, meaning no billing day is stored; getStartTime and getStopTime reread it from
     * preferences on every call.
     */
    private var startDay = -1

    override fun getLayoutId(): Int {
        return R.layout.activity_traffic
    }

    override fun initView() {
        mImmersionBar.statusBarColor(android.R.color.transparent)
                .init()

        startDay = SPUtil.getInstance().getInt(START_DAY, -1)

        // The panel with id ll is the permission prompt and ns is the statistics panel, so exactly
        // one of them is visible.
        if (hasPermissionToReadNetworkStats()) {
            gone(findViewById<View>(R.id.ll))
            visible(findViewById<View>(R.id.ns))
            if (startDay == -1) {
                // With permission but no billing day, the gauges are drawn with zero values
                // against 100 and showText is not called here.
                initProgress(0, 0, 0, 100, 100, 100)
            } else {
                isHaveTaoC = true
                findViewById<TextView>(R.id.noSettingTip).text = "更改流量套餐设置"
                // The three gauges are made visible and filled only once a plan exists.
                visible(findViewById<View>(R.id.today_use), findViewById<View>(R.id.avg_use), findViewById<View>(R.id.month_use))
                showText()
            }
        } else {
            visible(findViewById<View>(R.id.ll))
            gone(findViewById<View>(R.id.ns))
        }

        findViewById<ImageView>(R.id.title_back).setOnClickListener { finish() }
        findViewById<ImageView>(R.id.setting).setOnClickListener {
            val intent = Intent(this@TrafficActivity, SetTrafficPackActivity::class.java)
            startActivityForResult(intent, GO_SETTING_CODE)
        }
        findViewById<TextView>(R.id.goSetting).setOnClickListener {
            val intent = Intent(this@TrafficActivity, SetTrafficPackActivity::class.java)
            startActivityForResult(intent, GO_SETTING_CODE)
        }
        findViewById<TextView>(R.id.correction).setOnClickListener {
            val intent = Intent(this@TrafficActivity, CorrectionActivity::class.java)
            // Sends the allUseTraffic value from the latest refresh, normally the cycle total,
            // since showText computes that last.
            intent.putExtra(CorrectionActivity.TRAFFIC_KEY, allUseTraffic)
            startActivity(intent)
        }
        findViewById<TextView>(R.id.details).setOnClickListener { startActivity(Intent(this@TrafficActivity, TrafficDetailsActivity::class.java)) }
        findViewById<TextView>(R.id.allow).setOnClickListener { requestReadNetworkStats() }

    }

    /**
     * 初始化三个流量统计 数字 颜色  数字
     */
    private fun initProgress(today_use: Long, avg_use: Long, month_use: Long, today_use_text: Long, avg_use_text: Long, month_use_text: Long) {
        // The first three arguments go in as each gauge's value and the last three as its second
        // setProgress argument; showText passes today's usage and the daily average against the
        // daily allowance, and the cycle usage against the plan size.
        findViewById<ArcCircleView>(R.id.today_use).setProgress(today_use, today_use_text)
        findViewById<ArcCircleView>(R.id.avg_use).setProgress(avg_use, avg_use_text)
        findViewById<ArcCircleView>(R.id.month_use).setProgress(month_use, month_use_text)
        findViewById<ArcCircleView>(R.id.today_use).setCircleBackgroundColor(R.color.noChoiceTheme)
        findViewById<ArcCircleView>(R.id.avg_use).setCircleBackgroundColor(R.color.noChoiceTheme)
        findViewById<ArcCircleView>(R.id.month_use).setCircleBackgroundColor(R.color.noChoiceTheme)
        findViewById<ArcCircleView>(R.id.today_use).setProgressColor(R.color.choiceTheme)
        findViewById<ArcCircleView>(R.id.avg_use).setProgressColor(R.color.avgUse)
        findViewById<ArcCircleView>(R.id.month_use).setProgressColor(R.color.monthUse)
    }

    private fun hasPermissionToReadNetworkStats(): Boolean {
        // Below API 23 the app-op check is skipped and access is assumed, matching the usage
        // queries that return 0 on those versions.
        if (Build.VERSION.SDK_INT < 23) return true
        val appOps = getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // Usage access is an app-op granted from system settings rather than a runtime permission,
        // so only MODE_ALLOWED counts as granted.
        val mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), this.packageName)
        return mode == AppOpsManager.MODE_ALLOWED
    }

    private fun requestReadNetworkStats() {
        //打开使用情况访问权限设置
        val intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
        startActivityForResult(intent, USAGE_ACCESS_SETTINGS_PERMISSION_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the panels are switched here; the numbers refresh in onResume, which runs after
        // this callback when the activity comes back to the foreground.
        if (requestCode == USAGE_ACCESS_SETTINGS_PERMISSION_CODE) {
            if (hasPermissionToReadNetworkStats()) {
                gone(findViewById<View>(R.id.ll))
                visible(findViewById<View>(R.id.ns))
            } else {
                visible(findViewById<View>(R.id.ll))
                gone(findViewById<View>(R.id.ns))
            }
        } else if (requestCode == GO_SETTING_CODE) {
            // The result code is not checked, so any return from the plan screen refreshes the
            // display as long as a positive limit is stored and access is granted.
            if (hasPermissionToReadNetworkStats()) {
                //已设置套餐流量
                if (SPUtil.getInstance().getInt(LIMIT) > 0) {
                    isHaveTaoC = true
                    findViewById<TextView>(R.id.noSettingTip).text = "更改流量套餐设置"
                    visible(findViewById<View>(R.id.today_use), findViewById<View>(R.id.avg_use), findViewById<View>(R.id.month_use))
                    showText()
                }
            }
        }
    }

    /**
     * 获取开始时间
     * @return
     */
    private fun getStartTime(): Long {
        // If the stored day is -1, both this method and getStopTime return 0.
        startDay = SPUtil.getInstance().getInt(START_DAY, START_DAY_DEFAULT)
        if (startDay == -1) {
            return 0
        }
        val calendar = Calendar.getInstance() //当前时间
        // Example: with start day 15 on the 10th, the month is moved back and the cycle starts on
        // the 15th of the previous month; on the 20th it starts on the 15th of this month.
        if (calendar.get(Calendar.DAY_OF_MONTH) < startDay) { //比起始日子小，那么账单是从上一个月的 起始日 到今天
            calendar.add(Calendar.MONTH, -1)
        }
        // Midnight on the start day; under the default lenient Calendar, a start day past the
        // month's last day rolls into the following month.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), startDay, 0, 0, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.timeInMillis
    }

    /**
     * 获取结束时间
     * @return
     */
    private fun getStopTime(): Long {
        startDay = SPUtil.getInstance().getInt(START_DAY, START_DAY_DEFAULT)
        if (startDay == -1) {
            return 0
        }
        val calendar = Calendar.getInstance()   //当前时间
        // Mirrors getStartTime: on the 20th with start day 15 the cycle ends on next month's 15th,
        // and on the 10th it ends on this month's 15th, so the span is one calendar month.
        if (calendar.get(Calendar.DAY_OF_MONTH) >= startDay) { //比起始日子大，那么账单是从这个月的 起始日 到下个月起始日
            calendar.add(Calendar.MONTH, 1)
        }
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), startDay, 0, 0, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.timeInMillis
    }


    /**
     * 获取本月移动数据使用情况
     */
    private fun getMonthTrafficByMobile(): Long {
        var usage: Long = 0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // When calibrated, usage counts from the calibration moment, and the stored
            // calibration amount is added in place of the earlier traffic.
            val flag = SPUtil.getInstance().getBoolean(CALIBRATION_FLAG, false)//true表示矫正
            try {
                if (flag) {
                    val networkStatsManager = getSystemService(Context.NETWORK_STATS_SERVICE) as NetworkStatsManager
                    bucket = networkStatsManager.querySummaryForDevice(ConnectivityManager.TYPE_MOBILE, null,
                            SPUtil.getInstance().getLong(CALIBRATION_TIME),//获取矫正时的时间
                            System.currentTimeMillis())
                    // Sent and received bytes together make the total; any query failure is caught
                    // below, leaving usage at 0.
                    usage = bucket!!.rxBytes + bucket!!.txBytes + SPUtil.getInstance().getLong(CALIBRATION_NUM, 0)//至今使用流量加上矫正是的流量
                    allUseTraffic = usage
                } else {
                    val networkStatsManager = getSystemService(Context.NETWORK_STATS_SERVICE) as NetworkStatsManager
                    bucket = networkStatsManager.querySummaryForDevice(ConnectivityManager.TYPE_MOBILE, null,
                            getStartTime(),
                            System.currentTimeMillis())
                    usage = bucket!!.rxBytes + bucket!!.txBytes
                    allUseTraffic = usage
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return usage
    }

    /**
     * 获取今日移动使用情况
     */
    private fun getTodayTrafficByMobile(): Long {
        if (Build.VERSION.SDK_INT < 23) {
            return 0
        }
        val networkStatsManager = getSystemService(Context.NETWORK_STATS_SERVICE) as NetworkStatsManager
        val networkStatsHelper = NetworkStatsHelper(networkStatsManager)
        return networkStatsHelper.getAllTodayMobile(this)
    }

    /**
     * 获取流量设置
     */

    private fun getAllTraffic(): Long {
        //设置单位GB，换算为字节
        return SPUtil.getInstance().getInt(LIMIT, LIMIT_DEFAULT) * 1024L * 1024 * 1024
    }

    /**
     * 获取剩余流量
     */
    private fun getSurplus(): Long {
        // Becomes negative once cycle usage exceeds the plan size.
        return getAllTraffic() - getMonthTrafficByMobile()
    }

    private fun showText() {
        //本月已使用
        val monthNum = NumUtils.getDataSize(getMonthTrafficByMobile())
        //今日已使用
        val todayNum = NumUtils.getDataSize(getTodayTrafficByMobile())
        //流量剩余
        val surplusNum = NumUtils.getDataSize(getSurplus())
        //套餐周期
        val dateDiff = (getStopTime() - getStartTime()) / (1000 * 60 * 60 * 24)
        //套餐每日平均可用流量
        val avg = NumUtils.getDataSize((getAllTraffic() / dateDiff))
        //第一天到现在天数
        val leftTime = (System.currentTimeMillis() - getStartTime()) / (1000 * 60 * 60 * 24)

        PrintLog.logD("日用" + getAvgDayUser())
        PrintLog.logD("日用2" + getAllTraffic() / dateDiff)

        findViewById<TextView>(R.id.month_use_text).text = monthNum.num + monthNum.unit
        findViewById<TextView>(R.id.today_use_text).text = todayNum.num + todayNum.unit
        findViewById<TextView>(R.id.avg_use_text).text = avg.num + avg.unit

        findViewById<TextView>(R.id.surplus_time).text = "距离套餐到期日期剩余${dateDiff - leftTime}天"
        // The remaining-traffic gauge compares the surplus bytes against the full plan size.
        if (isHaveTaoC) {
            findViewById<TextView>(R.id.surplus_num).text = surplusNum.num
            findViewById<TextView>(R.id.surplus_unit).text = surplusNum.unit
            visible(findViewById<View>(R.id.setting_ok))
            gone(findViewById<View>(R.id.setting_no_ok))
            findViewById<ArcCircleView>(R.id.chenYu).setCircleBackgroundColor(R.color.noChoiceTheme)
            findViewById<ArcCircleView>(R.id.chenYu).setProgressColor(R.color.choiceTheme)
            findViewById<ArcCircleView>(R.id.chenYu).setProgress(getSurplus(), getAllTraffic())
        } else {
            visible(findViewById<View>(R.id.setting_no_ok))
            gone(findViewById<View>(R.id.setting_ok))
        }
        // Arguments evaluate left to right, so getMonthTrafficByMobile runs last and allUseTraffic
        // ends holding the cycle total rather than a single day's value from getAvgDayUser.
        initProgress(getTodayTrafficByMobile(), getAvgDayUser(), getMonthTrafficByMobile(), getAllTraffic() / dateDiff, getAllTraffic() / dateDiff, getAllTraffic())
    }

    override fun onResume() {
        super.onResume()
        if (hasPermissionToReadNetworkStats())
            // Refreshes on every return to the foreground, so usage reflects the time since the
            // last visit.
            showText()
    }

    /**
     * 按天累计套餐周期内至今的移动数据使用量，按周期天数求日均
     */
    private fun getAvgDayUser(): Long {
        val dateDiff = (getStopTime() - getStartTime()) / (1000 * 60 * 60 * 24)

        var use: Long
        var all: Long = 0
        // Walks one-day slices from the cycle start and stops at the first slice that starts after
        // now, so only days up to today are summed.
        for (i in 0 until dateDiff) {
            // Each call also overwrites bucket and allUseTraffic with that single day's usage.
            use = getMonthTrafficByMobile(getStartTime() + i * (1000 * 60 * 60 * 24), getStartTime() + (i + 1) * (1000 * 60 * 60 * 24))

            val dataSize = NumUtils.getDataSize(use)

            dataSize.traffic = use
            dataSize.time = getStartTime() + i * (1000 * 60 * 60 * 24)

            if (getStartTime() + i * (1000 * 60 * 60 * 24) > System.currentTimeMillis())
                break
            all += use
        }
        PrintLog.logD("平均每日使用流量：" + (all / dateDiff))
        // The sum is spread over the whole cycle, as the log line shows, so it compares with the
        // daily allowance.
        return all / dateDiff

    }

    /**
     * 获取指定时间段移动数据使用情况
     */
    private fun getMonthTrafficByMobile(timeStart: Long, timeEnd: Long): Long {
        var usage: Long = 0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                val networkStatsManager = getSystemService(Context.NETWORK_STATS_SERVICE) as NetworkStatsManager
                // A plain range query with no calibration offset, used for the per-day slices.
                bucket = networkStatsManager.querySummaryForDevice(ConnectivityManager.TYPE_MOBILE, null, timeStart, timeEnd)
                usage = bucket!!.rxBytes + bucket!!.txBytes
                allUseTraffic = usage
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return usage
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the ImmersionBar state bound to this activity after the base class has torn
        // down.
        ImmersionBar.with(this).destroy()
    }
}
