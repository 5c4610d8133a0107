/*
 * Shows the cost breakdown of one delivery task in six fixed slots, each made of a label, an
 * amount and a three-column image grid. onCreate reads the task id from the launching Intent, then
 * initView binds a CostAdapter to each slot's list and calls list(). list() sends an asynchronous
 * GET for the task's costs, parses the JSON with Gson and fills the slots on the UI thread, in
 * order, from the first six entries. Each grid's adapter keeps the same list object that list()
 * later appends to, which is why a notify call is enough to show the images.
 */
package com.gallaria.logistics.activitves

import android.annotation.SuppressLint
import android.os.Bundle
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.gallaria.logistics.R
import com.gallaria.logistics.adapter.CostAdapter
import com.gallaria.logistics.base.BaseActivity
import com.gallaria.logistics.config.Constant
import com.gallaria.logistics.entrty.CostImage
import com.gallaria.logistics.util.HttpUtils
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class CostInfoActivity : BaseActivity() {

    /**
     * Task id from the "id" Intent extra; if the extra is absent it stays null and the request URL
     * carries "taskId=null", because Kotlin string concatenation renders null that way.
     */
    var id: String? = null

    private var mAdapter1: CostAdapter? = null
    /**
     * Each mDataN is handed to mAdapterN in initView and is only ever appended to, never replaced
     * or cleared, so the adapter and this field always share one list.
     */
    var mData1: MutableList<String> = ArrayList()
    private var mAdapter2: CostAdapter? = null
    var mData2: MutableList<String> = ArrayList()
    private var mAdapter3: CostAdapter? = null
    var mData3: MutableList<String> = ArrayList()
    private var mAdapter4: CostAdapter? = null
    var mData4: MutableList<String> = ArrayList()
    private var mAdapter5: CostAdapter? = null
    var mData5: MutableList<String> = ArrayList()
    private var mAdapter6: CostAdapter? = null
    var mData6: MutableList<String> = ArrayList()

    /**
     * initData must run before initView, because initView ends by calling list(), which builds its
     * URL from id.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cost_info)
        showTitle("费用详细")
        initData()
        initView()
    }

    private fun initData() {
        id = intent.getStringExtra("id")
    }

    /**
     * Slot N pairs mRecyclerViewN with mAdapterN and mDataN, and tv_feeN and et_feeN with the same
     * response entry; the grid lays out three items per row.
     */
    private fun initView() {
        mAdapter1 = CostAdapter(this, mData1)
        findViewById<RecyclerView>(R.id.mRecyclerView1).adapter = mAdapter1
        findViewById<RecyclerView>(R.id.mRecyclerView1).layoutManager = GridLayoutManager(this, 3)

        mAdapter2 = CostAdapter(this, mData2)
        findViewById<RecyclerView>(R.id.mRecyclerView2).adapter = mAdapter2
        findViewById<RecyclerView>(R.id.mRecyclerView2).layoutManager = GridLayoutManager(this, 3)

        mAdapter3 = CostAdapter(this, mData3)
        findViewById<RecyclerView>(R.id.mRecyclerView3).adapter = mAdapter3
        findViewById<RecyclerView>(R.id.mRecyclerView3).layoutManager = GridLayoutManager(this, 3)

        mAdapter4 = CostAdapter(this, mData4)
        findViewById<RecyclerView>(R.id.mRecyclerView4).adapter = mAdapter4
        findViewById<RecyclerView>(R.id.mRecyclerView4).layoutManager = GridLayoutManager(this, 3)

        mAdapter5 = CostAdapter(this, mData5)
        findViewById<RecyclerView>(R.id.mRecyclerView5).adapter = mAdapter5
        findViewById<RecyclerView>(R.id.mRecyclerView5).layoutManager = GridLayoutManager(this, 3)

        mAdapter6 = CostAdapter(this, mData6)
        findViewById<RecyclerView>(R.id.mRecyclerView6).adapter = mAdapter6
        findViewById<RecyclerView>(R.id.mRecyclerView6).layoutManager = GridLayoutManager(this, 3)

        list()
    }

    /**
     * Requests the costs for id and fills the slots; it is only called once, from initView, so the
     * grid lists start empty and no entry is appended twice.
     */
    private fun list() {
        showLoadDialog("加载中...")
        val client = OkHttpClient()
        // Constant.serverPath and HttpUtils.doGet() supply the host and the extra query text
        // appended after taskId.
        val request: Request = Request.Builder().url(Constant.serverPath.toString() + "/travel/delivery/task/cost?taskId=" + id + HttpUtils.doGet()).get().build()
        client.newCall(request).enqueue(object : Callback {
            @SuppressLint("NotifyDataSetChanged")
            override fun onResponse(call: Call, response: Response) {
                cancelLoadDialog()
                // On a non-2xx status nothing is parsed or shown; the loading dialog has already
                // been dismissed just above.
                if (response.isSuccessful) {
                    val gson = Gson()
                    // The body is read with string(), which consumes it, so it is read only this
                    // once; the !! throws if OkHttp gives no body.
                    val costImage: CostImage = gson.fromJson(response.body!!.string(), CostImage::class.java)
                    if (costImage != null) {
                        // OkHttp runs onResponse on a background thread, and the TextViews and
                        // adapters may only be touched on the main thread, so all view work is
                        // posted here.
                        runOnUiThread {
                            // 处理费用1
                            val list = costImage.data
                            // Each block fills slot k only when the list has more than k-1
                            // entries; for example, a response with 2 entries fills slots 1 and 2,
                            // while slots 3 to 6 keep their layout text and empty grids, and
                            // entries past the sixth are ignored.
                            if (list != null && list.isNotEmpty()) {
                                // item1
                                val item1 = list[0]!!
                                // Only the exact string "pick" gives the pickup prefix; any other
                                // stage, null included, gets the unload prefix before the cost
                                // type.
                                if (item1.stage == "pick") {
                                    findViewById<TextView>(R.id.tv_fee1).text = "取货" + item1.type
                                } else {
                                    findViewById<TextView>(R.id.tv_fee1).text = "卸货" + item1.type
                                }
                                // Shows the cost followed by the yuan unit.
                                findViewById<TextView>(R.id.et_fee1).text = item1.cost + "元"
                                // A null attachments field adds nothing, so that slot's grid stays
                                // empty.
                                item1.attachments?.toList()?.let { mData1.addAll(it) }
                            }
                            if (list != null && list.size > 1) {
                                val item2 = list[1]!!
                                if (item2.stage == "pick") {
                                    findViewById<TextView>(R.id.tv_fee2).text = "取货" + item2.type
                                } else {
                                    findViewById<TextView>(R.id.tv_fee2).text = "卸货" + item2.type
                                }
                                findViewById<TextView>(R.id.et_fee2).text = item2.cost + "元"
                                item2.attachments?.toList()?.let { mData2.addAll(it) }
                            }
                            if (list != null && list.size > 2) {
                                val item3 = list[2]!!
                                if (item3.stage == "pick") {
                                    findViewById<TextView>(R.id.tv_fee3).text = "取货" + item3.type
                                } else {
                                    findViewById<TextView>(R.id.tv_fee3).text = "卸货" + item3.type
                                }
                                findViewById<TextView>(R.id.et_fee3).text = item3.cost + "元"
                                item3.attachments?.toList()?.let { mData3.addAll(it) }
                            }
                            if (list != null && list.size > 3) {
                                val item4 = list[3]!!
                                if (item4.stage == "pick") {
                                    findViewById<TextView>(R.id.tv_fee4).text = "取货" + item4.type
                                } else {
                                    findViewById<TextView>(R.id.tv_fee4).text = "卸货" + item4.type
                                }
                                findViewById<TextView>(R.id.et_fee4).text = item4.cost + "元"
                                item4.attachments?.toList()?.let { mData4.addAll(it) }
                            }
                            if (list != null && list.size > 4) {
                                val item5 = list[4]!!
                                if (item5.stage == "pick") {
                                    findViewById<TextView>(R.id.tv_fee5).text = "取货" + item5.type
                                } else {
                                    findViewById<TextView>(R.id.tv_fee5).text = "卸货" + item5.type
                                }
                                findViewById<TextView>(R.id.et_fee5).text = item5.cost + "元"
                                item5.attachments?.toList()?.let { mData5.addAll(it) }
                            }
                            if (list != null && list.size > 5) {
                                val item6 = list[5]!!
                                if (item6.stage == "pick") {
                                    findViewById<TextView>(R.id.tv_fee6).text = "取货" + item6.type
                                } else {
                                    findViewById<TextView>(R.id.tv_fee6).text = "卸货" + item6.type
                                }
                                findViewById<TextView>(R.id.et_fee6).text = item6.cost + "元"
                                item6.attachments?.toList()?.let { mData6.addAll(it) }
                            }
                            // All six adapters are notified even when their slot got no entry;
                            // notifying an unchanged empty list simply redraws it.
                            mAdapter1?.notifyDataSetChanged()
                            mAdapter2?.notifyDataSetChanged()
                            mAdapter3?.notifyDataSetChanged()
                            mAdapter4?.notifyDataSetChanged()
                            mAdapter5?.notifyDataSetChanged()
                            mAdapter6?.notifyDataSetChanged()
                        }
                    } else {
                        runOnUiThread {

                        }
                    }
                }
            }

            // Called on network or I/O failure, including a cancelled call; it closes the dialog
            // and shows a toast on the main thread, and the slots stay empty.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    cancelLoadDialog()
                    toast("网络出错啦")
                }
            }
        })
    }
}
