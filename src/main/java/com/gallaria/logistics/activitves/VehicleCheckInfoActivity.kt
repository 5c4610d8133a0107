/*
 * Shows the items of one vehicle inspection record. initData reads the vehicle number and record
 * id from the launching intent, initView fills the header and binds the list, and initInfo fetches
 * the record detail over HTTP. onCreate must call them in that order, since the later two read
 * what initData sets. The OkHttp callback runs off the main thread, so every view change goes
 * through runOnUiThread.
 */
package com.gallaria.logistics.activitves

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.gallaria.logistics.R
import com.gallaria.logistics.adapter.VehicleCheckInfoAdapter
import com.gallaria.logistics.base.BaseActivity
import com.gallaria.logistics.config.Constant
import com.gallaria.logistics.entity.VehicleCheckItem
import com.gallaria.logistics.manager.UserManager
import com.gallaria.logistics.util.HttpUtils
import com.gallaria.logistics.widget.MultiStateView

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**车辆点检记录信息界面**/
class VehicleCheckInfoActivity : BaseActivity() {
    var multiStateView: MultiStateView? = null
    var vehicleNumber: String?=null
    /**
     * Backing list handed to the adapter; a successful response appends to it and then notifies
     * the adapter.
     */
    var mutableList= ArrayList<VehicleCheckItem.CheckItem>()
    var adapter: VehicleCheckInfoAdapter?=null
    var checkLogId: String =""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vehicle_check_report)
        showTitle("检查记录")
        // Must come first: initView shows vehicleNumber and initInfo builds the request URL from
        // checkLogId.
        initData()
        initView()
        initInfo()

    }

    private fun initView() {
        findViewById<TextView>(R.id.tv_vehicleNumber).text = vehicleNumber
        val userManager = UserManager.getInstance()
        val user = userManager.currentUser
        findViewById<TextView>(R.id.tv_company).text = user.companyName
        multiStateView = findViewById<MultiStateView>(R.id.layout_vehicle_check)
        findViewById<RecyclerView>(R.id.rv_check_info).layoutManager = LinearLayoutManager(this)
        adapter = VehicleCheckInfoAdapter(this, mutableList)
        findViewById<RecyclerView>(R.id.rv_check_info).adapter = adapter
    }

    private fun initData() {
        // Concatenating with an empty string turns a missing extra into the text "null" rather
        // than a null value.
        vehicleNumber = "" + intent.getStringExtra("VEHICLE_NUMBER")
        // Throws if the launching intent has no checkLogId extra, so the activity fails in
        // onCreate.
        checkLogId = intent.getStringExtra("checkLogId")!!
    }

     fun initInfo() {
        val client = OkHttpClient()
        val request = Request.Builder()
            .url("${Constant.getServerPath()}/vehicle/check/detail?id=$checkLogId${HttpUtils.doGet()}")
            .get()
            .build()
        // enqueue returns at once; the callbacks below run later on an OkHttp worker thread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {

            }

            override fun onResponse(call: Call, response: Response) {
                var body = response.body
                if (response.isSuccessful) {
                    val jsonString = body!!.string()
                    val vehicleCheckItem = Gson().fromJson(jsonString, VehicleCheckItem::class.java)
                    // Code 0 means success; any other code toasts the server's reason. The !!
                    // throws if the body has no error object.
                    when (vehicleCheckItem.error!!.code) {
                        0 -> {
                            runOnUiThread {
                                if(vehicleCheckItem.data!=null){
                                    mutableList.addAll(vehicleCheckItem.data!!.checkItems)
                                    adapter?.notifyDataSetChanged()
                                    findViewById<TextView>(R.id.tv_now_time).text=vehicleCheckItem.data!!.checkTime
                                }else{
                                    // No data: shows the content state with the date and time
                                    // labels blank.
                                    multiStateView?.viewState = MultiStateView.ViewState.CONTENT
                                    findViewById<TextView>(R.id.tv_date).text=""
                                    findViewById<TextView>(R.id.tv_now_time).text=""
                                }
                            }
                        }
                        else -> {
                            runOnUiThread {
                                Toast.makeText(applicationContext, vehicleCheckItem.error?.reason, Toast.LENGTH_SHORT).show()
                            }
                        }
                    }

                } else {
                    runOnUiThread {
                        // Non-2xx HTTP status: shows the error state, and tapping the error image
                        // calls initInfo again to repeat the request.
                        multiStateView?.viewState = MultiStateView.ViewState.ERROR
                        (multiStateView?.findViewById<ImageView>(R.id.iv_error) as ImageView).setOnClickListener {
                            initInfo()
                        }
                        Toast.makeText(applicationContext, "服务出错啦", Toast.LENGTH_SHORT).show()
                    }
                }

            }


        })
    }

}
