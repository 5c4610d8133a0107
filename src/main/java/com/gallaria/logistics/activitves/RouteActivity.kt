/*
 * Shows one trip summary passed in as a serialized Route.Result under "route", and loads that
 * trip's events into a list. initView fills the text views from the trip and computes the average
 * speed. It then wires an EventAdapter over mData and calls list(), which fetches one page of
 * events, appends them to mData and refreshes the adapter on the UI thread. Tapping an event opens
 * RouteInfoActivity with the trip's deliveryTaskId and that event.
 */
@file:Suppress("DEPRECATION_ERROR")
package com.gallaria.logistics.activitves

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.gallaria.logistics.R
import com.gallaria.logistics.adapter.EventAdapter
import com.gallaria.logistics.base.BaseActivity
import com.gallaria.logistics.config.Constant
import com.gallaria.logistics.entrty.Event
import com.gallaria.logistics.entrty.Route
import com.gallaria.logistics.util.HttpUtils

import java.io.IOException
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class RouteActivity: BaseActivity() {
    /**
     * Set once in initData; later reads use !!, so the trip must be present.
     */
    private var data : Route.Result? = null
    var mAdapter: EventAdapter? = null
    /**
     * Shared list: the adapter displays it, list() appends to it, and the click handler indexes
     * into it by position.
     */
    var mData: MutableList<Event.Data>? = ArrayList()
    /**
     * Formats clock time for the start and stop labels.
     */
    val dateFormat = SimpleDateFormat("HH:mm")
    val dateFormat2 = SimpleDateFormat("yyyy-MM-dd HH:mm")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_route)

        initData()

        initView()

    }

    private fun initData() {
        // The non-null cast throws if the intent has no "route" extra.
        data = intent.getSerializableExtra("route") as Route.Result
    }

    @SuppressLint("SetTextI18n")
    private fun initView() {

        findViewById<TextView>(R.id.tv_route_info_vin).text = "" + data!!.vin
        findViewById<TextView>(R.id.tv_route_info_mileage).text = "" + data!!.mileages
        // 时长按整分钟截断后换算为小时
        val h = ((data!!.endTime!! - data!!.startTime!!) / 1000 / 60).toDouble() / 60
        // Skips the division when mileage is 0 or the trip is under a minute (h = 0) and shows
        // "0". Example: 30 over 1.5 h shows "20.00", while 0.5 shows ".50" because "#.00" allows
        // no leading zero.
        if (data!!.mileages!! > 0 && h > 0) {
            findViewById<TextView>(R.id.tv_route_info_speed).text =
                "" + DecimalFormat("#.00").format(data!!.mileages!!.toDouble() / h)
        } else {
            findViewById<TextView>(R.id.tv_route_info_speed).text =
                0.toString()
        }
        findViewById<TextView>(R.id.tv_route_info_appraise).text = "" //评测结果

        // The duration text comes from the server as is and is not derived from the two
        // timestamps.
        findViewById<TextView>(R.id.tv_route_info_time).text = data!!.duration

        findViewById<TextView>(R.id.tv_route_info_start).text =
            "出车：" + dateFormat.format(Date(data!!.startTime!!))
        findViewById<TextView>(R.id.tv_route_info_driving).text = "行驶：" + data!!.duration
        findViewById<TextView>(R.id.tv_route_info_end).text =
            "停驶：" + dateFormat.format(Date(data!!.endTime!!))

        findViewById<TextView>(R.id.tv_route_info_start_address).text = data!!.startLocation
        findViewById<TextView>(R.id.tv_route_info_driving_address).text = data!!.receiverJudgement
        findViewById<TextView>(R.id.tv_route_info_end_address).text = data!!.endLocation

        //事件列表
        mAdapter = EventAdapter(this, mData)
        findViewById<RecyclerView>(R.id.mRecyclerView).adapter = mAdapter
        findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager = LinearLayoutManager(this)
        mAdapter?.setOnItemClickLitener(object : EventAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                // position indexes mData, the same list the adapter shows.
                startActivity(Intent(this@RouteActivity,RouteInfoActivity::class.java).putExtra("deliveryTaskId",data?.deliveryTaskId).putExtra("event", mData!!.get(position).event))
            }

            override fun onItemLongClick(view: View, position: Int) {
                TODO("not implemented")
            }
        })
        // Called after the adapter is attached, so notifyDataSetChanged in the callback updates
        // the visible list.
        list()
    }


    private fun list() {
        val client = OkHttpClient()
        // Requests only page 1 with at most 10 events, and HttpUtils.doGet() is appended both
        // before the paging fields and after them.
        val request = Request.Builder()
            .url(Constant.serverPath.toString() + "/travel/delivery/event/list?&deliveryTaskId=" + data?.deliveryTaskId + HttpUtils.doGet() + "&pageIndex=" + 1 + "&pageSize=" + 10 + HttpUtils.doGet())
            .get()
            .build()
        var eventList: Event
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {

            }

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    eventList = Gson().fromJson(response.body()!!.string(), Event::class.java)
                    if (eventList != null) {
                        if (eventList.data != null) {
                            // Appends to the list rather than replacing it, on the worker thread,
                            // before the UI-thread refresh.
                            mData?.addAll(eventList.data!!)
                        }
                        runOnUiThread {
                            mAdapter?.notifyDataSetChanged()
                        }
                    } else {
                        // Gson returns null for an empty body, and that case shows a toast with
                        // empty text.
                        runOnUiThread {
                            Toast.makeText(
                                applicationContext,
                                "",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            }
        })
    }
}
