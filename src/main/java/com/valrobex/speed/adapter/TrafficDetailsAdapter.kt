/*
 * Lists traffic records as a time and an amount. Tapping a record opens the per-app traffic screen
 * once a permission request succeeds. setData replaces the whole list and redraws every row.
 */
package com.valrobex.speed.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.feisukj.base.baseclass.RecyclerViewHolder
import com.feisukj.base.util.permission.PermissionUtils
import com.valrobex.speed.R
import com.valrobex.speed.bean.TrafficBean
import com.valrobex.speed.ui.activity.AppTrafficActivity
import com.valrobex.speed.utils.TimeUtils

/**
 *功能描述： 流量详情适配器
 */

class TrafficDetailsAdapter(var context: Context) : RecyclerView.Adapter<RecyclerViewHolder>() {

    /**
     * The list starts empty, so no rows show until setData is called.
     */
    private var list = mutableListOf<TrafficBean>()
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_traffic_details, parent, false)
        return RecyclerViewHolder(view)
    }

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
        holder.setText(R.id.time, TimeUtils.getTimeByTimestamp(list[position].time))
        // Amount and unit are joined with no space between them: num 12 and unit MB give 12MB.
        holder.setText(R.id.traffic, "${list[position].num}${list[position].unit}")
        holder.itemView.setOnClickListener {
            // The detail screen opens only from the permission callback. It receives the row's
            // timestamp as startTimekey.
            PermissionUtils.askPermission(
                    context,
                    "获取应用信息需要“读取应用列表”权限",
                    arrayOf("com.android.permission.GET_INSTALLED_APPS")
            ) {
                val intent = Intent(context, AppTrafficActivity::class.java)
                intent.putExtra(AppTrafficActivity.startTimekey, list[position].time)
                context.startActivity(intent)
            }

        }
    }

    fun setData(list: MutableList<TrafficBean>) {
        // The caller's list is kept as is, not copied, so any later change the caller makes to it
        // appears after the next refresh.
        this.list = list
        notifyDataSetChanged()
    }
}
