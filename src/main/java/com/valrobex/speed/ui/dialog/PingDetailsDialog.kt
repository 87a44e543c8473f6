/*
 * Shows a ping result summary in a full-screen dialog, using values passed to the constructor: a
 * title fragment, request and response counts, and a list of delay values. onAttach sets the style
 * before the view exists, and onCreateView fills each field once. An empty list marks the
 * connection as failed.
 */
package com.valrobex.speed.ui.dialog

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.valrobex.speed.R
import com.valrobex.speed.utils.NumUtils

class PingDetailsDialog(var titleText: String, var reqCount: Int, var respCount: Int, var list: List<Int>) : DialogFragment() {

    private var mContext: Context? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
        setStyle(STYLE_NO_FRAME, R.style.FullDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view: View = LayoutInflater.from(mContext).inflate(R.layout.dialog_ping_details, container, false)

        // Back presses and outside touches do not close the dialog; only the button does.
        isCancelable = false
        if (list.isNotEmpty()) {
            view.findViewById<TextView>(R.id.title_text).text = "连接" + titleText + "成功"
            view.findViewById<TextView>(R.id.title_text).setTextColor(Color.parseColor("#FF3F7EF5"))
        } else {
            view.findViewById<TextView>(R.id.title_text).text = "连接" + titleText + "失败"
            view.findViewById<TextView>(R.id.title_text).setTextColor(Color.parseColor("#FFF53F3F"))
        }

        // Loss is the unanswered share of requests: 4 sent and 3 answered gives (1 - 0.75) * 100 =
        // 25.0, which then goes through NumUtils.numFormat and gets a percent sign.
        view.findViewById<TextView>(R.id.packet_loss).text = (NumUtils.numFormat((1 - respCount.toDouble() / reqCount) * 100, 1, 3, 1, 1)) + "%"
        view.findViewById<TextView>(R.id.request_num).text = reqCount.toString()
        view.findViewById<TextView>(R.id.response_num).text = respCount.toString()
        // On an empty list minOrNull and maxOrNull return null, which shows as the text null,
        // matching the average below.
        view.findViewById<TextView>(R.id.min_delay).text = list.minOrNull().toString()
        view.findViewById<TextView>(R.id.max_delay).text = list.maxOrNull().toString()
        if (list.isNotEmpty()) {
            // Integer division truncates, so delays 10 and 15 show 12.
            view.findViewById<TextView>(R.id.avg_delay).text = (list.sum() / list.size).toString()
        } else {
            view.findViewById<TextView>(R.id.avg_delay).text = "null"
        }

        view.findViewById<TextView>(R.id.btn).setOnClickListener {
            dismiss()
        }

        return view
    }
}
