/*
 * Shows the medical report screen: onCreate sets the title and the layout, then Glide loads the
 * image at Constant.getServerPath() into iv_user_medical, with a default image shown while it
 * loads or if loading fails.
 */
package com.gallaria.logistics.activitves

import android.os.Bundle
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.gallaria.logistics.R
import com.gallaria.logistics.base.BaseActivity
import com.gallaria.logistics.config.Constant

class MedicalActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_medical)
        showTitle("体检报告")
        initData()
        initView()
    }

    private fun initData() {

    }

    private fun initView() {
        Glide.with(this).load("" + Constant.getServerPath()).placeholder(R.drawable.ic_default_image).into(findViewById<ImageView>(R.id.iv_user_medical))

    }

}
