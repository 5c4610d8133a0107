/*
 * Lists the courses of the training plan given by the PLAN_ID extra and opens the chosen course in
 * one of two video screens. getCourse fetches every course in a single GET (page 1, size 1000)
 * through OkHttp, then switches to the UI thread to fill the shared list or to set the
 * MultiStateView to EMPTY or ERROR. A sticky VideoEvent triggers the same reload. The activity
 * registers with EventBus in onCreate and unregisters in onDestroy.
 */
@file:Suppress("DEPRECATION_ERROR")
package com.gallaria.logistics.activitves

import com.alibaba.android.arouter.facade.annotation.Route
import com.gallaria.logistics.api.ARouterImpl

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.google.gson.Gson
import com.gallaria.logistics.R
import com.gallaria.logistics.adapter.CourseAdapter
import com.gallaria.logistics.api.Api
import com.gallaria.logistics.base.BaseActivity
import com.gallaria.logistics.entity.CourseEntity
import com.gallaria.logistics.event.VideoEvent
import com.gallaria.logistics.util.HttpUtils
import com.gallaria.logistics.widget.MultiStateView
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.IOException
import java.util.ArrayList

@Route(path = ARouterImpl.ACTIVITY_TRAIN_COURSE)
class CourseActivity : BaseActivity() {

    /**
     * The adapter holds this same list, so refreshData changes it in place and the adapter sees
     * the new items.
     */
    var mData: MutableList<CourseEntity.Result>? = ArrayList()
    var mAdapter: CourseAdapter? = null
    private var linearLayoutManager: LinearLayoutManager? = null
    private var planId: String = ""
    /**
     * page never changes, so only the first pageSize courses are ever loaded.
     */
    private var page: Int = 1
    private val pageSize: Int = 1000
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_course)
        // Because the subscription is sticky, a VideoEvent that EventBus still holds is delivered
        // as soon as the activity registers.
        EventBus.getDefault().register(this)
        showTitle("课程学习");
        initData()
        initView()
    }

    private fun initData() {
        // The launching route must pass PLAN_ID; without it, !! throws here.
        planId = intent.getStringExtra("PLAN_ID")!!
    }

    private fun initView() {
        mAdapter = CourseAdapter(this, mData)
        mAdapter?.setOnItemClickLitener(object : CourseAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                // position indexes mData, the same list the adapter shows.
                startVideo(mData?.get(position)!!)
            }

            override fun onItemLongClick(view: View, position: Int) {

            }
        })
        findViewById<RecyclerView>(R.id.rv_course).adapter = mAdapter
        linearLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rv_course).layoutManager = linearLayoutManager
        getCourse()
    }

    fun getCourse() {
        var client = OkHttpClient()
        var request = Request.Builder()
                .url(Api.API_TRAINING_COURSE + "?id=" + planId + "&page=" + page + "&size=" + pageSize + HttpUtils.doGet())
                .get()
                .build()
        client.newCall(request)?.enqueue(object : Callback {
            //请求失败
            override fun onFailure(call: Call, e: IOException) {
                // OkHttp callbacks run off the main thread, so the toast goes through
                // runOnUiThread. The view state is left unchanged on failure.
                runOnUiThread(Runnable {
                    Toast.makeText(
                            applicationContext,
                            "服务出错啦",
                            Toast.LENGTH_SHORT
                    ).show()
                })


            }

            //请求成功
            override fun onResponse(call: Call, response: Response) {
                // A non-successful HTTP status is dropped silently, with no toast and no state
                // change.
                if (response.isSuccessful) {
                    var responseData = response.body()!!.string()
                    val data = Gson().fromJson<CourseEntity>(responseData, CourseEntity::class.java)
                    // A null data object is treated as an error; data with an empty result is
                    // shown as EMPTY instead.
                    if (data.data != null) {
                        runOnUiThread(Runnable {
                            findViewById<MultiStateView>(R.id.ms_view)?.viewState = MultiStateView.ViewState.CONTENT

                            // For example, an empty result shows EMPTY, while three results switch
                            // to CONTENT and replace the list.
                            if (data.data!!.result != null && data.data!!.result!!.size != 0) {
                                refreshData(data.data!!.result!!)

                            } else {
                                findViewById<MultiStateView>(R.id.ms_view)?.viewState = MultiStateView.ViewState.EMPTY
                            }
                        })
                    } else {
                        /*
                     * 有报错的时候显示的文本设置
                     */
                        runOnUiThread(Runnable {

                            findViewById<MultiStateView>(R.id.ms_view)?.viewState = MultiStateView.ViewState.ERROR
                            (findViewById<MultiStateView>(R.id.ms_view)?.findViewById<ImageView>(R.id.iv_empty) as ImageView).setOnClickListener(object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    getCourse()
                                }
                            })
                            Toast.makeText(
                                    applicationContext,
                                    data.error?.reason,
                                    Toast.LENGTH_SHORT
                            ).show()

                        })
                    }
                }
            }
        })
    }


    /**
     * Replaces the whole list rather than appending, so a reload never duplicates items.
     */
    fun refreshData(data: List<CourseEntity.Result>) {
        mData?.clear()
        mData?.addAll(data)
        mAdapter!!.notifyDataSetChanged()
    }

    private fun startVideo(data: CourseEntity.Result) {
        // sourceType "triple" routes to "/train/video"; any other value, including null, routes to
        // "/train/nova/video".
        if (data.sourceType == "triple") {
            ARouter.getInstance().build("/train/video")
                    .withString("PLAN_ID", data.planId)
                    .withString("COURSE_ID", data.id)
                    .withInt("PLAN_DURATION", data.planDuration!!)
                    .navigation()
        } else {
            ARouter.getInstance().build("/train/nova/video")
                    .withString("PLAN_ID", data.planId)
                    .withString("COURSE_ID", data.id)
                    .withInt("PLAN_DURATION", data.planDuration!!)
                    .withInt("planStudyDuration", mData!!.sumOf { it.studyDuration!! })
                    .navigation()
        }
    }

    /**
     * Runs on the main thread and reloads the list; the network call itself stays asynchronous.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(event: VideoEvent) {
        getCourse()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering stops EventBus from holding a reference to the destroyed activity.
        EventBus.getDefault().unregister(this)
    }
}
