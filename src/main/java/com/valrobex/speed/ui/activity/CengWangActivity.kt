/*
 * Finds the hosts that answer on the phone's WiFi subnet and lists each one with its IP, its MAC
 * from the ARP cache and its host name. scan() takes the subnet from the device's own IP.
 * getDevicesOnNetwork() then starts worker threads, each probing a slice of addresses 1 to 254.
 * Every reply goes through addItem(), which gathers the details off the UI thread and posts a
 * Device to the adapter. The workers share count, which isOver() increments once per address;
 * reaching 254 ends the animation and shows the button again.
 */
package com.valrobex.speed.ui.activity

import android.os.Handler
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.feisukj.base.baseclass.BaseActivity
import com.feisukj.base.util.ToastUtil
import com.feisukj.base.util.WifiUtil
import com.gyf.barlibrary.ImmersionBar
import com.valrobex.speed.R
import com.valrobex.speed.adapter.CengWangAdapter
import com.valrobex.speed.bean.Device
import com.valrobex.speed.utils.IPUtils
import com.valrobex.speed.view.DashLineView
import kotlinx.android.synthetic.main.activity_ceng_wang.*
import java.io.BufferedReader
import java.io.FileReader
import java.io.IOException
import java.net.InetAddress

/**
 * Description:检测同网wifi设备
 */
class CengWangActivity : BaseActivity() {

    private var adapter: CengWangAdapter? = null
    /**
     * Counts addresses already probed across all worker threads. It is reset in scan() before the
     * workers start and is only changed under the lock in isOver().
     */
    private var count = 0
    /**
     * Last-octet addresses 1 to 254 are probed, so isOver() treats 254 finished probes as the end
     * of a scan.
     */
    private val HOST_COUNT = 254
    /**
     * A shell ping sending one packet; %s receives the target IP.
     */
    private val CMD = "/system/bin/ping -c 1 %s"
    private val TAG = "CengWang"
    private val mHandler = Handler(Handler.Callback {
        return@Callback false
    })
    override fun getLayoutId(): Int {
        return R.layout.activity_ceng_wang
    }

    override fun initView() {
        mImmersionBar.statusBarColor(android.R.color.transparent)
                .init()
        adapter = CengWangAdapter(this)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        // The first scan runs when the screen opens; later scans clear the list first and also
        // start the dash-line animation.
        scan()
        title_back.setOnClickListener {
            finish()

        }
        start_btn.setOnClickListener {
            adapter?.cleanData()
            scan()
            dash_line.startValueAnimator()
        }
    }

