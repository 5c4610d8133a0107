/*
 * Shows one day's trips, with a day-by-day date stepper and a header of trip statistics.
 * travelDate starts as today in yyyy-MM-dd. The arrow buttons shift it by one day through the
 * shared calendar, update tv_time and call list() again. The right arrow is disabled while the
 * date is today, so stepping stops at the current day. route() loads the header once at start-up.
 * Tapping a row opens RouteActivity with that row's Route.Result. Each network callback posts its
 * view changes with runOnUiThread.
 */
package com.gallaria.logistics.activitves

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.gallaria.logistics.R
import com.gallaria.logistics.adapter.RouteAdapter
import com.gallaria.logistics.base.BaseActivity
import com.gallaria.logistics.config.Constant
import com.gallaria.logistics.entrty.Route
import com.gallaria.logistics.entrty.RouteTitle
import com.gallaria.logistics.util.HttpUtils
import com.gallaria.logistics.util.StringUtils
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import kotlinx.android.synthetic.main.activity_route_list.*
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class RouteListActivity : BaseActivity() {

    /**
     * This list is shared with RouteAdapter. Each list() response clears and refills it, and the
     * click handler reads rows from it by position.
     */
    var mData: MutableList<Route.Result>? = ArrayList()
    private var mAdapter: RouteAdapter? = null
    /**
     * No locale or time zone is given, so device defaults apply. Comparing travelDate with
     * format(Date()) is how "today" is detected.
     */
    val dateFormat = SimpleDateFormat("yyyy-MM-dd")
    var travelDate: String? = dateFormat.format(Date())
    /**
     * Both stepping methods first reset this from the parsed travelDate, so earlier adds never
     * carry over.
     */
    val calendar = Calendar.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_route_list)
        showTitle("行程")
        initData()
        initView()
    }

    private fun initData() {

    }

    private fun initView() {
        tv_time.text = travelDate
        tv_route_right.setOnClickListener {
            addDate()
        }
        tv_route_left.setOnClickListener {
            minusDate()
        }

        mAdapter = RouteAdapter(this, mData)
        mRecyclerView.adapter = mAdapter
        mRecyclerView.layoutManager = LinearLayoutManager(this)
        mAdapter?.setOnItemClickLitener(object : RouteAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                // The row is read from mData at click time, so it belongs to the date whose
                // results were loaded last.
                val intent = Intent(this@RouteListActivity, RouteActivity::class.java).putExtra("route", mData!![position])
                startActivity(intent)
            }

            override fun onItemLongClick(view: View, position: Int) {
            }
        })
        // route() loads the header statistics only here. list() also runs again on every date
        // change. Only route() shows the loading dialog.
        route()
        list()
    }

    /**
     * If travelDate already equals today, this only greys out and disables the arrow. Otherwise it
     * moves one day forward and reloads. If that step lands on today, it also disables the arrow;
     * for example, stepping from yesterday shows today and greys the button.
     */
    private fun addDate() {
        if (travelDate == dateFormat.format(Date())) {
            tv_route_right.setBackgroundResource(R.mipmap.ic_gray_right)
            tv_route_right.isEnabled = false
        } else {
            calendar.time = dateFormat.parse(travelDate)
            // Calendar.add carries over month and year boundaries. For example, the last day of a
            // month plus one becomes the first day of the next month.
            calendar.add(Calendar.DATE, 1)
            travelDate = dateFormat.format(calendar.time)
            tv_time.text = travelDate
            //加一天
            list()
            if (travelDate == dateFormat.format(Date())) {
                tv_route_right.setBackgroundResource(R.mipmap.ic_gray_right)
                tv_route_right.isEnabled = false
            }
        }
    }

    /**
     * Stepping back has no lower limit. The resulting date is always before today, so the right
     * arrow is re-enabled with its normal icon.
     */
    private fun minusDate() {
        calendar.time = dateFormat.parse(travelDate)
        calendar.add(Calendar.DATE, -1)
        travelDate = dateFormat.format(calendar.time)
        tv_time.text = travelDate
        //减一天
        list()
        tv_route_right.setBackgroundResource(R.mipmap.icon_right)
        tv_route_right.isEnabled = true
    }


    private fun list() {
        val client = OkHttpClient()
        // Asks for the selected startDate with page 1 and page size 100. HttpUtils.doGet() is
        // appended twice: once after the date and once after the paging values.
        val request = Request.Builder().url(Constant.getServerPath().toString()+"/travel/newlist?&startDate="+travelDate
                +HttpUtils.doGet()+"&pageIndex=1&pageSize=100"+HttpUtils.doGet()).get().build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {

            }

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    val gson = Gson()
                    val route: Route? = gson.fromJson(response.body!!.string(), Route::class.java)
                    if (route != null) {
                        // The list the adapter reads is replaced and the adapter refreshed on the UI
                        // thread, because the callback runs on an OkHttp worker thread. The list is
                        // cleared before adding, so after each date change it holds only that date's
                        // results.
                        runOnUiThread {
                            mData?.clear()
                            route.data?.result?.let { mData?.addAll(it) }
                            mAdapter?.notifyDataSetChanged()
                        }
                    } else {
                        runOnUiThread {
                            Toast.makeText(applicationContext, "", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        })
    }


    /**
     * Fetches the summary statistics (mileage, duration, average speed) shown above the list. It
     * does not depend on travelDate.
     */
    private fun route() {
        showLoadDialog("加载中...")

        val client = OkHttpClient()
        val request = Request.Builder().url(Constant.getServerPath().toString()+"/travel/stat?" + HttpUtils.doGet()).get().build()
        client.newCall(request).enqueue(object : Callback {
            // On a network error the dialog is dismissed and an error toast is shown on the UI
            // thread.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    cancelLoadDialog()
                    Toast.makeText(applicationContext, "网络出错啦", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                cancelLoadDialog()
                if (response.isSuccessful) {
                    val gson = Gson()
                    val title: RouteTitle? = gson.fromJson(response.body!!.string(), RouteTitle::class.java)
                    if (title != null) {
                        runOnUiThread {
                            // Each value is passed through StringUtils.showString even when data
                            // is null, so a null field is handed to it as null.
                            tv_route_mileage.text = StringUtils.showString(title.data?.mileages)
                            tv_route_time.text = StringUtils.showString(title.data?.duration)
                            tv_route_speed.text = StringUtils.showString(title.data?.averageSpeed)

                        }
                    } else {
                        runOnUiThread {
                            Toast.makeText(applicationContext, "", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        })
    }
}
