/*
 * Shows a list of ping targets in a vertical RecyclerView: two fixed rows first, then groups read
 * from a JSON string stored under "app_list" through SPUtil, all passed to PingAppAdapter.
 * initData builds appList and then creates the adapter over that same list, so the adapter shows
 * every row added before any parse failure. initView sets a transparent status bar, a rotation
 * animation, and the reload and back buttons. The reload button only asks the adapter to redraw
 * the rows it already has. onDestroy releases the ImmersionBar instance for this activity.
 */
package com.valrobex.speed.ui.activity

import android.text.TextUtils
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.feisukj.base.baseclass.BaseActivity
import com.feisukj.base.bean.ping.AppItemBean
import com.feisukj.base.bean.ping.AppListBean
import com.feisukj.base.util.GsonUtils
import com.feisukj.base.util.SPUtil
import com.gyf.barlibrary.ImmersionBar
import com.valrobex.speed.R
import com.valrobex.speed.adapter.PingAppAdapter

class PingAppActivity : BaseActivity() {

    /**
     * Parsed from the stored JSON in initData. It stays null when nothing is stored or when
     * parsing throws before the assignment.
     */
    private var appData: AppListBean? = null
    /**
     * Rows in display order: the two fixed rows, then each group that is present, with a row built
     * with true as its last argument placed ahead of that group's items.
     */
    private val appList: MutableList<AppItemBean> = ArrayList()
    /**
     * Created at the end of initData and used by the reload click.
     */
    private var adapter: PingAppAdapter? = null


    private var rotateAnimation: RotateAnimation? = null


    override fun getLayoutId() = R.layout.activity_ping_app

    override fun initView() {
        mImmersionBar.statusBarColor(android.R.color.transparent).init()
        // One full turn around the view's own center, with the pivot at 0.5 of its width and
        // height.
        rotateAnimation = RotateAnimation(
            0f, 360f,
            RotateAnimation.RELATIVE_TO_SELF, 0.5f,
            RotateAnimation.RELATIVE_TO_SELF, 0.5f
        )
        rotateAnimation!!.duration = 500

        rotateAnimation!!.interpolator = LinearInterpolator()
        // A repeatCount of 1 plays the 500 ms linear turn twice, one second in all, once the
        // animation is started.
        rotateAnimation!!.repeatCount = 1

        findViewById<TextView>(R.id.reLoad).setOnClickListener {
            // A click before the adapter exists throws from !! and is caught and logged here.
            try {
                adapter!!.notifyDataSetChanged()
                adapter?.notifyDataSetChanged()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        findViewById<ImageView>(R.id.title_back).setOnClickListener {
            finish()
        }
    }

    override fun initData() {
        super.initData()
        // The fixed rows are added before storage is read, so they appear even when nothing is
        // stored or parsing fails. The first is flagged true and the second false.
        appList.add(
            AppItemBean(
                "自定义",
                "自定义",
                "",
                "",
                true
            )
        )
        appList.add(
            AppItemBean(
                "自定义",
                "自定义Ping",
                "",
                "",
                false
            )
        )

        val str = SPUtil.getInstance().getString("app_list")
        // Nothing stored skips the parse. A parse failure or a null data field lands in the catch.
        // Rows added before the failure stay in the list, and the list is still attached below.
        if (!TextUtils.isEmpty(str)) try {
            appData = GsonUtils.parseObject(str, AppListBean::class.java)
            // Each group is checked on its own. A missing group adds neither its leading row nor
            // its items, and groups always appear in the order games, video, social,
            // train_tickets. For example, JSON with only video (3 items) and social (2 items)
            // gives 2 + 1 + 3 + 1 + 2 = 9 rows.
            if (appData?.data!!.games != null) {
                appList.add(
                    AppItemBean(
                        "游戏",
                        "游戏",
                        "",
                        "",
                        true
                    )
                )
                appList.addAll(appData?.data!!.games)
            }
            if (appData?.data!!.video != null) {
                appList.add(
                    AppItemBean(
                        "视频",
                        "视频",
                        "",
                        "",
                        true
                    )
                )
                appList.addAll(appData?.data!!.video)
            }
            if (appData?.data!!.social != null) {
                appList.add(
                    AppItemBean(
                        "社交",
                        "社交",
                        "",
                        "",
                        true
                    )
                )
                appList.addAll(appData?.data!!.social)
            }
            if (appData?.data!!.train_tickets != null) {
                appList.add(
                    AppItemBean(
                        "火车票",
                        "火车票",
                        "",
                        "",
                        true
                    )
                )
                appList.addAll(appData?.data!!.train_tickets)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
        // LinearLayoutManager(this) lays rows out vertically.
        findViewById<RecyclerView>(R.id.appRecyclerView).layoutManager = LinearLayoutManager(this)
        // The adapter receives the appList instance itself, so a later notifyDataSetChanged shows
        // whatever appList holds at that moment.
        adapter = PingAppAdapter(this, appList)
        findViewById<RecyclerView>(R.id.appRecyclerView).adapter = adapter

    }

    override fun onDestroy() {
        super.onDestroy()
        ImmersionBar.with(this).destroy()
    }
}
