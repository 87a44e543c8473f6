/*
 * Returns the layout to show and, in initView, feeds the chart view found in it eight sample
 * values, one addData call each, in the order listed.
 */
package com.valrobex.speed.ui.activity;

import com.feisukj.base.baseclass.BaseActivity;
import com.valrobex.speed.R;
import com.valrobex.speed.view.MyLineChartView;

/**
 * 测试，主要用于组件测试
 */
public class TestActivity extends BaseActivity {
    @Override
    protected int getLayoutId() {
        return R.layout.activity_test_plan;
    }

    @Override
    protected void initView() {
        MyLineChartView view = findViewById(R.id.chart);
        view.addData(20);
        view.addData(25);
        view.addData(15);
        view.addData(36);
        view.addData(45);
        view.addData(5);
        view.addData(2);
        view.addData(100);
    }
}
