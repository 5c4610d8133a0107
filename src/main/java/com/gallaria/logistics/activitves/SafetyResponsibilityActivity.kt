/*
 * Displays the safety responsibility document as an image. initView sets the title and has Glide
 * load from the server path into iv_safety_responsibility, with ic_default_image shown until the
 * load finishes.
 */
package com.gallaria.logistics.activitves

import android.os.Bundle
import com.bumptech.glide.Glide
import com.gallaria.logistics.R
import com.gallaria.logistics.base.BaseActivity
import com.gallaria.logistics.config.Constant
import kotlinx.android.synthetic.main.activity_safety_responsibility.*

class SafetyResponsibilityActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_safety_responsibility)
        initData()
        initView()
    }

    private fun initView() {
        showTitle("安全责任书")
        // Glide.with(this) binds the load to this activity's lifecycle.
        Glide.with(this)
            .load("" + Constant.getServerPath())
            .placeholder(R.drawable.ic_default_image)
            .into(iv_safety_responsibility)
    }

    private fun initData() {
    }
}
