/*
 * Shows the tools page, where each of six tiles opens its own activity and can instead be gated
 * behind a lock label and a TipDialog. initView parses a TypeBean from the SPUtil string
 * "tools_page", decides flag, calls showLock to set lock label visibility, then wires the click
 * listeners. Each tile's lock label and click listener use the same test: flag is true and
 * TimeUtils.IsOneDay returns false for the current time and the timestamp stored under that tile's
 * ADConstants key. When a dialog calls back into showAd, a full-screen video is requested and that
 * tile's lock label is hidden.
 */
package com.valrobex.speed.ui.fragment

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.feisukj.ad.manager.AdController
import com.feisukj.base.baseclass.BaseFragment
import com.feisukj.base.bean.ad.ADConstants
import com.feisukj.base.bean.ad.TypeBean
import com.feisukj.base.util.GsonUtils
import com.feisukj.base.util.NetworkUtils
import com.feisukj.base.util.SPUtil
import com.feisukj.base.util.TimeUtils
import com.feisukj.base.util.ToastUtil
import com.valrobex.speed.R
import com.valrobex.speed.ui.activity.CengWangActivity
import com.valrobex.speed.ui.activity.DiagnosisActivity
import com.valrobex.speed.ui.activity.PingAppActivity
import com.valrobex.speed.ui.activity.PingGameActivity
import com.valrobex.speed.ui.activity.TrafficActivity
import com.valrobex.speed.ui.activity.WifiSignalActivity
import com.valrobex.speed.ui.dialog.TipDialog

/**
 * Implements TipDialogCallback so that every TipDialog created here can report back through showAd
 * with the key it was built for.
 */
class ToolsFragment : BaseFragment(), TipDialog.TipDialogCallback {

    /**
     * Whether lock gating applies. showLock and every click listener read it, so it must be
     * settled before showLock runs.
     */
    private var flag = false
    /**
     * Config parsed from the "tools_page" string. It stays null when that string is empty or
     * missing.
     */
    private var pageBean: TypeBean? = null

    override fun getLayoutId(): Int {
        return R.layout.fragment_tools_new
    }

