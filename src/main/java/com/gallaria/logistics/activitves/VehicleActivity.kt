/*
 * Shows the photos of one vehicle, chosen by the vehicle number passed in the intent. onCreate
 * reads that number, sets the title and the update button, then sends an asynchronous GET. The
 * response is parsed with Gson and stored in `vehicle`, which the update button later forwards to
 * VehicleInfoActivity. Attachments whose codes are "1", "2" or "8" are loaded by Glide into three
 * fixed ImageViews on the UI thread. initData must run before initView, because initView starts
 * the request that uses vehicleNumber.
 */
@file:Suppress("DEPRECATION_ERROR")
package com.gallaria.logistics.activitves

import com.alibaba.android.arouter.facade.annotation.Route
import com.gallaria.logistics.api.ARouterImpl

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.gallaria.logistics.R
import com.gallaria.logistics.base.BaseActivity
import com.gallaria.logistics.config.Constant
import com.gallaria.logistics.entity.Vehicle
import com.gallaria.logistics.util.HttpUtils
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * 车辆照片
 */
@Route(path = ARouterImpl.ACTIVITY_DRIVER_VEHICLE)
class VehicleActivity : BaseActivity() {

    /**
     * Stays empty until initData runs, and is inserted into the query string as it stands.
     */
    var vehicleNumber: String = ""
    /**
     * Stays null until a successful response is parsed. It is written on OkHttp's worker thread
     * and read on the UI thread by vehicleInfo.
     */
    var vehicle: Vehicle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vehicle)
        // This order matters, because initView calls vehicle(), which builds the URL from
        // vehicleNumber.
        initData()
        initView()
    }


    private fun initView() {
        showTitle("车辆照片")
        findViewById<TextView>(R.id.tv_update_vehicle).setOnClickListener {
            vehicleInfo()
        }
        vehicle()
    }

    private fun vehicleInfo() {
        // Tapping before the response arrives, or after a reply with no data, gives this toast
        // instead of opening the info screen.
        if (vehicle?.data == null)
            Toast.makeText(applicationContext, "当前车辆不存在", Toast.LENGTH_SHORT).show()
        else
            startActivity(Intent(this, VehicleInfoActivity::class.java).putExtra("Vehicle", vehicle!!.data))
    }

    private fun initData() {
        vehicleNumber = intent.getStringExtra("vehicleNumber")
    }

    /**
     * 获取车辆信息
     */
    fun vehicle() {
        val client = OkHttpClient()
        // The URL is the server path, then the query path with vehicleNumber, then whatever
        // HttpUtils.doGet() returns.
        val request =
            Request.Builder().url(Constant.getServerPath().toString() + "/vehicle/queryVehicle?vehicleNumber=" + vehicleNumber + HttpUtils.doGet()).get().build()
        val call = client.newCall(request)
        // enqueue returns at once, and both callbacks run on an OkHttp worker thread, so every
        // view or toast call below goes through runOnUiThread.
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { Toast.makeText(applicationContext, "网络出错啦", Toast.LENGTH_SHORT).show() }
            }

            override fun onResponse(call: Call, response: Response) {
                dismissLoadDialog()
                // A non-2xx status falls through, and nothing is shown.
                if (response.isSuccessful) {
                    // string() reads the whole body and closes it, so the body can be read only
                    // once.
                    val result = response.body()!!.string()
                    vehicle = Gson().fromJson(result, Vehicle::class.java)
                    // There are three outcomes: data with code 0 shows the photos; no data with
                    // code 2 shows the reason and closes the screen; anything else shows the
                    // reason.
                    if (vehicle?.data != null && vehicle?.error?.code == 0) {
                        runOnUiThread {
                            if (vehicle?.data?.attachments != null) {
                                for (attachment in vehicle?.data?.attachments!!) {
                                    // "1" goes to the vehicle face view, "2" to the card front and
                                    // "8" to the card back. Other codes are skipped, and if a code
                                    // repeats, the later load replaces the earlier one in the same
                                    // view.
                                    if (attachment.code == "1") {
                                        Glide.with(applicationContext)
                                            .load(attachment.path)
                                            .placeholder(R.drawable.ic_default_image)
                                            .into(findViewById<ImageView>(R.id.iv_vehicle_face)!!)
                                    } else if (attachment.code == "2") {
                                        Glide.with(applicationContext)
                                            .load(attachment.path)
                                            .placeholder(R.drawable.ic_default_image)
                                            .into(findViewById<ImageView>(R.id.iv_vehicle_card_face)!!)
                                    } else if (attachment.code == "8") {
                                        Glide.with(applicationContext)
                                            .load(attachment.path)
                                            .placeholder(R.drawable.ic_default_image)
                                            .into(findViewById<ImageView>(R.id.iv_vehicle_card_back)!!)
                                    }
                                }
                            }
                        }
                    } else if (vehicle?.data == null && vehicle?.error?.code == 2) {
                        runOnUiThread {
                            // This runs already on the UI thread, so the inner block runs at once
                            // and the toast is queued before finish().
                            runOnUiThread {
                                Toast.makeText(applicationContext, vehicle?.error?.reason, Toast.LENGTH_SHORT)
                                    .show()
                            }
                            finish()
                        }
                    } else {
                        runOnUiThread {
                            // The fixed message is used when the server gives no reason.
                            Toast.makeText(applicationContext, vehicle?.error?.reason ?: "服务出错啦", Toast.LENGTH_SHORT)
                                .show()
                        }
                    }
                }
            }
        })

    }
}
