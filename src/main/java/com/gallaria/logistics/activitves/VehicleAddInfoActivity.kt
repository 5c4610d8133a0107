/*
 * Shows a form of vehicle registration details, fills it from a server query and uploads the
 * edited values. onCreate reads the Vehicle.Data extra, wires the upload button and the
 * operate-type spinner, then queries the server by plate; on success updateView copies the
 * returned record into the text fields and spinners. The upload button runs checkVehicleInfo,
 * which stops at the first empty required field with a toast, and otherwise reportDriveCardInfo
 * posts a multipart form. A successful upload posts a VehicleEvent on EventBus and opens
 * VehicleAddActivity with the plate. Both requests finish in OkHttp callbacks off the main thread,
 * so their view work goes back through runOnUiThread.
 */
@file:Suppress("DEPRECATION_ERROR")
package com.gallaria.logistics.activitves

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast

import com.google.gson.Gson
import com.shuyu.gsyvideoplayer.utils.NetworkUtils
import com.gallaria.logistics.R
import com.gallaria.logistics.base.BaseActivity
import com.gallaria.logistics.config.Constant
import com.gallaria.logistics.entity.CommonData
import com.gallaria.logistics.entity.Vehicle
import com.gallaria.logistics.event.VehicleEvent
import com.gallaria.logistics.util.HttpUtils
import com.gallaria.logistics.util.StringUtils
import com.gallaria.logistics.util.TimeUtils

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.greenrobot.eventbus.EventBus

class VehicleAddInfoActivity : BaseActivity() {
    /**
     * Spinner position last chosen in sp_operate_type, written by OperateTypeSelectedListener and
     * read at upload to pick the operate type id; it stays 0 until a selection event arrives.
     */
    var operateTypePosition: Int = 0

    /**
     * Whole parsed query response, set and read inside the query callback.
     */
    var vehicle: Vehicle? = null
    /**
     * Starts as the intent's record and is replaced by the server's record in updateView.
     */
    var vehicleInfo: Vehicle.Data? = null

    /**
     * Turns issueDate millisecond timestamps into day strings; it is used only inside updateView,
     * which runs on the UI thread.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vehicle_add_info)
        // initData must run before vehicle(), because the query URL reads the plate from
        // vehicleInfo. initView runs before the query, so the spinner listener is in place before
        // updateView changes selections.
        initData()
        initView()
        vehicle()
    }

    private fun initView() {
        showTitle("车辆信息")
        val btnUpload = findViewById<Button>(R.id.btn_upload)
        btnUpload.setOnClickListener { checkVehicleInfo() }
        findViewById<Spinner>(R.id.sp_operate_type).onItemSelectedListener = OperateTypeSelectedListener()
    }

    /**
     * Scans the whole array with no early exit, so the last equal entry wins, and no match gives
     * 0, the first item. Example: "b" in ["a","b","b"] gives 2, and "z" gives 0.
     */
    private fun getIndex(value: String, array: Array<String>): Int {
        var index = 0
        for (i in array.indices) {
            if (array[i] == value) {
                index = i
            }
        }
        return index
    }

