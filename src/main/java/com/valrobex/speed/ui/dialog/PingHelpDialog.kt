/*
 * Shows the ping help layout in a full-screen dialog whose only action is a button that dismisses
 * it.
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

class PingHelpDialog : DialogFragment() {
    private var mContext: Context? = null

    /**
     * setStyle has to run before the dialog is built, so it sits here; the context stored here is
     * what inflates the layout.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
        setStyle(STYLE_NO_FRAME, R.style.FullDialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = LayoutInflater.from(mContext).inflate(R.layout.dialog_ping_help, container, false)

        view.findViewById<TextView>(R.id.btn).setOnClickListener {
            dismiss()
        }
        return view
    }

}
