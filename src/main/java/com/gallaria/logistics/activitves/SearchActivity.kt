/*
 * Shows a driver the vehicles they can bind: on creation it loads the driver's bound-vehicle
 * history into a shared list, and a search replaces that list with the single vehicle matching the
 * typed number. Both requests are enqueued on OkHttp, so their callbacks run off the UI thread and
 * post every list change and adapter refresh back to it. initView builds the adapter over mData
 * before the history request starts, so that callback's refresh reaches the list. Starting a
 * search cancels the history call, so history rows cannot be appended after the search result.
 */
package com.gallaria.logistics.activitves

import com.alibaba.android.arouter.facade.annotation.Route
import com.gallaria.logistics.api.ARouterImpl

import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.Gson
import com.gallaria.logistics.R
import com.gallaria.logistics.adapter.SearchAdapter
import com.gallaria.logistics.base.BaseActivity
import com.gallaria.logistics.config.Constant
import com.gallaria.logistics.entity.Search
import com.gallaria.logistics.entity.Vehicle
import com.gallaria.logistics.util.HttpUtils
import com.gallaria.logistics.util.StringUtils

import java.io.IOException

import kotlinx.android.synthetic.main.activity_search.*

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

@Route(path = ARouterImpl.ACTIVITY_DRIVER_SEARCH)
class SearchActivity : BaseActivity() {

    /**
     * Created in initView; until then it is null and every refresh through ?. does nothing.
     */
    private var mAdapter: SearchAdapter? = null
    /**
     * Shared by both requests and the adapter; it is changed only on the UI thread, together with
     * the adapter refresh.
     */
    var mData: MutableList<Search.Result>? = ArrayList()
    /** The bound-history request; a search cancels it, so its answer cannot follow the result. */
    private var historyCall: Call? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        showTitle("绑定车辆")
        initData()
        initView()
        vehicleBindHistory()
    }

    private fun initView() {
        // The adapter holds the same list object as mData, so clears and adds in the callbacks
        // appear after notifyDataSetChanged.
        mAdapter = SearchAdapter(this, mData)
        mRecyclerView.adapter = mAdapter
        mRecyclerView.layoutManager = LinearLayoutManager(this)

        btn_search.setOnClickListener {
            search()
        }
        btn_add_vehicle.setOnClickListener {
            startActivity(Intent(this, VehicleAddInfoActivity::class.java))
        }


    }

    private fun search() {
        // On empty input it returns before the dialog is shown or the history call is cancelled,
        // so history can still load.
        if (StringUtils.empty(et_search_info.text.toString())) {
            Toast.makeText(applicationContext, "请输入车牌号", Toast.LENGTH_SHORT).show()
            return
        }

        showLoadDialog("加载中...")
        // If history rows were already appended, cancelling has no effect on them, but the clear
        // on a successful search answer removes them.
        historyCall?.cancel()
        searchVehicle()

    }

    private fun searchVehicle() {
        val okHttpClient = OkHttpClient()
        // The typed text goes into the vehicleNumber query parameter, followed by whatever
        // HttpUtils.doGet() returns.
        val request = Request.Builder()
                .url(Constant.getServerPath().toString() + "/vehicle/queryVehicle?vehicleNumber=" + et_search_info.text.toString() + HttpUtils.doGet())
                .get()
                .build()

        val call = okHttpClient.newCall(request)
        call.enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // The dialog is dismissed on any HTTP response, and in onFailure on a network
                // error.
                runOnUiThread {
                    dismissLoadDialog()
                }
                if (response.isSuccessful) {
                    val data: String = response.body!!.string()
                    val parseObject: Vehicle = Gson().fromJson(data, Vehicle::class.java)
                    runOnUiThread {
                        // The list is emptied on every successful HTTP answer, including error
                        // answers. Posts from one thread run in order, so this clear always runs
                        // before the add below.
                        mData?.clear()
                    }
                    // A vehicle is accepted only when data is present and the code is exactly 0. A
                    // missing error object gives a null code, which fails the check.
                    if (null != parseObject.data && 0 == parseObject.error?.code) {
                        // The vehicle's four fields are copied into a Search.Result, so it uses
                        // the same row type as the history entries.
                        val result: Search.Result = Search.Result()
                        result.vehicleNumber = parseObject.data?.vehicleNumber
                        result.capacity = parseObject.data?.capacity
                        result.model = parseObject.data?.model
                        result.vehicleType = parseObject.data?.vehicleType

                        runOnUiThread {
                            mData?.add(result)
                            mAdapter?.notifyDataSetChanged()
                        }

                    } else {
                        // With no data, the emptied list is refreshed so it shows as empty. With
                        // data but a non-zero code, only the reason is shown.
                        if (parseObject.data == null) {
                            runOnUiThread {
                                Toast.makeText(applicationContext, parseObject.error?.reason, Toast.LENGTH_SHORT).show()
                                mAdapter?.notifyDataSetChanged()
                            }
                        } else {
                            runOnUiThread {
                                Toast.makeText(applicationContext, parseObject.error?.reason, Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    dismissLoadDialog()
                    Toast.makeText(applicationContext, "服务出错啦", Toast.LENGTH_SHORT).show()
                }
            }

        })

    }

    private fun initData() {

    }

    /**
     * Requests page 1 with up to 100 bound vehicles.
     */
    private fun vehicleBindHistory() {
        val okHttpClient = OkHttpClient()
        val request = Request.Builder()
                .url(Constant.getServerPath().toString() + "/driver/driverVehicleBind?pageIndex=1&pageSize=100" + HttpUtils.doGet())
                .get()
                .build()

        val call = okHttpClient.newCall(request)
        // Stored before enqueue, so a search started at any point after onCreate can cancel it.
        historyCall = call
        call.enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    val data: String = response.body!!.string()
                    val parseObject: Search = Gson().fromJson(data, Search::class.java)
                    // Only code 0 counts as success. Any other code, or a null error object, shows
                    // the reason instead.
                    if (null != parseObject && 0 == parseObject.error?.code) {
                        // Appended, unless a search started meanwhile: it cancelled this call and
                        // its result stands alone.
                        runOnUiThread {
                            // search() cancels on the UI thread and this check also runs there, so
                            // the two cannot interleave. A cancel after this point lets the rows
                            // in, and the search's clear then removes them.
                            if (!call.isCanceled()) parseObject.data?.result?.let { mData?.addAll(it) }
                            mAdapter?.notifyDataSetChanged()
                        }
                        return
                    } else {
                        runOnUiThread {
                            Toast.makeText(applicationContext, parseObject.error?.reason, Toast.LENGTH_SHORT).show()
                        }
                    }

                }
            }

            override fun onFailure(call: Call, e: IOException) {
                // A search cancelling this call is no error.
                if (!call.isCanceled()) runOnUiThread {
                    Toast.makeText(applicationContext, "服务出错啦", Toast.LENGTH_SHORT).show()
                }
            }

        })

    }
}
