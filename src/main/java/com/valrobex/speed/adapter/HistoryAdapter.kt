/*
 * Binds saved speed-test records to history rows: title, time, ping in ms, and upload and download
 * speeds converted by setData into the unit stored in preferences. The delete button asks for
 * confirmation and then hands the record to the registered DeleteCallBack. The adapter never
 * removes the record itself, so the list changes only when its owner calls setList. Tapping a row
 * opens SpeedDetailsActivity in history mode with the record attached.
 */
package com.valrobex.speed.adapter

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.feisukj.base.baseclass.RecyclerViewHolder
import com.feisukj.base.util.SPUtil
import com.valrobex.speed.NstConstant.NET_TYPE_WIFI
import com.valrobex.speed.NstConstant.UNIT
import com.valrobex.speed.NstConstant.UNIT_Mb
import com.valrobex.speed.NstConstant.UNIT_Mbps
import com.valrobex.speed.NstConstant.UNIT_kB
import com.valrobex.speed.R
import com.valrobex.speed.bean.SpeedBean
import com.valrobex.speed.ui.activity.SpeedDetailsActivity
import com.valrobex.speed.utils.NumUtils

class HistoryAdapter(val context: Context) : RecyclerView.Adapter<RecyclerViewHolder>() {
    var mList: List<SpeedBean> = ArrayList()
    /**
     * Stays null until setDeleteCallBack is called. While it is null, confirming a delete does
     * nothing.
     */
    private var callBack: DeleteCallBack? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
        return RecyclerViewHolder(
            LayoutInflater.from(context).inflate(R.layout.item_history, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
        holder.setText(R.id.name, mList[position].getTitle())
        holder.setText(R.id.time,  mList[position].getTime())
        holder.setText(R.id.ping_num,  mList[position].getPingTime().toString()+"ms")
        holder.setText(R.id.up_num, setData( mList[position].getUpSpeed()))
        holder.setText(R.id.down_num, setData( mList[position].getDownSpeed()))
        if ( mList[position].getType() == NET_TYPE_WIFI) {
            (holder.getView(R.id.image_type) as ImageView).setImageResource(R.mipmap.history_wife_icon)
        } else {
            (holder.getView(R.id.image_type) as ImageView).setImageResource(R.mipmap.history_wife_icon)
        }

        // The listener is replaced on every bind, so it always refers to the row's current
        // position.
        holder.getView(R.id.delete).setOnClickListener { // 实例化构建器
            val builder = AlertDialog.Builder(context) // 设置内容
            builder.setMessage("您确定要删除该项数据吗？") // 设置按钮
                .setPositiveButton("确定",
                    DialogInterface.OnClickListener { di, i ->
                        if (callBack != null) {
                            // The record is read by the position captured at bind time. The full
                            // refresh in setList rebinds rows, so this stays in step with mList.
                            callBack?.delete( mList[position])
                        }
                    })
                .setNegativeButton("取消",
                    DialogInterface.OnClickListener { di, i -> di.dismiss() }).show()
        }
        holder.itemView.setOnClickListener {
            val intent = Intent(context, SpeedDetailsActivity::class.java)
            // SpeedDetailsActivity reads this mode flag under KEY and reads the record under
            // DATA_KEY.
            intent.putExtra(SpeedDetailsActivity.KEY, SpeedDetailsActivity.HISTORY)
            // The bean is passed whole, as a Serializable.
            intent.putExtra(SpeedDetailsActivity.DATA_KEY,  mList[position])
            context.startActivity(intent)
        }
    }

    fun setList(list: List<SpeedBean>) {
        mList = list
        notifyDataSetChanged()
    }

    fun setDeleteCallBack(deleteCallBack: DeleteCallBack) {
        callBack = deleteCallBack
    }

    /**
     * Converts a speed value to text in the unit chosen by the user. For example, with l =
     * 3145728, integer division by 1024 gives 3072. kB/s gives numFormat(3072.0), Mb/s gives
     * numFormat(3.0) and Mbps gives numFormat(24.0), each followed by its label.
     */
    fun setData(l: Long): String {
        // The unit is read from preferences on every call, so both speeds in each bound row use
        // the current setting, with Mb/s as the default.
        val unit = SPUtil.getInstance().getString(UNIT, UNIT_Mb)
        // Zero skips formatting and returns "0" followed directly by the stored unit label.
        if (l == 0L) {
            return "0" + unit
        }
        var res = ""
        when (unit) {
            // The division by 1024 is done on the Long before converting to Float, so any
            // remainder below 1024 is dropped.
            UNIT_kB -> res = NumUtils.numFormat((l / 1024).toFloat()) + UNIT_kB
            UNIT_Mb -> res = NumUtils.numFormat((l / 1024).toFloat() / 1024) + UNIT_Mb
            UNIT_Mbps -> res = NumUtils.numFormat((l / 1024).toFloat() / 1024 * 8) + UNIT_Mbps
            else -> res = NumUtils.numFormat((l / 1024).toFloat() / 1024) + UNIT_Mb
        }
        return res
    }


    /**
     * Implemented by the adapter's owner, which must delete the record and then pass the new list
     * to setList for the row to disappear.
     */
    interface DeleteCallBack {
        fun delete(speedBean: SpeedBean)
    }
}
