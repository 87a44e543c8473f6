/*
 * Wraps an AlertDialog whose positive button runs the given callback. The negative button only
 * dismisses, so the caller is not told about a cancel.
 */
package com.valrobex.speed.ui.dialog

import android.app.AlertDialog
import android.content.Context

/**
 * 使用移动网络测速前的提示，确定后执行 onConfirm，取消则关闭
 */
class NetWorkTipDialog(private val context: Context, private val onConfirm: () -> Unit) {

    fun show() {
        AlertDialog.Builder(context)
            .setTitle("提示")
            .setMessage("当前使用的是移动网络，测速会消耗较多流量，是否继续？")
            .setPositiveButton("继续测速") { _, _ -> onConfirm() }
            .setNegativeButton("取消") { dialog, _ -> dialog.dismiss() }
            .show()
    }
}