    /**
     * 检查输入内容是否符合要求
     */
    private fun checkVehicleInfo() {
        // Checks run in form order and return at the first failure, so only one toast shows. For
        // the plate, the message is the field's own hint.
        if (StringUtils.empty(findViewById<EditText>(R.id.et_vehicleNumber).text.toString())) {
            Toast.makeText(applicationContext, findViewById<EditText>(R.id.et_vehicleNumber).hint, Toast.LENGTH_SHORT).show()
            return
        } else if (StringUtils.empty(findViewById<EditText>(R.id.et_vin).text.toString())) {
            Toast.makeText(applicationContext, "请输入车辆识别代码", Toast.LENGTH_SHORT).show()
            return
        } else if (StringUtils.empty(findViewById<EditText>(R.id.et_vehicle_type).text.toString())) {
            Toast.makeText(applicationContext, "请输入车辆类型", Toast.LENGTH_SHORT).show()
            return
        } else if (StringUtils.empty(findViewById<EditText>(R.id.et_vehicle_model).text.toString())) {
            Toast.makeText(applicationContext, "请输入品牌型号", Toast.LENGTH_SHORT).show()
            return
        } else if (StringUtils.empty(findViewById<EditText>(R.id.et_motor_number).text.toString())) {
            Toast.makeText(applicationContext, "请输入发动机号码", Toast.LENGTH_SHORT).show()
            return
        } else if (StringUtils.empty(findViewById<EditText>(R.id.et_initial_certificate).text.toString()) || !TimeUtils.isDate("yyyy-MM-dd", findViewById<EditText>(R.id.et_initial_certificate).text.toString())) {
            Toast.makeText(applicationContext, "请检查发证日期", Toast.LENGTH_SHORT).show()
            return
        } else if (StringUtils.empty(findViewById<EditText>(R.id.et_purpose).text.toString())) {
            Toast.makeText(applicationContext, "请输入使用性质", Toast.LENGTH_SHORT).show()
            return
        } else if (StringUtils.empty(findViewById<EditText>(R.id.et_owner_name).text.toString())) {
            Toast.makeText(applicationContext, "请输入车辆所有人", Toast.LENGTH_SHORT).show()
            return
        } else if (StringUtils.empty(findViewById<EditText>(R.id.et_capacity).text.toString())) {
            Toast.makeText(applicationContext, "请输入核定载人量", Toast.LENGTH_SHORT).show()
            return
        } else if (StringUtils.empty(findViewById<EditText>(R.id.et_all_curb_weight).text.toString())) {
            Toast.makeText(applicationContext, "请输入总质量", Toast.LENGTH_SHORT).show()
            return
        } else if (StringUtils.empty(findViewById<EditText>(R.id.et_curb_weight).text.toString())) {
            Toast.makeText(applicationContext, "请输入整备质量", Toast.LENGTH_SHORT).show()
            return
        } else if (StringUtils.empty(findViewById<EditText>(R.id.et_outside_dimensions).text.toString())) {
            Toast.makeText(applicationContext, "请输入外廓尺寸", Toast.LENGTH_SHORT).show()
            return
        }
        // This is reached only when every check passes. The et_vehicle_color and et_plate_color
        // fields are not checked, and the upload reads both colors from spinners.
        reportDriveCardInfo()
    }

    private fun initData() {
        // Only a Vehicle.Data extra is kept. Any other parcelable, or none, leaves vehicleInfo
        // null, and the query then has no plate to fill the form from.
        if (intent.getParcelableExtra<Parcelable>("Vehicle") is Vehicle.Data) {
            vehicleInfo = intent.getParcelableExtra("Vehicle")
        }
    }

    fun vehicle() {
        // Both callbacks dismiss this dialog.
        showLoadDialog("加载中...")
        val client = OkHttpClient()
        val request = Request.Builder()
                .url(Constant.getServerPath().toString() + "/vehicle/queryVehicle?vehicleNumber=" + vehicleInfo?.vehicleNumber + HttpUtils.doGet())
                .get()
                .build()
        client.newCall(request).enqueue(object : Callback {
            // A failed query removes the dialog and says so; the form stays as it is.
            override fun onFailure(call: Call, e: IOException) {
                dismissLoadDialog()
                runOnUiThread { Toast.makeText(applicationContext, "服务出错", Toast.LENGTH_SHORT).show() }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                dismissLoadDialog()
                if (response.isSuccessful) {
                    val responseData = response.body()!!.string()
                    vehicle = Gson().fromJson<Vehicle>(responseData, Vehicle::class.java)
                    // Code 0 with data fills the form. Code 2 with no data shows the reason and
                    // closes the screen. Any other pair shows the reason, or 服务出错 when there is
                    // none.
                    if (vehicle?.data != null && vehicle?.error?.code == 0) {
                            runOnUiThread { updateView(vehicle?.data!!) }
                    } else if (vehicle?.data == null && vehicle?.error?.code == 2) {
                        runOnUiThread {
                            runOnUiThread { Toast.makeText(applicationContext, vehicle?.error?.reason, Toast.LENGTH_SHORT).show() }
                            // finish closes the screen, so no empty form is left open when the
                            // server reports code 2.
                            finish()
                        }
                    } else {
                        runOnUiThread { Toast.makeText(applicationContext, vehicle?.error?.reason ?: "服务出错", Toast.LENGTH_SHORT).show() }
                    }
                }
            }
        })
    }

