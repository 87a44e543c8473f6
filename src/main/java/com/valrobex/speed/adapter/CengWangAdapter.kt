/*
 * Lists devices found on the network. Each row shows the device's IP and its MAC address, or
 * "unknown device" when there is none. The shared companion host holds the IP of the device
 * running the app, and the row whose IP matches it is labelled with the phone's model instead.
 * Devices are appended one at a time through addItem and removed all at once through cleanData.
 */
package com.valrobex.speed.adapter

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.feisukj.base.baseclass.RecyclerViewHolder
import com.valrobex.speed.R
import com.valrobex.speed.bean.Device

class CengWangAdapter(private val mContext: Context) :
    RecyclerView.Adapter<RecyclerViewHolder>() {

    companion object{
        /**
         * Shared by every adapter instance, host must be set before rows are bound for the
         * current-device label to appear.
         */
        var host = ""
    }

    var list: MutableList<Device> = ArrayList<Device>()
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
        return RecyclerViewHolder(
            LayoutInflater.from(mContext).inflate(R.layout.item_cengwang, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
        holder.setText(R.id.ipAddress, list[position].ipAddress)
        if (list[position].macAddress == null) {
            holder.setText(R.id.name, "未知设备")
        } else {
            holder.setText(R.id.name, list[position].macAddress!!)
        }
        // This check runs after the MAC label is set, so for the local device it replaces that
        // text.
        if (list[position].ipAddress == host) {
            try {
                holder.setText(R.id.name, Build.MODEL+"(当前设备)")
            }catch (e:Exception){
                holder.setText(R.id.name,"未知设备(当前设备)")
                e.printStackTrace()
            }
        }
    }

    fun addItem(device: Device){
        list.add(device)
        // Each add redraws the whole list, not just the new row.
        notifyDataSetChanged()
    }

    fun cleanData(){
        list.clear()
        notifyDataSetChanged()
    }
}
