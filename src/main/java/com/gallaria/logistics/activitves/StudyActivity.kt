/*
 * Training hub screen reached through the ARouter path ARouterImpl.ACTIVITY_TRAIN_MAIN, showing
 * study, exam and meeting image entries. onCreate sets the layout, title and click listeners, and
 * all navigation goes through onClick.
 */
package com.gallaria.logistics.activitves

import com.alibaba.android.arouter.facade.annotation.Route
import com.gallaria.logistics.api.ARouterImpl

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import com.gallaria.logistics.R
import com.gallaria.logistics.base.BaseActivity

@Route(path = ARouterImpl.ACTIVITY_TRAIN_MAIN)
class StudyActivity : BaseActivity(),View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_study)
        initData()
        initTitle()
        initView()
    }

    private fun initTitle() {
        showTitle("我的培训")
    }

    private fun initView() {
        findViewById<ImageView>(R.id.iv_study).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_exam).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_meeting).setOnClickListener(this)
    }

    private fun initData() {

    }

    /**
     * The study and exam entries both open StudyTabActivity. The meeting entry is wired to this
     * listener but has no branch, so tapping it does nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_study -> {
                startActivity(Intent(this, StudyTabActivity::class.java))
            }
            R.id.iv_exam -> {
                startActivity(Intent(this, StudyTabActivity::class.java))
            }
        }
    }
}
