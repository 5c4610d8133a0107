/*
 * Shows the attachments recorded for one event of a delivery task. initData reads the task id and
 * event from the launching intent. initView binds a RecyclerView to mData through
 * EventInfoAdapter, then calls list(). list() fetches the data with OkHttp and appends the parsed
 * entries to that same list. initData has to run first, because list() builds its URL from those
 * two fields.
 */
package com.gallaria.logistics.activitves

import android.os.Bundle
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.gallaria.logistics.R
import com.gallaria.logistics.adapter.EventInfoAdapter
import com.gallaria.logistics.base.BaseActivity
import com.gallaria.logistics.config.Constant
import com.gallaria.logistics.entrty.EventInfo
import com.gallaria.logistics.util.HttpUtils
import java.io.IOException
import kotlinx.android.synthetic.main.activity_route_info.*
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class RouteInfoActivity : BaseActivity() {

    var deliveryTaskId: String? = null
    var event: String? = null

    /**
     * The adapter holds this same list instance. Responses append to it rather than replace it, so
     * notifyDataSetChanged is enough to show them.
     */
    var mData: MutableList<EventInfo.Data>? = ArrayList()
    private var mAdapter: EventInfoAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_route_info)
        showTitle("个人信息")
        // initView triggers the request, so the intent extras must already be read here.
        initData()
        initView()
    }

    private fun initData() {
        deliveryTaskId = intent.getStringExtra("deliveryTaskId")
        event = intent.getStringExtra("event")
    }

    private fun initView() {

        mAdapter = EventInfoAdapter(this, mData)
        mRecyclerView.adapter = mAdapter
        mRecyclerView.layoutManager = LinearLayoutManager(this)

        list()

    }
    private fun list() {
        showLoadDialog("加载中...")

        val client = OkHttpClient()
        // The query string is built by plain concatenation: the server path, the endpoint, the two
        // intent values, then whatever HttpUtils.doGet() returns, appended as is.
        val request = Request.Builder().url(Constant.getServerPath().toString()+"/travel/delivery/event/attachment?&"+"deliveryTaskId="+deliveryTaskId+"&event="+event
                +HttpUtils.doGet()).get().build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {

            }

            // OkHttp calls this on a worker thread, so parsing happens here and only the adapter
            // refresh and the toast are posted with runOnUiThread.
            override fun onResponse(call: Call, response: Response) {
                cancelLoadDialog()
                if (response.isSuccessful) {
                    val gson = Gson()
                    // Gson's fromJson returns null for an empty body, which leads to the else
                    // branch. A null data field skips the addAll and leaves the list unchanged.
                    val info: EventInfo? = gson.fromJson(response.body!!.string(), EventInfo::class.java)
                    if (info != null) {
                        info.data?.let { mData?.addAll(it) }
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