    override fun initView() {
        super.initView()
        val msg = SPUtil.getInstance().getString("tools_page")
        // An empty or missing string skips parsing, which leaves pageBean null and flag false.
        if (!TextUtils.isEmpty(msg)) {
            pageBean = GsonUtils.parseObject(msg, TypeBean::class.java)
        }
        try {
            if (pageBean != null) {
                // The !! throws if incentive_video_screen or its status is null, and the catch
                // below swallows that, leaving flag false. Setting flag needs both a true status
                // and a connected network.
                if (pageBean?.incentive_video_screen?.status!! && NetworkUtils.isConnected(
                        context
                    )
                ) {
                    flag = true
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace();
        }

        // Runs after the check above, so as written flag ends false. showLock then hides every
        // lock label, and every tile opens its activity without a dialog.
        flag = false

        // Must come after flag is decided and before any click can arrive, so the labels match
        // what the listeners will do.
        showLock()

        // If the lock test passes for ADConstants.cengwang, the TipDialog is shown with this
        // fragment as callback instead of launching the activity. The other five tiles repeat this
        // pattern with their own keys and activities.
        requireView().findViewById<LinearLayout>(R.id.cengwang).setOnClickListener {
            if (flag && !TimeUtils.IsOneDay(
                    System.currentTimeMillis(),
                    SPUtil.getInstance().getLong(ADConstants.cengwang)
                )
            ) {
                // context!! throws if the fragment has been detached when the click arrives.
                TipDialog(context!!, ADConstants.cengwang, this).show(childFragmentManager, "")
            } else {
                startActivity(Intent(context, CengWangActivity::class.java))
            }
        }
        requireView().findViewById<RelativeLayout>(R.id.ping).setOnClickListener {
            if (flag && !TimeUtils.IsOneDay(
                    System.currentTimeMillis(),
                    SPUtil.getInstance().getLong(ADConstants.pingapp)
                )
            ) {
                TipDialog(context!!, ADConstants.pingapp, this).show(childFragmentManager, "")
            } else {
                startActivity(Intent(context, PingAppActivity::class.java))
            }
        }
        requireView().findViewById<RelativeLayout>(R.id.wifi).setOnClickListener {
            if (flag && !TimeUtils.IsOneDay(
                    System.currentTimeMillis(),
                    SPUtil.getInstance().getLong(ADConstants.wifitest)
                )
            ) {
                TipDialog(context!!, ADConstants.wifitest, this).show(childFragmentManager, "")
            } else {
                startActivity(Intent(context, WifiSignalActivity::class.java))
            }
        }
        requireView().findViewById<RelativeLayout>(R.id.liuliang).setOnClickListener {
            if (flag && !TimeUtils.IsOneDay(
                    System.currentTimeMillis(),
                    SPUtil.getInstance().getLong(ADConstants.trafficjk)
                )
            ) {
                TipDialog(context!!, ADConstants.trafficjk, this).show(childFragmentManager, "")
            } else {
                // Below API 23 (Android 6.0) this tile only shows a toast and returns. The lock
                // test runs first, so a locked tile still shows the dialog on older systems.
                if (Build.VERSION.SDK_INT < 23) {
                    ToastUtil.showToast("您当前系统版本过低，暂不支持该功能")
                    return@setOnClickListener
                }
                startActivity(Intent(context, TrafficActivity::class.java))
            }
        }
        requireView().findViewById<RelativeLayout>(R.id.game).setOnClickListener {
            if (flag && !TimeUtils.IsOneDay(
                    System.currentTimeMillis(),
                    SPUtil.getInstance().getLong(ADConstants.pinggame)
                )
            ) {
                TipDialog(context!!, ADConstants.pinggame, this).show(childFragmentManager, "")
            } else {
                startActivity(Intent(context, PingGameActivity::class.java))
            }
        }
        requireView().findViewById<RelativeLayout>(R.id.net).setOnClickListener {
            if (flag && !TimeUtils.IsOneDay(
                    System.currentTimeMillis(),
                    SPUtil.getInstance().getLong(ADConstants.netzd)
                )
            ) {
                TipDialog(context!!, ADConstants.netzd, this).show(childFragmentManager, "")
            } else {
                startActivity(Intent(context, DiagnosisActivity::class.java))
            }
        }
    }

    /**
     * Each label uses the same key and condition as its tile's click listener, so a visible label
     * means that click opens the dialog. The current time and the stored time are read fresh on
     * every call, so the result depends on when this runs.
     */
    private fun showLock() {
        if (flag && !TimeUtils.IsOneDay(
                System.currentTimeMillis(),
                SPUtil.getInstance().getLong(ADConstants.cengwang)
            )
        ) {
            requireView().findViewById<TextView>(R.id.lock_cengwang).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.lock_cengwang).visibility = View.GONE
        }
        if (flag && !TimeUtils.IsOneDay(
                System.currentTimeMillis(),
                SPUtil.getInstance().getLong(ADConstants.pingapp)
            )
        ) {
            requireView().findViewById<TextView>(R.id.lock_pingapp).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.lock_pingapp).visibility = View.GONE
        }
        if (flag && !TimeUtils.IsOneDay(
                System.currentTimeMillis(),
                SPUtil.getInstance().getLong(ADConstants.wifitest)
            )
        ) {
            requireView().findViewById<TextView>(R.id.lock_wifi).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.lock_wifi).visibility = View.GONE
        }
        if (flag && !TimeUtils.IsOneDay(
                System.currentTimeMillis(),
                SPUtil.getInstance().getLong(ADConstants.trafficjk)
            )
        ) {
            requireView().findViewById<TextView>(R.id.lock_traffic).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.lock_traffic).visibility = View.GONE
        }
        if (flag && !TimeUtils.IsOneDay(
                System.currentTimeMillis(),
                SPUtil.getInstance().getLong(ADConstants.pinggame)
            )
        ) {
            requireView().findViewById<TextView>(R.id.lock_pinggame).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.lock_pinggame).visibility = View.GONE
        }
        if (flag && !TimeUtils.IsOneDay(
                System.currentTimeMillis(),
                SPUtil.getInstance().getLong(ADConstants.netzd)
            )
        ) {
            requireView().findViewById<TextView>(R.id.lock_net).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.lock_net).visibility = View.GONE
        }
    }

    /**
     * Called from TipDialog with the key the dialog was created for. The cast throws unless the
     * fragment is attached to an Activity. This requests a full-screen video through AdController
     * for the "tools_page" placement, then hides the matching lock label in the same call. It does
     * not launch the tile's activity or store a timestamp, so a later showLock run can show the
     * label again. A key that matches none of the six leaves every label unchanged.
     */
    override fun showAd(key: String) {
        AdController.Builder(context as Activity, "tools_page")
            .create().showFullVideo(key)
        if (key == ADConstants.cengwang) {
            requireView().findViewById<TextView>(R.id.lock_cengwang).visibility = View.GONE
        } else if (key == ADConstants.pingapp) {
            requireView().findViewById<TextView>(R.id.lock_pingapp).visibility = View.GONE
        } else if (key == ADConstants.wifitest) {
            requireView().findViewById<TextView>(R.id.lock_wifi).visibility = View.GONE
        } else if (key == ADConstants.trafficjk) {
            requireView().findViewById<TextView>(R.id.lock_traffic).visibility = View.GONE
        } else if (key == ADConstants.pinggame) {
            requireView().findViewById<TextView>(R.id.lock_pinggame).visibility = View.GONE
        } else if (key == ADConstants.netzd) {
            requireView().findViewById<TextView>(R.id.lock_net).visibility = View.GONE
        }
    }
}
