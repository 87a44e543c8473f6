/*
 * Shows the app's about page with a themed status bar, a version label, two fixed text labels and
 * four tap targets. Back closes the screen. The label under R.id.beian opens a public web page
 * through an implicit VIEW intent. Two rows each start WebViewActivity with a different type_key
 * value. All wiring is done once in initView, and the handlers share no state.
 */
package com.valrobex.speed.ui.activity

import android.content.Intent
import android.net.Uri
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.feisukj.base.BaseConstant
import com.feisukj.base.WebViewActivity
import com.feisukj.base.baseclass.BaseActivity
import com.valrobex.speed.R

class AboutUsActivity : BaseActivity() {
    override fun initView() {
        mImmersionBar.statusBarColor(R.color.theme_bg)
            .statusBarDarkFont(false)
            .fitsSystemWindows(true)
            .init()

        val mVersion : TextView = findViewById(R.id.version)
        // The version name gets a "V" prefix, so a name of 1.2.0 shows as V1.2.0.
        mVersion.text = "V" + BaseConstant.getVersionName()

        val mEmail : TextView = findViewById(R.id.email)
        mEmail.text = "客服邮箱：support@mail.example"

        val mBeian : TextView = findViewById(R.id.beian)
        mBeian.text = "粤ICP备20028621号-8A"

        findViewById<ImageView>(R.id.title_back).setOnClickListener {
            finish()
        }
        // This looks up the same view that mBeian already holds; the system chooses which app
        // handles the VIEW intent for the URL.
        findViewById<TextView>(R.id.beian).setOnClickListener {
            val intent = Intent()
            intent.action = "android.intent.action.VIEW"
            val contentUrl = Uri.parse("https://beian.miit.gov.cn")
            intent.data = contentUrl
            startActivity(intent)
        }
        findViewById<LinearLayout>(R.id.ll_user_private).setOnClickListener {
            val intent = Intent(this, WebViewActivity::class.java)
            // The two rows differ only in this extra: 5 here and 4 for the SDK list row below.
            intent.putExtra("type_key", 5)
            startActivity(intent)
        }
        findViewById<LinearLayout>(R.id.ll_sdk_list).setOnClickListener {
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("type_key", 4)
            startActivity(intent)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_about_us
    }
}
