/*
 * Lists remembered Wi-Fi signal readings, one row per reading, showing location, time and
 * strength. Readings are appended one at a time with addItem and all removed at once with clean.
 */
package com.valrobex.speed.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.feisukj.base.baseclass.RecyclerViewHolder
import com.valrobex.speed.R
import com.valrobex.speed.bean.SignalBean

/**
 *功能描述： 记住WIFI信号适配器
 */

class WifiSignalAdapter(var mContext: Context) : RecyclerView.Adapter<RecyclerViewHolder>() {

    private var list = mutableListOf<SignalBean>()
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.item_remember_wifi, parent, false)
        return RecyclerViewHolder(view)
    }

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
        holder.setText(R.id.location, list[position].location.toString())
        holder.setText(R.id.time, list[position].time.toString())
        // Strength is shown as given with a dBm suffix: a signal of -62 gives -62 dBm.
        holder.setText(R.id.signal, "${list[position].signal} dBm")
    }

    fun addItem(signalBean: SignalBean) {
        // New readings go to the end of the list, and the whole list is redrawn, not just the new
        // row.
        list.add(signalBean)
        notifyDataSetChanged()
    }

    fun clean() {
        list.clear()
        notifyDataSetChanged()
    }
}
