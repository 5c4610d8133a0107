/*
 * Shows one vehicle's details on a read-only screen. It takes a Vehicle.Data parcelable from the
 * intent and uses its vehicleNumber to query the server with OkHttp. It parses the JSON reply into
 * a Vehicle with Gson and branches on error.code. When data comes back with code 0, updateView
 * fills every TextView. When data is absent with code 2, it shows the reason and closes. Any other
 * reply only shows a message. The HTTP callback runs on a background thread, so each UI effect is
 * posted with runOnUiThread.
 */
package com.gallaria.logistics.activitves

import android.os.Bundle
import android.widget.TextView
import android.widget.Toast

import com.google.gson.Gson
import com.gallaria.logistics.R
import com.gallaria.logistics.base.BaseActivity
import com.gallaria.logistics.config.Constant
import com.gallaria.logistics.entity.Vehicle
import com.gallaria.logistics.util.HttpUtils
import com.gallaria.logistics.util.StringUtils

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class VehicleInfoActivity : BaseActivity() {
    /**
     * Renders issueDate, which updateView reads as epoch milliseconds stored in a string, as
     * year-month-day in the device time zone.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd")
    /**
     * Holds the last parsed server reply and stays null until onResponse runs.
     */
    var vehicle: Vehicle? = null

    /**
     * Starts as the intent extra; updateView later replaces it with the server's data.
     */
    var vehicleInfo: Vehicle.Data? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vehicle_info)
        // This must run before vehicle(), because the query URL reads vehicleInfo.vehicleNumber.
        initData()
        initView()
        vehicle()
    }

    private fun initView() {
        showTitle("车辆信息")
    }

    private fun initData() {
        if (intent.getParcelableExtra<Vehicle.Data>("Vehicle") is Vehicle.Data) {
            vehicleInfo = intent.getParcelableExtra<Vehicle.Data>("Vehicle")
        }
    }

    fun vehicle(){
        var okHttpClient =  OkHttpClient()
        // The URL is plain concatenation of the server path, the vehicleNumber parameter and
        // whatever HttpUtils.doGet() returns.
        var request = Request.Builder().url(Constant.getServerPath().toString() +
                "/vehicle/queryVehicle?vehicleNumber=" +vehicleInfo?.vehicleNumber +HttpUtils.doGet()).get().build()
        // enqueue runs both callbacks off the main thread, so views are touched only inside
        // runOnUiThread.
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                dismissLoadDialog()

                if (response.isSuccessful) {
                    // string() consumes the body, so it can be read only once per response.
                    val string = response.body!!.string()
                    vehicle = Gson().fromJson(string, Vehicle::class.java)
                    // Both checks must hold; data with a nonzero code falls through to the generic
                    // branch.
                    if (vehicle?.data != null && vehicle?.error?.code == 0) {//车辆信息已存在

                        runOnUiThread(Runnable {
                            updateView(vehicle?.data!!)
                        })
                    } else if (vehicle?.data == null && vehicle?.error?.code == 2) { //车辆信息不存在
                        runOnUiThread(Runnable {
                            Toast.makeText(applicationContext, vehicle?.error?.reason, Toast.LENGTH_SHORT).show()
                            // With no record there is nothing to show, so the screen closes after
                            // the toast.
                            finish()
                        })
                    } else {
                        runOnUiThread(Runnable {
                            Toast.makeText(applicationContext, vehicle?.error?.reason ?: "服务出错啦", Toast.LENGTH_SHORT).show()
                        })
                    }
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { Toast.makeText(applicationContext, "网络出错啦", Toast.LENGTH_SHORT).show() }
            }
        })
    }



   /**
    * Fills the fields from the data the server returned, which replaces the intent extra.
    */
   internal fun updateView(data: Vehicle.Data){
        vehicleInfo = data
        if (vehicleInfo != null){
            findViewById<TextView>(R.id.et_vehicleNumber).text=vehicleInfo?.vehicleNumber
            findViewById<TextView>(R.id.et_vin).text=vehicleInfo?.vin
            findViewById<TextView>(R.id.et_vehicle_type).text=vehicleInfo?.vehicleType
            findViewById<TextView>(R.id.et_vehicle_model).text=vehicleInfo?.model
            findViewById<TextView>(R.id.et_operate_type).text=vehicleInfo?.operateTypeName
            findViewById<TextView>(R.id.et_motor_number).text=vehicleInfo?.motorNumber
            if (!StringUtils.empty(vehicleInfo?.issueDate)){
                // toLong requires a numeric string, for example "86400000" shows the day after the
                // epoch.
                findViewById<TextView>(R.id.et_initial_certificate).text = dateFormat.format(Date(vehicleInfo?.issueDate!!.toLong()))
            }
            findViewById<TextView>(R.id.et_purpose).text=vehicleInfo?.purpose
            findViewById<TextView>(R.id.et_vehicle_color).text=vehicleInfo?.bodyColor
            if (!StringUtils.empty(vehicleInfo?.energyType)){
               var energyType = vehicleInfo?.energyType
                // array_oil holds codes and array_oil_string holds labels at matching positions,
                // so the index found for the code picks its label. For example, a code equal to
                // array_oil[2] shows array_oil_string[2], and a code that matches nothing shows
                // entry 0.
                var stringArray = resources.getStringArray(R.array.array_oil)
                var index=  getIndex(energyType!!,stringArray)
                var oilName = resources.getStringArray(R.array.array_oil_string)[index]
                findViewById<TextView>(R.id.et_energy_type).text= StringUtils.emptyStr(oilName)
            }else{
                // With no energy type, the first label is shown, the same one an unmatched code
                // gets.
                findViewById<TextView>(R.id.et_energy_type).text= StringUtils.emptyStr(resources.getStringArray(R.array.array_oil_string)[0])
            }
            findViewById<TextView>(R.id.et_plate_color).text=vehicleInfo?.plateColor
            findViewById<TextView>(R.id.et_owner_name).text=vehicleInfo?.ownerName
            findViewById<TextView>(R.id.et_capacity).text=vehicleInfo?.capacity
            findViewById<TextView>(R.id.et_all_curb_weight).text=vehicleInfo?.curbWeight
            findViewById<TextView>(R.id.et_curb_weight).text=vehicleInfo?.curbWeight
            findViewById<TextView>(R.id.et_outside_dimensions).text=vehicleInfo?.outsideDimensions
        }

    }
    /**
     * Scans the whole array without stopping early, so it returns the position of the last equal
     * element, or 0 if none match. For example, "B" in [A, B, B] gives 2.
     */
    private fun getIndex(value:String,array: Array<String>):Int{
        var index=0
        var j=0
        var length: Int =array.size
        while (j < length) {
            if (array.get(j).equals(value)) {
                index = j
            }
            j++
        }
        return index
    }
}
