/*
 * Shows per-app traffic records in a RecyclerView. Each row gets the app's name, its icon looked
 * up from the package manager by package name, and its traffic turned into a number and unit by
 * NumUtils.getDataSize. Rows change only through setData, which swaps in a whole new list and
 * redraws every row.
 */
package com.valrobex.speed.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.feisukj.base.baseclass.RecyclerViewHolder
import com.valrobex.speed.R
import com.valrobex.speed.bean.AppTrafficBean
import com.valrobex.speed.utils.NumUtils

class AppTrafficAdapter(
    var context: Context
) :
    RecyclerView.Adapter<RecyclerViewHolder>() {
    private var list: List<AppTrafficBean> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
            return RecyclerViewHolder(
                LayoutInflater.from(context).inflate(R.layout.item_app_traffic, parent, false)
            )
    }
    override fun getItemCount(): Int {
        return list.size
    }
    override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
        holder.setText(R.id.name, list[position].name)
        holder.setImage(
            R.id.ivIcon,
            context.packageManager.getApplicationIcon(list[position].packName)
        )
        val dataSize = NumUtils.getDataSize(list[position].traffic)
        // The number and unit are joined with no space between them.
        holder.setText(R.id.traffic, dataSize.num + dataSize.unit)
    }

    fun setData(list: List<AppTrafficBean>) {
        // The caller's list is kept by reference, so later changes to it show on the next redraw.
        this.list = list
        notifyDataSetChanged()
    }

}
