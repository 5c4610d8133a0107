/*
 * Shows the rule text passed under the "rule" extra in a single TextView titled 检查细则. initData
 * must run before initView so the text is already read when it is shown.
 */
package com.gallaria.logistics.activitves

import android.os.Bundle
import android.widget.TextView
import com.gallaria.logistics.R
import com.gallaria.logistics.base.BaseActivity

class VehicleCheckContentActivity : BaseActivity() {


    var ruleStr:String=""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vehicle_check_content)
        showTitle("检查细则")
        initData()
        initView()
    }


    private fun initView() {
        findViewById<TextView>(R.id.tv_rule).text=ruleStr
    }

    private fun initData() {
        ruleStr=intent.getStringExtra("rule")
    }
}
