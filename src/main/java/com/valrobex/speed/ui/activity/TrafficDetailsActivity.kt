/*
 * Shows the phone's mobile data use for the current billing cycle, as a total and as a per-day
 * list that can be sorted by amount or by date. initView sets up the list and starts getData,
 * which queries each day on a background thread and hands the finished list back on the UI thread.
 * Both header click listeners sort that same list in place and share one direction flag.
 * getStartTime and getStopTime read the stored billing day on every call, and
 * getMonthTrafficByMobile turns any time range into a byte count.
 */
package com.valrobex.speed.ui.activity

import android.app.usage.NetworkStatsManager
import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import androidx.recyclerview.widget.LinearLayoutManager
import com.feisukj.base.baseclass.BaseActivity
import com.feisukj.base.util.SPUtil
import com.gyf.barlibrary.ImmersionBar
import com.valrobex.speed.NstConstant.START_DAY
import com.valrobex.speed.R
import com.valrobex.speed.adapter.TrafficDetailsAdapter
import com.valrobex.speed.bean.TrafficBean
import com.valrobex.speed.utils.NumUtils
import kotlinx.android.synthetic.main.activity_traffic_details.*
import java.util.Calendar

class TrafficDetailsActivity : BaseActivity() {

    var list = mutableListOf<TrafficBean>()  //流量list
    /**
     * Shared by both headers, so a click on one header also sets the direction of the next click
     * on the other.
     */
    private var flag = false
    var adapter: TrafficDetailsAdapter? = null
    /**
     * Overwritten by each getStartTime or getStopTime call; -1 means no billing day is stored.
     */
    private var startDay = -1

    override fun getLayoutId(): Int {
        return R.layout.activity_traffic_details
    }

    override fun initView() {
        mImmersionBar.statusBarColor(android.R.color.transparent).init()
        adapter = TrafficDetailsAdapter(this)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        getData()
        // The total covers the cycle start up to now, and this query runs on the UI thread.
        val datasize = NumUtils.getDataSize(getMonthTrafficByMobile(getStartTime(), System.currentTimeMillis()))
        tv_allUseTraffic.text = "${datasize.num}${datasize.unit}"
        tv_time_tip.setCompoundDrawablesWithIntrinsicBounds(
            null, null, getDrawable(R.drawable.ic_soft_down), null)
        tv_traffic_tip.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        tv_traffic_tip.setOnClickListener {
            tv_time_tip.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            // The first click finds flag false, so it sorts descending and shows the up arrow; the
            // next click sorts ascending.
            if (flag) {
                if (list.size > 1) {
                    list.sortBy {
                        it.traffic
                    }
                }
                tv_traffic_tip.setCompoundDrawablesWithIntrinsicBounds(
                    null, null, getDrawable(R.drawable.ic_soft_down), null)
            } else {
                if (list.size > 1) {
                    list.sortByDescending {
                        it.traffic
                    }
                }
                tv_traffic_tip.setCompoundDrawablesWithIntrinsicBounds(
                    null, null, getDrawable(R.drawable.ic_soft_up), null)
            }
            flag = !flag
            // The list was sorted in place, so the adapter gets the same list object again.
            adapter?.setData(list)
        }
        tv_time_tip.setOnClickListener {
            tv_traffic_tip.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            if (flag) {
                if (list.size > 1) {
                    list.sortBy {
                        it.time
                    }
                }
                tv_time_tip.setCompoundDrawablesWithIntrinsicBounds(
                    null, null, getDrawable(R.drawable.ic_soft_down), null)
            } else {
                if (list.size > 1) {
                    list.sortByDescending {
                        it.time
                    }
                }
                tv_time_tip.setCompoundDrawablesWithIntrinsicBounds(
                    null, null, getDrawable(R.drawable.ic_soft_up), null)
            }
            flag = !flag
            adapter?.setData(list)
        }
        title_back.setOnClickListener {
            finish()
        }
    }

    /**
     * 按天查询日流量
     */
    private fun getData() {
        val thread = Thread {
            // The days are gathered apart and handed to list on the UI thread, where the sort
            // headers use it.
            val days = mutableListOf<TrafficBean>()
            //流量统计周期（账单日到结束日期）内的天数，未满一天的今天也算一天
            val count = ((getStopTime() - getStartTime() + (1000 * 60 * 60 * 24) - 1) / (1000 * 60 * 60 * 24))
            for (i in 0 until count) {
                val l = getMonthTrafficByMobile(
                    getStartTime() + i * (1000 * 60 * 60 * 24),
                    getStartTime() + (i + 1) * (1000 * 60 * 60 * 24)
                )
                val traffic = NumUtils.getDataSize(l)
                traffic.traffic = l
                traffic.time = (getStartTime() + i * (1000 * 60 * 60 * 24))
                // The check runs after the query, and the first day that starts in the future ends
                // the loop, so days later in the cycle are never listed.
                if (getStartTime() + i * (1000 * 60 * 60 * 24) > System.currentTimeMillis()) {
                    break
                }
                days.add(traffic)
            }
            runOnUiThread {
                // The list is swapped in whole on the UI thread, so the sort listeners never see a
                // partly built list.
                list = days
                adapter?.setData(list)
            }
        }
        thread.start()
    }

    /**
     * 根据账单日计算出当前时间的开账日期
     */
    internal fun getStartTime(): Long {
        val now = Calendar.getInstance()
        startDay = SPUtil.getInstance().getInt(START_DAY, -1)
        // With no billing day stored, the cycle starts on the 1st of this month. With a billing
        // day of 15, 10 March gives 15 February at 00:00.
        if (startDay == -1)
            startDay = 1
        else if (now.get(Calendar.DAY_OF_MONTH) < startDay) now.add(Calendar.MONTH, -1)
        now.set(now.get(Calendar.YEAR),
            now.get(Calendar.MONTH),
            startDay, 0, 0, 0)
        now.set(Calendar.MILLISECOND, 0)
        return now.timeInMillis
    }

    /**
     * 根据账单日获取到当前时间对应的结束日期
     */
    internal fun getStopTime(): Long {
        startDay = SPUtil.getInstance().getInt(START_DAY, -1)
        if (startDay == -1)
            return System.currentTimeMillis()
        else {
            val now = Calendar.getInstance()
            // With a billing day of 15, 20 March gives a stop time of 15 April at 00:00.
            if (now.get(Calendar.DAY_OF_MONTH) >= startDay) now.add(Calendar.MONTH, 1)
            now.set(now.get(Calendar.YEAR),
                now.get(Calendar.MONTH),
                startDay, 0, 0, 0)
            now.set(Calendar.MILLISECOND, 0)
            return now.timeInMillis
        }
    }

    /**
     * 获取指定时间段内的流量
     */
    internal fun getMonthTrafficByMobile(startTime: Long, endTime: Long): Long {
        var mobileSnapshot: Long = 0
        // Below API 23 no query is made, and the method returns 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                val networkStatsManager = getSystemService(Context.NETWORK_STATS_SERVICE) as NetworkStatsManager
                // Passing null as the subscriber ID asks for the device's mobile totals over the
                // window.
                val bucket = networkStatsManager.querySummaryForDevice(
                    ConnectivityManager.TYPE_MOBILE
                    , null
                     , startTime
                    , endTime)
                // Any exception, including one from a null bucket, is printed and leaves the
                // result at 0.
                mobileSnapshot = bucket?.rxBytes!! + bucket?.txBytes!!//下载流量 + 上传流量
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        return mobileSnapshot
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the status-bar setup that initView applied.
        ImmersionBar.with(this).destroy()
    }
}
