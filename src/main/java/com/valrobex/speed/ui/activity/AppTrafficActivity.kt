/*
 * Lists installed apps that reported nonzero traffic since a start time passed in the launching
 * intent under startTimekey, largest first. initView starts a spinner animation and then a
 * background thread that builds the list through getPackagesData. That thread hands the result
 * back to the UI thread, which stores it in list, fills the adapter and hides the spinner. After
 * that, each tap on the traffic header flips list between ascending and descending order, with
 * flag recording which order is current.
 */
package com.valrobex.speed.ui.activity

import android.Manifest
import android.app.usage.NetworkStatsManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.drawable.AnimationDrawable
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.feisukj.base.baseclass.BaseActivity
import com.gyf.barlibrary.ImmersionBar
import com.valrobex.speed.R
import com.valrobex.speed.adapter.AppTrafficAdapter
import com.valrobex.speed.bean.AppTrafficBean
import com.valrobex.speed.utils.NetworkStatsHelper
import com.valrobex.speed.utils.TimeUtils

class AppTrafficActivity : BaseActivity() {
    /**
     * Read once from the intent in initView and used both for the title and as the start point
     * passed to each app's stats query.
     */
    private var startTime: Long = 0
    val adapter = AppTrafficAdapter(this)
    /**
     * Stays empty until the loader thread replaces it, so header taps before loading finishes hit
     * the early return in the click handler.
     */
    var list = mutableListOf<AppTrafficBean>();
    /**
     * True means the list is currently descending, which is the order the loader leaves it in, so
     * the first tap sorts ascending.
     */
    private var flag = true;
    override fun getLayoutId(): Int {
        return R.layout.activity_app_traffic
    }

    override fun initView() {

        mImmersionBar.statusBarColor(android.R.color.transparent).init()
        (findViewById<ImageView>(R.id.round).background as? AnimationDrawable)?.start()
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter;
        // A missing extra gives 0, which goes unchanged to the title formatter and to every stats
        // query.
        startTime = intent.getLongExtra(startTimekey, 0);
        findViewById<TextView>(R.id.title_text).text = TimeUtils.getTimeByTimestamp(startTime);
        // Package and stats queries run off the main thread. The sorted result replaces list on
        // the UI thread, where the sort header uses it.
        Thread{
            val loaded = getPackagesData()
            if(loaded.size>1){
                loaded.sortByDescending {
                    it.traffic
                }
            }
            runOnUiThread {
                list = loaded
                adapter.setData(list);
                (findViewById<ImageView>(R.id.round).background as? AnimationDrawable)?.stop()
                findViewById<ImageView>(R.id.round).visibility = View.GONE;
            }
        }.start()

        findViewById<TextView>(R.id.tv_traffic_tip).setOnClickListener {
            if(list.size==0)return@setOnClickListener
            // Example: after loading, the order is 500, 200, 50 bytes. The first tap (flag true)
            // gives 50, 200, 500 with the down icon, and the next tap restores 500, 200, 50 with
            // the up icon.
            if (flag) {
                if(list.size>1){
                    list.sortBy {
                        it.traffic
                    }
                }
                findViewById<TextView>(R.id.tv_traffic_tip).setCompoundDrawablesWithIntrinsicBounds(null, null, getDrawable(R.drawable.ic_soft_down), null)
            } else {
                if(list.size>1){
                    list.sortByDescending {
                        it.traffic
                    }
                }
                findViewById<TextView>(R.id.tv_traffic_tip).setCompoundDrawablesWithIntrinsicBounds(null, null, getDrawable(R.drawable.ic_soft_up), null)
            }
            flag = !flag
            // The list is sorted in place, so setData is called again after each toggle to push
            // the new order to the view.
            adapter.setData(list)
        }

        findViewById<ImageView>(R.id.title_back).setOnClickListener {
            finish()
        }
    }


    /**
     * Checks every installed package and keeps only those not denied INTERNET, those that resolve
     * to an ApplicationInfo, and those with nonzero traffic. It runs on the loader thread, not the
     * UI thread.
     */
    fun getPackagesData(): MutableList<AppTrafficBean> {
        val mPackageManager = packageManager
        val packList = mPackageManager.getInstalledPackages(PackageManager.GET_META_DATA)
        // Capacity is the full package count; the filters below can leave fewer entries.
        val res: MutableList<AppTrafficBean> = java.util.ArrayList(packList.size)
        for (i in packList.indices) {
            val packageInfo = packList[i]
            if (mPackageManager.checkPermission(Manifest.permission.INTERNET, packageInfo.packageName) == PackageManager.PERMISSION_DENIED) {
                continue
            }
            val bean = AppTrafficBean()
            bean.packName = packageInfo.packageName
            var appInfo: ApplicationInfo? = null
            try {
                appInfo = mPackageManager.getApplicationInfo(packageInfo.packageName, PackageManager.GET_META_DATA)
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
            if (appInfo == null) {
                continue
            }
            //设置应用程序显示名称
            bean.name = mPackageManager.getApplicationLabel(appInfo).toString()
            bean.uid = NetworkStatsHelper.getUidByPackageName(this, packageInfo.packageName)
            // NetworkStatsManager is used only from API 23. On older devices every app gets 0, so
            // the zero filter below leaves res empty and the screen shows no rows.
            val traffic: Long = if (Build.VERSION.SDK_INT < 23) {
                0
            } else {
                val networkStatsHelper = NetworkStatsHelper(
                        getSystemService(Context.NETWORK_STATS_SERVICE) as NetworkStatsManager,
                        bean.uid)
                networkStatsHelper.getPackageRxBytesMobile(this, startTime);
            }

            bean.traffic = traffic;

            // Apps with zero reported traffic since startTime are left out entirely rather than
            // shown as 0.
            if (bean.traffic == 0L) continue;
            res.add(bean)
        }
        return res
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the status bar helper after the base class teardown has run.
        ImmersionBar.with(this).destroy()
    }

    companion object {
        const val startTimekey = "start"
    }

}
