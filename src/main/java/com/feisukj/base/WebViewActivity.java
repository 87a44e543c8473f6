/*
 * Sets a white status bar with dark icons and makes the back button finish the screen. It then
 * maps the int extra to a title and a local HTML asset, and loads that asset into the WebView. An
 * intent without the extra reads as 0.
 */
package com.feisukj.base;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.feisukj.base.baseclass.BaseActivity;
import com.valrobex.speed.R;

/**
 * Shows one of the app's local pages, picked by the int extra "type_key": 0 user agreement,
 * 1 privacy policy, 4 third-party SDK list, 5 personal data list. Any other value shows the user
 * agreement.
 */
public class WebViewActivity extends BaseActivity {

    private static final String TYPE_KEY = "type_key";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_web_view;
    }

    @Override
    protected void initView() {
        // The bar settings take effect only at init(). BaseActivity creates mImmersionBar before
        // it calls initView, so it is ready here.
        mImmersionBar.statusBarColor(android.R.color.white)
                .statusBarDarkFont(true)
                .fitsSystemWindows(true)
                .init();
        findViewById(R.id.web_title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String title;
        String page;
        switch (getIntent().getIntExtra(TYPE_KEY, 0)) {
            case 1:
                title = "隐私政策";
                page = "privacy_policy";
                break;
            case 4:
                title = "第三方SDK列表";
                page = "sdk_list";
                break;
            case 5:
                title = "个人信息收集清单";
                page = "personal_data_list";
                break;
            default:
                title = "用户协议";
                page = "user_agreement";
                break;
        }
        ((TextView) findViewById(R.id.web_title_text)).setText(title);
        WebView webView = findViewById(R.id.web_view);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an outside browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl("file:///android_asset/" + page + ".html");
    }
}
