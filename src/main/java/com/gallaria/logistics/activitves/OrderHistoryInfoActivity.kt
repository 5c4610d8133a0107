/*
 * Shows one dispatch order's cost summary and its list of per-task costs, using the "id" extra as
 * the order key. onCreate reads the id first, then initView wires the list and starts two
 * independent GET requests. One request fills the summary text views; the other appends Work.Data
 * rows to mData and refreshes the adapter. Both responses arrive on OkHttp threads and reach the
 * views only through runOnUiThread. Tapping a row opens CostInfoActivity for that row's
 * deliveryTaskId.
 */
package com.gallaria.logistics.activitves

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.gallaria.logistics.R
import com.gallaria.logistics.adapter.WorkAdapter
import com.gallaria.logistics.base.BaseActivity
import com.gallaria.logistics.config.Constant
import com.gallaria.logistics.entrty.HistoryInfo
import com.gallaria.logistics.entrty.Work
import com.gallaria.logistics.util.HttpUtils
import com.gallaria.logistics.util.StringUtils
import kotlinx.android.synthetic.main.activity_order_history_info.*
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

class OrderHistoryInfoActivity : BaseActivity() {

    /**
     * This one list instance is handed to WorkAdapter and later appended to by list(); it is never
     * reassigned, so the adapter and the request share it.
     */
    var mData: MutableList<Work.Data>? = mutableListOf()
    private var mAdapter: WorkAdapter? = null
    /**
     * Set by initData before any request is built; if the extra is absent, string concatenation
     * puts the text "null" into both URLs.
     */
    var id: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_history_info)
        showTitle("订单信息")
        // Must come before initView, because initView fires the requests that embed id.
        initData()
        initView()

    }

    private fun initView() {
        mAdapter = WorkAdapter(this, mData)
        mRecyclerView.adapter = mAdapter
        mRecyclerView.layoutManager = LinearLayoutManager(this)
        mAdapter!!.setOnItemClickLitener(object : WorkAdapter.OnItemClickListener {

            override fun onItemClick(view: View, position: Int) {
                val intent = Intent(this@OrderHistoryInfoActivity, CostInfoActivity::class.java)
                // position indexes mData, so the row and the adapter's data must line up; the !!
                // throws if that entry is null.
                intent.putExtra("id", mData?.get(position)!!.deliveryTaskId)
                startActivity(intent)
            }

            override fun onItemLongClick(view: View, position: Int) {

            }

        })
        // The two requests complete in no fixed order, which does not matter because each writes
        // only to its own views.
        taskInfo()
        list()
    }

    private fun initData() {
        id = intent.getStringExtra("id")
    }

    private fun taskInfo() {
        val okHttpClient = OkHttpClient()
        val request: Request = Request.Builder()
            .url(Constant.getServerPath().toString() + "/order/ordercost?&dispatchOrderId=" + id + HttpUtils.doGet())
            .get()
            .build()
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {}

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    val gson = Gson()
                    // The body can be read only once, so it is parsed straight into HistoryInfo
                    // here.
                    val allTask: HistoryInfo = gson.fromJson(response.body!!.string(), HistoryInfo::class.java)
                    if (allTask != null) {
                        runOnUiThread {

                            // Each value passes through StringUtils.showString before a unit
                            // suffix is appended, so a null field in data still yields a label
                            // with its unit.
                            tv_number.text = "${StringUtils.showString(allTask.data?.outCarNumber)}辆"
                            tv_deliver_weight.text = "${StringUtils.showString(allTask.data?.totalDeliveryAmount)}吨"
                            tv_pick_weight.text = "${StringUtils.showString(allTask.data?.totalPickAmount)}吨"
                            tv_total_mileage.text = "理论里程：${StringUtils.showString(allTask.data?.mileages)}"
                            tv_total_fee.text = "加班费：${StringUtils.showString(allTask.data?.overtimeFee)}元"
                            tv_total_oil.text = "实际油耗："
                            tv_total_cost.text = "实际缴费：${StringUtils.showString(allTask.data?.totalCostAmount)}元"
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

    private fun list() {
        val okHttpClient = OkHttpClient()
        val request: Request = Request.Builder()
            .url(Constant.getServerPath().toString() + "/order/taskcost?&dispatchOrderId=" + id + HttpUtils.doGet())
            .get()
            .build()
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {}

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    val gson = Gson()
                    val allTask: Work = gson.fromJson(response.body!!.string(), Work::class.java)
                    if (allTask != null) {
                        // let runs even when data is null, so the inner check is what skips that
                        // case; toList copies the rows, for example 3 rows from the response grow
                        // mData by 3, and a second call would append them again.
                        allTask.data?.toList().let {
                            if (it != null) {
                                // The RecyclerView reads the list on the UI thread, so it is
                                // filled there too, just before the adapter is told.
                                runOnUiThread { mData?.addAll(it) }
                            }
                        }
                        // Posted after the addAll post from the same thread, so the main thread
                        // runs the append before the adapter is notified.
                        runOnUiThread {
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

}
