/*
 * Gives each screen the same start-up order: content view from getLayoutId, then the ImmersionBar,
 * then initView and initData. Because of this order, subclasses can find views and set up the bar
 * inside initView. Every permission result is also passed to PermissionUtils, and helpers change
 * the visibility of several views at once.
 */
package com.feisukj.base.baseclass;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.feisukj.base.util.permission.PermissionUtils;
import com.gyf.barlibrary.ImmersionBar;

/**
 * Base of every screen: shows getLayoutId(), then runs initView() and initData() in that order.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected ImmersionBar mImmersionBar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        // Created before initView so subclasses can configure the status bar there. The bar takes
        // effect only when a subclass calls init().
        mImmersionBar = ImmersionBar.with(this);
        initView();
        initData();
    }

    protected abstract int getLayoutId();

    protected abstract void initView();

    protected void initData() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passing this activity lets PermissionUtils check the pending permissions against it.
        // Other request codes are ignored there.
        PermissionUtils.onRequestPermissionsResult(this, requestCode);
    }

    protected void visible(View... views) {
        setVisibility(View.VISIBLE, views);
    }

    protected void invisible(View... views) {
        setVisibility(View.INVISIBLE, views);
    }

    protected void gone(View... views) {
        setVisibility(View.GONE, views);
    }

    /**
     * Package-private so BaseFragment can reuse it. Null entries are skipped, so a view missing
     * from the layout causes no error.
     */
    static void setVisibility(int visibility, View... views) {
        for (View view : views) {
            if (view != null) {
                view.setVisibility(visibility);
            }
        }
    }
}
