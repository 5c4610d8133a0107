/*
 * Lists the user's past orders. initView binds an OrderHistoryAdapter over mData to the
 * RecyclerView and then starts list(), which fetches page 1 with size 100 from /order/history and
 * parses the JSON into History. The parsed entries are appended to mData on the UI thread, and
 * then the adapter is notified. Tapping a row opens OrderHistoryInfoActivity with that row's
 * dispatchOrderId. A loading dialog covers the request from start to reply.
 */
@file:Suppress("DEPRECATION_ERROR")
package com.gallaria.logistics.activitves

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.gallaria.logistics.R
import com.gallaria.logistics.adapter.OrderHistoryAdapter
import com.gallaria.logistics.base.BaseActivity
import com.gallaria.logistics.config.Constant
import com.gallaria.logistics.entrty.History
import com.gallaria.logistics.util.HttpUtils

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class OrderHistoryActivity : BaseActivity() {
    /**
     * The adapter gets this list in initView; list() adds to it rather than replacing it, so rows
     * appear only after notifyDataSetChanged.
     */
    var mData:MutableList<History.Data>? = ArrayList()
    private var mAdapter:OrderHistoryAdapter?=null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_history)
        showTitle("历史订单")
        initView()
    }
    private fun initView(){
        // The adapter and the click listener are set up before list() runs, so the reply always
        // has an adapter to notify.
        mAdapter = OrderHistoryAdapter(this, mData);
        findViewById<RecyclerView>(R.id.mRecyclerView).adapter = mAdapter;
        findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager = LinearLayoutManager(this)
        mAdapter!!.setOnItemClickLitener(object : OrderHistoryAdapter.OnItemClickListener {
            override fun onItemClick(view: View?, position: Int) {
                val intent = Intent(this@OrderHistoryActivity, OrderHistoryInfoActivity::class.java)
                // The position indexes mData, the same list the adapter shows.
                startActivity(intent.putExtra("id", mData?.get(position)!!.dispatchOrderId))
            }
            override fun onItemLongClick(view: View?, position: Int) {
            }
        })
        list();
    }

    private fun list(){
        showLoadDialog("加载中...")
        val client = OkHttpClient()
        // Only the first 100 entries are asked for; no later page is ever requested. The text from
        // HttpUtils.doGet() is appended after the size parameter.
        val request = Request.Builder().url(Constant.getServerPath().toString() + "/order/history?page=1&size=100" +
                HttpUtils.doGet()).get().build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    cancelLoadDialog()
                    Toast.makeText(applicationContext, "网络出错啦", Toast.LENGTH_SHORT).show()
                }
            }
            override fun onResponse(call: Call, response: Response) {
                cancelLoadDialog()

                // A non-2xx reply only closes the loading dialog; the list stays empty and nothing
                // is shown.
                if (response.isSuccessful) {

                    val gson = Gson()
                    val msg: History = gson.fromJson(
                        response.body()!!.string(),
                        History::class.java
                    )
                    // Gson returns null for an empty body, which leads to the else branch.
                    if (msg != null) {
                        var data: List<History.Data>?= msg?.data
                        if (data != null) {
                            // The RecyclerView reads the list on the UI thread, so it is filled
                            // there too, just before the adapter is told.
                            runOnUiThread { mData?.addAll(data) }
                        }
                        // Runnables posted with runOnUiThread from one thread run in order, so
                        // this notify follows the addAll above. When data is null it still runs,
                        // and the list stays as it was.
                        runOnUiThread({
                            mAdapter?.notifyDataSetChanged()
                        })
                    }else{
                        runOnUiThread({
                            Toast.makeText(applicationContext,"", Toast.LENGTH_SHORT).show()
                        })
                    }
                }
            }
        })
    }

}
