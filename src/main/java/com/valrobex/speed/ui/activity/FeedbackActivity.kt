/*
 * A screen with a title, a back button and a text box. Tapping send trims the text and, if
 * anything is left, opens a mail app with the subject and body filled in.
 */
package com.valrobex.speed.ui.activity

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.feisukj.base.baseclass.BaseActivity
import com.feisukj.base.util.ToastUtil
import com.valrobex.speed.R

/**
 * 意见反馈：把填写的内容交给邮件应用发到客服邮箱
 */
class FeedbackActivity : BaseActivity() {

    companion object {
        private const val EMAIL = "support@mail.example"
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_feedback
    }

    override fun initView() {
        mImmersionBar.statusBarColor(R.color.theme_bg)
            .statusBarDarkFont(false)
            .fitsSystemWindows(true)
            .init()

        findViewById<TextView>(R.id.feedback_title_text).text = "意见反馈"
        findViewById<ImageView>(R.id.feedback_title_back).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.feedback_send).setOnClickListener {
            // Trimming first means input of only spaces counts as empty.
            send(findViewById<EditText>(R.id.feedback_content).text.toString().trim())
        }
    }

    private fun send(content: String) {
        if (content.isEmpty()) {
            ToastUtil.showToast("请输入反馈内容")
            return
        }
        // ACTION_SENDTO with a mailto URI limits the match to email apps. The address comes from
        // the companion constant.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$EMAIL"))
        intent.putExtra(Intent.EXTRA_SUBJECT, "意见反馈")
        intent.putExtra(Intent.EXTRA_TEXT, content)
        // When no app handles mailto, startActivity throws, and the user gets a toast instead of a
        // crash.
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            ToastUtil.showToast("未找到邮件应用")
        }
    }
}