    /**
     * Fields are filled from the record the server returned, which replaces the one passed in the
     * intent.
     */
    internal fun updateView(data: Vehicle.Data) {
        vehicleInfo = data
        if (vehicleInfo != null) {
            findViewById<EditText>(R.id.et_vehicleNumber).setText(vehicleInfo?.vehicleNumber)
            findViewById<EditText>(R.id.et_vin).setText(vehicleInfo?.vin)
            findViewById<EditText>(R.id.et_vehicle_type).setText(vehicleInfo?.vehicleType)
            findViewById<EditText>(R.id.et_vehicle_model).setText(vehicleInfo?.model)
            findViewById<EditText>(R.id.et_motor_number).setText(vehicleInfo?.motorNumber)
            if (!StringUtils.empty(vehicleInfo?.issueDate)) {
                // issueDate is read as epoch milliseconds. For example, "86400000" formats as
                // 1970-01-02 in a UTC time zone. A non-numeric value throws NumberFormatException.
                val dateL = java.lang.Long.parseLong(vehicleInfo?.issueDate)
                findViewById<EditText>(R.id.et_initial_certificate).setText(dateFormat.format(Date(dateL)))
            }
            findViewById<EditText>(R.id.et_purpose).setText(vehicleInfo?.purpose)
            findViewById<EditText>(R.id.et_vehicle_color).setText(vehicleInfo?.bodyColor)
            findViewById<EditText>(R.id.et_plate_color).setText(vehicleInfo?.plateColor)
            findViewById<EditText>(R.id.et_owner_name).setText(vehicleInfo?.ownerName)
            findViewById<EditText>(R.id.et_capacity).setText(vehicleInfo?.capacity)
            findViewById<EditText>(R.id.et_all_curb_weight).setText(vehicleInfo?.curbWeight)
            findViewById<EditText>(R.id.et_curb_weight).setText(vehicleInfo?.curbWeight)
            findViewById<EditText>(R.id.et_outside_dimensions).setText(vehicleInfo?.outsideDimensions)

            if (!StringUtils.empty(vehicleInfo?.operateTypeName)) {
                // The spinner is chosen by matching text in array_operateType. If no entry
                // matches, the first one is chosen.
                findViewById<Spinner>(R.id.sp_operate_type).setSelection(getIndex(vehicleInfo?.operateTypeName!!, resources.getStringArray(R.array.array_operateType)))
            }

            if (!StringUtils.empty(vehicleInfo?.energyType)) {
                val oil = resources.getStringArray(R.array.array_oil)
                val index = getIndex(vehicleInfo?.energyType!!, oil)
                findViewById<Spinner>(R.id.sp_oil).setSelection(index)
            } else{
                // An empty energy type resets sp_oil to its first entry. The color spinners, by
                // contrast, keep their current selection when the value is empty.
                findViewById<Spinner>(R.id.sp_oil).setSelection(0)
            }


            if (!StringUtils.empty(vehicleInfo?.bodyColor)) {
                findViewById<Spinner>(R.id.sp_color).setSelection(getIndex(vehicleInfo?.bodyColor!!, resources.getStringArray(R.array.array_color)))
            }

            if (!StringUtils.empty(vehicleInfo?.plateColor)) {
                findViewById<Spinner>(R.id.sp_plate_color).setSelection(getIndex(vehicleInfo?.plateColor!!, resources.getStringArray(R.array.array_plate_color)))
            }

        }
        // The listener is attached again after the selections above, so later user choices still
        // update operateTypePosition.
        findViewById<Spinner>(R.id.sp_operate_type).onItemSelectedListener = OperateTypeSelectedListener()
    }

