/*
 * Asks the user a yes or no question in a dialog. Yes passes the constructor key to
 * TipDialogCallback.showAd and then dismisses, while no only dismisses.
 */
package com.valrobex.speed.ui.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.valrobex.speed.R

class TipDialog(var mContext: Context, var key: String, var callback: TipDialogCallback)
    : DialogFragment() {

    override fun onAttach(context: Context) {
        super.onAttach(context)
        setStyle(STYLE_NO_TITLE,R.style.FullDialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = LayoutInflater.from(context).inflate(R.layout.dialog_tip, container, false)
        view.findViewById<TextView>(R.id.yes).setOnClickListener {
            callback.showAd(key)
            dismiss()
        }
        view.findViewById<TextView>(R.id.no).setOnClickListener {
            dismiss()
        }
        return view
    }

    /**
     * Implemented by the caller; showAd receives the same key the dialog was created with.
     */
    interface TipDialogCallback {
        fun showAd(key: String)
    }
}
