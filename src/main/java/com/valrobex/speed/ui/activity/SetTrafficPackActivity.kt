/*
 * Lets the user set a traffic plan's limit and the day of the month it starts, both kept as Ints
 * in SPUtil under LIMIT and START_DAY. initView shows each stored value in its field's hint, and
 * the save button checks both entries before writing them and closing the screen.
 */
package com.valrobex.speed.ui.activity

import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.feisukj.base.baseclass.BaseActivity
import com.feisukj.base.util.SPUtil
import com.feisukj.base.util.ToastUtil
import com.gyf.barlibrary.ImmersionBar
import com.valrobex.speed.NstConstant.LIMIT
import com.valrobex.speed.NstConstant.START_DAY
import com.valrobex.speed.R

class SetTrafficPackActivity : BaseActivity() {


    override fun getLayoutId(): Int = R.layout.activity_set_traffic_pack

    override fun initView() {
        mImmersionBar.statusBarColor(android.R.color.transparent).init()
        // A stored 0 is read as no value set, so a limit or start day of 0 never appears in a
        // hint.
        if (SPUtil.getInstance().getInt(LIMIT) == 0) {
            findViewById<EditText>(R.id.et_traffic).hint = "请设置套餐限额"
        } else {
            findViewById<EditText>(R.id.et_traffic).hint = "当前套餐限额为:" + SPUtil.getInstance().getInt(LIMIT)
        }
        if (SPUtil.getInstance().getInt(START_DAY) == 0) {
            findViewById<EditText>(R.id.et_correction).hint = "请设置套餐开始日"
        } else {
            findViewById<EditText>(R.id.et_correction).hint = "当前套餐开始日为:" + SPUtil.getInstance().getInt(START_DAY)
        }
        findViewById<TextView>(R.id.save).setOnClickListener {
            // The limit and the start day are stored only once the entry is accepted; a rejected
            // entry leaves the stored plan as it was and the screen open.
            // Text that is no Int, such as a limit too long for one, counts as 0 and is rejected.
            if ("" != findViewById<EditText>(R.id.et_traffic).text.toString()) {
                // Only text of length zero counts as empty here; a field holding just spaces
                // passes and is then turned away by the range check below.
                if ("" != findViewById<EditText>(R.id.et_correction).text.toString()) {
                    // Accepted only when the limit is at least 1 and the day lies in 1..31. A day
                    // of 0 or 32 is rejected, while 31 is accepted even though some months are
                    // shorter.
                    if ((findViewById<EditText>(R.id.et_traffic).text.toString().toIntOrNull() ?: 0) > 0 && (findViewById<EditText>(R.id.et_correction).text.toString().toIntOrNull() ?: 0) > 0 && (findViewById<EditText>(R.id.et_correction).text.toString().toIntOrNull() ?: 0) <= 31) {
                        // toInt() cannot throw here, because the check above has already parsed
                        // both texts as Ints greater than 0.
                        SPUtil.getInstance().putInt(LIMIT, findViewById<EditText>(R.id.et_traffic).text.toString().toInt())
                        SPUtil.getInstance().putInt(START_DAY, findViewById<EditText>(R.id.et_correction).text.toString().toInt())
                        ToastUtil.showToast("保存成功")
                        finish()
                    } else {
                        ToastUtil.showToast("设置数据有误")
                    }
                } else {
                    ToastUtil.showToast("套餐开始日不可为空")
                }
            } else {
                ToastUtil.showToast("套餐限额不可为空")
            }
        }

        findViewById<ImageView>(R.id.title_back).setOnClickListener {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        ImmersionBar.with(this).destroy()
    }

}
