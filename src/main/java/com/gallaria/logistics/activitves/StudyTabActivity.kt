/*
 * Hosts a tabbed ViewPager whose pages come from SectionsPagerAdapter, sets the screen title, and
 * can open a bottom popup for choosing a start and end date. In the popup, each date field opens a
 * DatePickerDialog and writes the pick into dateStart or dateEnd as year-month-day text. The
 * confirm button posts both strings as a sticky DateEvent on EventBus. While the popup is up the
 * window is dimmed to half alpha, and any dismissal restores it. mYear, mMonth and mDay are shared
 * by both pickers, so each picker opens on the last date chosen in either.
 */
package com.gallaria.logistics.activitves

import com.alibaba.android.arouter.facade.annotation.Route
import com.gallaria.logistics.api.ARouterImpl

import android.app.DatePickerDialog
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.DatePicker
import android.widget.PopupWindow
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.gallaria.logistics.R
import com.gallaria.logistics.adapter.SectionsPagerAdapter
import com.gallaria.logistics.base.BaseActivity
import com.gallaria.logistics.event.DateEvent

import org.greenrobot.eventbus.EventBus

@Route(path = ARouterImpl.ACTIVITY_TRAIN_PLAN)
class StudyTabActivity : BaseActivity() {
    /**
     * Built fresh by timeDialog; the listeners dereference it with !!, so they rely on timeDialog
     * having assigned it first.
     */
    var pw: PopupWindow? = null

    /**
     * Last picked date, kept as DatePicker reports it, with a zero-based month; used as the
     * initial date for the next picker.
     */
    var mYear:Int = 0
    var mMonth:Int = 0
    var mDay:Int = 0
    /**
     * Text sent in DateEvent; each stays empty until its own picker sets a date.
     */
    var dateStart:String = ""
    var dateEnd:String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_study_tab)
        val pagerAdapter = SectionsPagerAdapter(this, supportFragmentManager)
        val viewPager: ViewPager = findViewById(R.id.view_pager)
        viewPager.adapter = pagerAdapter
        val tabs: TabLayout = findViewById(R.id.tabs)
        // Tabs are generated from the adapter's pages and stay in sync with swipes.
        tabs.setupWithViewPager(viewPager)
        initTitle()
        initView()
    }

    private fun initTitle() {
        showTitle("我的培训")
    }

    private fun initView(){
    }

    private fun timeDialog(){
        val contentView = layoutInflater.inflate(R.layout.dialog_time, null)
        // Passing true makes the popup focusable, so it takes touches and key events while shown.
        pw = PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,true)
        // 确定
        val btnCheck = contentView.findViewById<Button>(R.id.btn_check)
        btnCheck.setOnClickListener(View.OnClickListener {
            pw!!.dismiss()
            // Posted sticky, so a subscriber that registers later still gets the latest range;
            // dismiss() also fires the dismiss listener, which restores alpha.
            EventBus.getDefault().postSticky(DateEvent(dateStart, dateEnd))
        })
        //离开按钮点击
        val btnLeave = contentView.findViewById<Button>(R.id.btn_leave)
        btnLeave.setOnClickListener(View.OnClickListener {
            pw!!.dismiss()
            bgAlpha(1f)
        })

        val tvStartTime = contentView.findViewById<TextView>(R.id.tv_start_time)

        val tvEndTime = contentView.findViewById<TextView>(R.id.tv_end_time)

        tvStartTime.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // 显示日期选择对话框
                val dialog = DatePickerDialog(this@StudyTabActivity, object : DatePickerDialog.OnDateSetListener {
                    override fun onDateSet(picker: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
                        mYear = year
                        mMonth = month
                        mDay = dayOfMonth

                        // Month is incremented because DatePicker months are zero-based, and
                        // nothing is zero-padded: month 0, day 5 yields "...-1-5".
                        dateStart = (mYear).toString() + "-" + (mMonth + 1).toString() + "-" + mDay
                        tvStartTime.setText(dateStart)

                    }
                }, mYear, mMonth, mDay)
                dialog.show()
            }

        })

        tvEndTime.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // 显示日期选择对话框
                val dialog = DatePickerDialog(this@StudyTabActivity, object : DatePickerDialog.OnDateSetListener {
                    override fun onDateSet(picker: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
                        mYear = year
                        mMonth = month
                        mDay = dayOfMonth

                        // Same format as dateStart; the two dates are not compared, so an end
                        // before the start is posted unchanged.
                        dateEnd = (mYear).toString() + "-" + (mMonth + 1).toString() + "-" + mDay
                        tvEndTime.setText(dateEnd)

                    }
                }, mYear, mMonth, mDay)
                dialog.show()
            }
        })

        // 设置PopupWindow退出监听
        pw!!.setOnDismissListener {
            bgAlpha(1f)
        }
        pw!!.setOutsideTouchable(false)
        pw!!.setBackgroundDrawable(BitmapDrawable())
        pw!!.showAtLocation(findViewById<View>(R.id.parent), Gravity.BOTTOM, 0, 0)
        // Dims after showing, so the popup is already on screen when the activity window darkens.
        bgAlpha(0.5f)
    }

    /**
     * Alpha applies to the whole activity window, from 0 (transparent) to 1 (opaque); the
     * attributes must be reassigned for the change to take effect.
     */
    private fun bgAlpha(alpha: Float) {
        // 设置背景颜色变暗
        val lp: WindowManager.LayoutParams = window.attributes
        lp.alpha = alpha
        window.attributes = lp
    }
}