    /**
     * [上传行驶证信息]
     */
    private fun reportDriveCardInfo() {
        // The network check comes before the loading dialog, so a failed check leaves no dialog on
        // screen.
        if (!NetworkUtils.isAvailable(applicationContext)) {
            Toast.makeText(applicationContext, "请检查网络", Toast.LENGTH_SHORT).show()
            return
        }
        val client = OkHttpClient()
        val builder = HttpUtils.doPost()
        // Text values are sent as typed. Only the date was format-checked before this point.
        builder.addFormDataPart("vehicleNumber", findViewById<EditText>(R.id.et_vehicleNumber).text.toString())
        builder.addFormDataPart("vehicleType", findViewById<EditText>(R.id.et_vehicle_type).text.toString())
        builder.addFormDataPart("vin", findViewById<EditText>(R.id.et_vin).text.toString())
        builder.addFormDataPart("model", findViewById<EditText>(R.id.et_vehicle_model).text.toString())
        // operateTypePosition is the spinner position, and it indexes a parallel array of ids. Both
        // arrays must stay the same length and order. The listener is attached in initView, so the
        // choice is recorded whether or not the query filled the form.
        builder.addFormDataPart("operateTypeId", "" + resources.getIntArray(R.array.array_operate_type_id)[operateTypePosition])
        builder.addFormDataPart("ownerName", findViewById<EditText>(R.id.et_owner_name).text.toString())
        builder.addFormDataPart("motorNumber", findViewById<EditText>(R.id.et_motor_number).text.toString())
        builder.addFormDataPart("issueDate", findViewById<EditText>(R.id.et_initial_certificate).text.toString())
        builder.addFormDataPart("purpose", findViewById<EditText>(R.id.et_purpose).text.toString())
        builder.addFormDataPart("capacity", findViewById<EditText>(R.id.et_capacity).text.toString())
        builder.addFormDataPart("curbWeight", findViewById<EditText>(R.id.et_curb_weight).text.toString())
        builder.addFormDataPart("outsideDimensions", findViewById<EditText>(R.id.et_outside_dimensions).text.toString())
        builder.addFormDataPart("bodyColor", findViewById<Spinner>(R.id.sp_color).selectedItem.toString())
        // The selected sp_oil text is found in array_oil_string, and the entry at the same index
        // of array_oil is sent. The two arrays must stay parallel. Text that matches nothing sends
        // array_oil[0].
        builder.addFormDataPart("energyType", resources.getStringArray(R.array.array_oil)[getIndex(findViewById<Spinner>(R.id.sp_oil).selectedItem.toString(), resources.getStringArray(R.array.array_oil_string))])
        builder.addFormDataPart("plateColor", findViewById<Spinner>(R.id.sp_plate_color).selectedItem.toString())

        showLoadDialog("上传中...")
        val request = Request.Builder()
                .url(Constant.getServerPath().toString() + "/vehicle/reportVehicle")
                .post(builder.build())
                .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    dismissLoadDialog()
                    Toast.makeText(applicationContext, "服务出错", Toast.LENGTH_SHORT).show()
                }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                // Every response clears the dialog, whatever its status or body.
                dismissLoadDialog()
                if (response.isSuccessful) {
                    val gson = Gson()
                    val driveCardInfo = gson.fromJson(response.body()?.string(), CommonData::class.java)
                    // Error code 1 marks a successful upload here, unlike code 0 in the query. An
                    // empty body gives null, which shows 服务出错.
                    if (driveCardInfo?.error != null && driveCardInfo.error?.code == 1) {
                        // The event carries 100 and is posted before this screen moves on.
                        EventBus.getDefault().post(VehicleEvent(100))
                        runOnUiThread {
                            Toast.makeText(applicationContext, driveCardInfo.error?.reason, Toast.LENGTH_SHORT).show()
                            // The next screen opens only after the success toast.
                            vehicleImage()
                        }
                    } else {
                        runOnUiThread { Toast.makeText(applicationContext, driveCardInfo?.error?.reason ?: "服务出错", Toast.LENGTH_SHORT).show() }
                    }
                } else {
                    // This runs for an HTTP status outside the success range.
                    runOnUiThread { Toast.makeText(applicationContext, "服务出错", Toast.LENGTH_SHORT).show() }
                }
            }
        })
    }

    /**
     * Passes the plate as currently typed, then finishes this screen so going back does not return
     * to the form.
     */
    internal fun vehicleImage() {
        val vehicleImageIntent = Intent(this, VehicleAddActivity::class.java)
        startActivity(vehicleImageIntent.putExtra("vehicleNumber", findViewById<EditText>(R.id.et_vehicleNumber).text.toString()))
        finish()
    }

    /**
     * It is an inner class so it can write the activity's operateTypePosition.
     */
    inner class OperateTypeSelectedListener : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            operateTypePosition = position
        }

        /**
         * Nothing happens here, so the last recorded position stays in use.
         */
        override fun onNothingSelected(parent: AdapterView<*>?) {

        }
    }
}
