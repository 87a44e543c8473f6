/*
 * Shows the saved speed records from the database in a single-column list and reloads that list
 * whenever a record is deleted through the adapter's callback or the page becomes visible to the
 * user. After each load, an empty list shows the no-data image and hides the ad frame; otherwise
 * the image is hidden and an ad is loaded into the frame.
 */
package com.valrobex.speed.ui.fragment

import android.widget.FrameLayout
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.feisukj.ad.manager.AdController
import com.feisukj.base.BaseApplication
import com.feisukj.base.baseclass.BaseFragment
import com.feisukj.base.util.ToastUtils
import com.valrobex.speed.R
import com.valrobex.speed.adapter.HistoryAdapter
import com.valrobex.speed.bean.SpeedBean
import com.valrobex.speed.utils.sql.DatabaseUtils

class HistoryFragment : BaseFragment(), HistoryAdapter.DeleteCallBack {
    private var adapter: HistoryAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.fragment_history
    }

    override fun initView() {
        super.initView()
        // With no context the adapter stays null, and every later adapter?. call, including
        // setList and the callback hookup, is skipped.
        adapter = context?.let { HistoryAdapter(it) }
        adapter?.setDeleteCallBack(this)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        // A GridLayoutManager with a span count of 1 lays the items out as a single column.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = GridLayoutManager(context, 1)
        getData()
    }

    private fun getData() {
        // A null result skips setList, so the adapter keeps its previous items and the empty check
        // below runs on those.
        val speedBeans = DatabaseUtils.getHelper().queryAll(SpeedBean::class.java)
        if (speedBeans != null)
            adapter?.setList(speedBeans)
        // An empty history shows the placeholder instead of the ad
        if (adapter != null && adapter!!.mList.size == 0) {
            visible(requireView().findViewById<ImageView>(R.id.iv_no_data))
            invisible(requireView().findViewById<FrameLayout>(R.id.frameAd))
            return
        }
        invisible(requireView().findViewById<ImageView>(R.id.iv_no_data))
        // getData builds and shows a new ad on each call, so this also runs after every delete and
        // every time the page becomes visible.
        AdController.Builder(activity!!, "music_detail")
            .setContainer(requireView().findViewById<FrameLayout>(R.id.frameAd)).create().show()
    }

    /**
     * Called from the adapter: the row is removed from the database first, then the list is
     * reloaded so both the items and the empty check reflect the removal.
     */
    override fun delete(speedBean: SpeedBean) {
        DatabaseUtils.getHelper().deleteSpeed(speedBean)
        ToastUtils.getInstance(context).showShortToast("删除成功")
        getData()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            // Posting to the handler runs the reload later on the handler's queue, not inside this
            // callback.
            BaseApplication.handler.post { getData() }
        }
    }
}