    private fun scan() {
        WifiUtil.init(this)
        // Without a WifiUtil instance no scan starts, and the button stays available for a retry.
        if (null == WifiUtil.getInstance()) {
            visible(start_btn)
            return
        } else {
            if (WifiUtil.getInstance().isConn) {
                invisible(iv_no_data, tv_no_data)
                // The button is hidden for the whole scan and shown again only from isOver() once
                // every address is done.
                invisible(start_btn)
                start_btn.text = "重新检测"
                val host = IPUtils.getIpAddressString()
                if (null != host) {
                    try {
                        CengWangAdapter.host = host
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    val index = host.lastIndexOf(".")
                    val subnet = host.substring(0, index)
                    //扫描网络上的设备
                    count = 0
                    Thread { getDevicesOnNetwork(subnet) }.start()
                }
            } else {
                ToastUtil.showToast("请连接WiFi")
                visible(iv_no_data, tv_no_data)
            }
        }


    }

    private fun discoverRunner(subnet: String, from: Int, to: Int): Runnable {
        Log.i(TAG, "---------------------------" + to + "----------------------")
        return object : Runnable {
            @SuppressWarnings
            override fun run() {
                for (i in from..to) {
                    val testIp = "$subnet.$i"
                    try {
                        // waitFor() blocks until ping exits; its exit code 0 means a reply came
                        // back.
                        val address = Runtime.getRuntime().exec(String.format(CMD, testIp))
                        val retval = address.waitFor()
                        address.destroy()
                        // A failed ping is thrown as IOException so that it takes the same
                        // isReachable fallback as a real I/O error.
                        if (retval != 0) {
                            throw IOException("Unable to get ping from runtime")
                        } else {
                            val inetAddress = InetAddress.getByName(testIp)
                            Log.i(TAG, "检测到设备IP: " + inetAddress.hostAddress)
                            addItem(inetAddress)
                        }
                    } catch (e: IOException) {
                        try {
                            val inetAddress = InetAddress.getByName(testIp)
                            // Second chance with a 1000 ms timeout, for hosts that did not answer
                            // the shell ping.
                            if (inetAddress.isReachable(1000)) {
                                addItem(inetAddress)
                            }
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    } catch (e: InterruptedException) {
                        try {
                            val inetAddress = InetAddress.getByName(testIp)
                            if (inetAddress.isReachable(1000)) {
                                addItem(inetAddress)
                            }
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    } finally {
                        // Runs for every address, found or not, so the count reaches 254 only when
                        // all probes have finished.
                        isOver(i)
                    }
                    Thread.sleep(10)

                    if (i == to)
                        break
                }
            }
        }
    }

    /**
     * 判断循环是否结束
     */
    private fun isOver(i: Int) {
        // Both blocks lock the same activity monitor, which is reentrant, so count++ is atomic
        // across the worker threads.
        synchronized(this) {
            synchronized(this) {
                count++
                if (count == HOST_COUNT) {
                    // Workers run off the UI thread, so view changes are posted to it.
                    runOnUiThread {
                        dash_line.stopValueAnimator()
                        dash_line.changeBeInitView()
                        start_btn.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    /**
     * Each worker covers five consecutive final octets: k = -1 gives 1..5, and k = 4 gives 6..10.
     * The last range ends at 254, so 254 probes run. Workers run in parallel, so results arrive
     * out of order.
     */
    private fun getDevicesOnNetwork(subnet: String) {
        val step = 5

        for (k in -1..HOST_COUNT step step) {
            val from = k + 2
            val to = minOf(k + step + 1, HOST_COUNT)
            val discover = discoverRunner(subnet, from, to)
            // Each range gets its own thread; k takes 52 values, so up to 52 probes run at once.
            val thread = Thread(discover)
            thread.start()
        }
    }

    private fun getMacFromArpCache(ip: String?): String? {
        if (ip == null)
            return null
        var br: BufferedReader? = null
        try {
            // Each ARP row is split on runs of spaces; column 0 holds the IP and column 3 holds
            // the hardware address. The header row never equals an IP, so it is passed over.
            br = BufferedReader(FileReader("/proc/net/arp"))
            var line = br.readLine()
            while (line != null) {
                val splitted = line.split(" +".toRegex()).toTypedArray()
                if (splitted.size >= 4) {
                    // Basic sanity check
                    val mac = splitted[3]
                    // The first row whose IP matches gives the MAC; the reader is closed before
                    // returning.
                    if (ip == splitted[0]){
                        try {
                            br.close()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        return mac
                    }

                }
                line = br.readLine()
            }

        } catch (e: Exception) {
            e.printStackTrace()

        } finally {

            try {
                br?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
        // No matching row, or a read error, gives null.
        return null
    }

    private fun addItem(a: InetAddress) {
        // The ARP read and canonicalHostName may block, so they run on the worker thread; only the
        // adapter update is posted to the UI thread.
        val ip = a.hostAddress
        val mac = getMacFromArpCache(ip)
        val device = a.canonicalHostName
        runOnUiThread {
            adapter?.addItem(Device(ip, mac, device))
            try {
                // The list is scrolled to its last row after each new device; if the list is empty
                // the index is -1, and the catch swallows any scroll error.
                val index = (adapter?.list?.size ?: 0) - 1
                recyclerView.scrollToPosition(index)
            } catch (e: Exception) {
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        dash_line.closeValueAnimator()
        ImmersionBar.with(this).destroy()
    }

}
