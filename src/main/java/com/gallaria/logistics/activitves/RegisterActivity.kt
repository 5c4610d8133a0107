/*
 * Registers a driver from a phone number, real name, plate number, VIN and SMS code. The code
 * button runs checkVin, which confirms the vehicle with the server and, only on the answer "2",
 * calls sendCode to request an SMS code. The next button runs register; on success it saves the
 * raw response, posts a sticky UserEvent(4), opens /driver/main and closes this screen. Each
 * request builds its own OkHttpClient and runs asynchronously. OkHttp calls back on a worker
 * thread, so every toast and view access inside the callbacks is posted with runOnUiThread.
 */
package com.gallaria.logistics.activitves

import android.os.Bundle
import android.widget.Toast
import com.alibaba.android.arouter.launcher.ARouter
import com.google.gson.Gson
import com.shuyu.gsyvideoplayer.utils.NetworkUtils
import com.gallaria.logistics.R
import com.gallaria.logistics.base.BaseActivity
import com.gallaria.logistics.config.Constant
import com.gallaria.logistics.entity.CommonData
import com.gallaria.logistics.entity.Login
import com.gallaria.logistics.event.UserEvent
import com.gallaria.logistics.util.HttpUtils
import com.gallaria.logistics.util.SharedPreferencesUtils
import com.gallaria.logistics.util.StringUtils
import com.umeng.message.PushAgent
import kotlinx.android.synthetic.main.activity_register.*
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.greenrobot.eventbus.EventBus
import java.io.IOException

class RegisterActivity : BaseActivity() {

    /**
     * Holds the "TEL" intent extra. It is null when the extra is absent, and only initData reads
     * it.
     */
    var tel: String? = ""
    /**
     * register writes the raw registration response body here under the key "login".
     */
    var sp = SharedPreferencesUtils("nova_leader")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        // Both helpers touch synthetic view properties, so they must run after setContentView has
        // inflated the layout.
        initData()
        initView()
    }

    private fun initView() {
        showTitle("驾驶员")
        btn_next.setOnClickListener {
            register()
        }
        btn_code.setOnClickListener {
            checkVin()
        }
    }

    private fun initData() {
        tel = intent.getStringExtra("TEL")
        // When a number is passed in, the phone field is filled and made non-focusable, so the
        // user cannot change it. Otherwise the user types it.
        if (!StringUtils.empty(tel)) {
            et_tel.setText(StringUtils.emptyStr(tel))
            et_tel.isFocusableInTouchMode = false
            et_tel.isFocusable = false
        }
    }

    /**
     * Checks name, plate and VIN in that order, and the first empty one stops with a toast. The
     * phone field is not checked here, so sendCode sends whatever et_tel holds.
     */
    private fun checkVin() {
        if (StringUtils.empty(et_name.text.toString().trim())) {
            Toast.makeText(applicationContext, "请输入真实姓名", Toast.LENGTH_SHORT).show()
            return
        }
        if (StringUtils.empty(et_vehicle_number.text.toString().trim())) {
            Toast.makeText(applicationContext, "请输入车牌号", Toast.LENGTH_SHORT).show()
            return
        }
        if (StringUtils.empty(et_vin.text.toString().trim())) {
            Toast.makeText(applicationContext, "请输入车辆VIN号", Toast.LENGTH_SHORT).show()
            return
        }
        if (!NetworkUtils.isAvailable(applicationContext)) {
            Toast.makeText(applicationContext, "请检查网络", Toast.LENGTH_SHORT).show()
            return
        }
        var okHttpClient = OkHttpClient()
        // The checks above trim the plate and VIN, but the URL uses the untrimmed text, so
        // surrounding spaces reach the server. HttpUtils.getDeviceId() is appended as-is after the
        // last parameter.
        var request =
                Request.Builder()
                        .url(Constant.getServerPath() + "vehicle/isVehicle?vin=${et_vin.text.toString()}&vehicleNumber=${et_vehicle_number.text.toString()}${HttpUtils.getDeviceId()}")
                        .get()
                        .build()
        var call = okHttpClient.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // This callback runs on an OkHttp worker thread, so the toast is posted to the UI
                // thread.
                runOnUiThread {
                    Toast.makeText(applicationContext, "服务出错啦", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // Only 2xx responses are parsed. Any other status ends the callback without a
                // message.
                if (response.isSuccessful) {
                    var string = response.body!!.string()
                    // Gson returns null for an empty body, which is why each branch below reads
                    // data null-safely.
                    var data = Gson().fromJson(string, CommonData::class.java)
                    // "2" is the only answer that goes on to send a code. Otherwise an error code
                    // of 0 means the vehicle is not on record, and any other code shows the
                    // server's reason; a null error object or an empty body shows 服务出错啦.
                    if (data?.data != null && data.data == "2") {
                        // sendCode reads et_tel and may show toasts, so it is switched back to the
                        // UI thread first.
                        runOnUiThread {
                            sendCode()
                        }
                    } else if (data != null && data.error?.code == 0) {
                        runOnUiThread {
                            Toast.makeText(applicationContext, "查无此车辆", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        runOnUiThread {
                            Toast.makeText(applicationContext, data?.error?.reason ?: "服务出错啦", Toast.LENGTH_SHORT).show()
                        }
                    }

                }
            }
        })
    }

    /**
     * In the shown code, sendCode is reached only from checkVin after the vehicle check returns
     * "2". Here the phone is trimmed but not length-checked, unlike in register.
     */
    fun sendCode() {
        if (!NetworkUtils.isAvailable(applicationContext)) {
            Toast.makeText(applicationContext, "请检查网络", Toast.LENGTH_SHORT).show()
            return
        }
        var okHttpClient = OkHttpClient()
        var request =
                Request.Builder()
                        .url("${Constant.getServerPath()}/user/captcha?mobile=${et_tel.text.toString().trim()}${HttpUtils.getDeviceId()}")
                        .get()
                        .build()
        var call = okHttpClient.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(applicationContext, "服务出错啦", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    var string = response.body!!.string()
                    var gson = Gson()
                    var data = gson.fromJson(string, CommonData::class.java)
                    // For this endpoint an error code of -1 means the code was sent. Any other
                    // code shows the server's reason instead; no error object or an empty body
                    // shows 服务出错啦.
                    if (data?.error != null && data.error?.code == -1) {
                        runOnUiThread {
                            Toast.makeText(applicationContext, "验证码发送成功", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        runOnUiThread {
                            Toast.makeText(applicationContext, data?.error?.reason ?: "服务出错啦", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        })
    }

    /**
     * Validation runs in this order: phone, name, plate, VIN, code, then network, and it stops at
     * the first failure. The phone must be exactly 11 characters after trimming. For example,
     * "13800000000 " passes, while "138 0000 0000" (13 characters) is rejected.
     */
    fun register() {
        if (StringUtils.empty(et_tel.text.toString().trim()) || et_tel.text.toString().trim().length != 11) {
            Toast.makeText(applicationContext, "请输入正确的手机号", Toast.LENGTH_SHORT).show()
            return
        }
        if (StringUtils.empty(et_name.text.toString().trim())) {
            Toast.makeText(applicationContext, "请输入真实姓名", Toast.LENGTH_SHORT).show()
            return
        }
        if (StringUtils.empty(et_vehicle_number.text.toString().trim())) {
            Toast.makeText(applicationContext, "请输入车牌号", Toast.LENGTH_SHORT).show()
            return
        }
        if (StringUtils.empty(et_vin.text.toString().trim())) {
            Toast.makeText(applicationContext, "请输入车辆VIN号", Toast.LENGTH_SHORT).show()
            return
        }
        if (StringUtils.empty(et_reg_code.text.toString().trim())) {
            Toast.makeText(applicationContext, "请输入验证码", Toast.LENGTH_SHORT).show()
            return
        }
        if (!NetworkUtils.isAvailable(applicationContext)) {
            Toast.makeText(applicationContext, "请检查网络", Toast.LENGTH_SHORT).show()
            return
        }
        var okHttpClient = OkHttpClient()
        // tel and smsCode are the raw Editable text, not the trimmed values that were validated,
        // so end spaces are sent to the server.
        var request =
                Request.Builder()
                        .url("${Constant.getServerPath().toString()}user/register?vin=${et_vin.text.toString()}&vehicleNumber=${et_vehicle_number.text.toString()}&tel=${et_tel?.text}&name=${et_name.text.toString()}&smsCode=${et_reg_code?.text}${HttpUtils.getDeviceId()}")
                        .get()
                        .build()
        var call = okHttpClient.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(applicationContext, "服务出错啦", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    var string = response.body!!.string()
                    var gson = Gson()
                    var data = gson.fromJson(string, Login::class.java)
                    // Success needs data to be present and an error code other than 15; a null
                    // error object counts as no error code. An empty body shows 服务出错啦.
                    if (data?.data != null && data.error?.code != 15) {
                        // This write happens on the worker thread, before device_id is set below,
                        // so the stored JSON does not include the push registration id.
                        sp.put("login", string)
                        runOnUiThread {
                            Toast.makeText(this@RegisterActivity, "注册成功", Toast.LENGTH_SHORT).show()
                            val pushAgent = PushAgent.getInstance(applicationContext)
                            // This changes only the parsed object in memory; the string already
                            // saved in sp keeps its original content.
                            data.data?.device_id = pushAgent.registrationId
                            // A sticky post stays with EventBus, so subscribers that register
                            // after this screen closes still receive UserEvent(4).
                            EventBus.getDefault().postSticky(UserEvent(4))
                            loginSuccess()
                        }
                    } else {
                        runOnUiThread {
                            Toast.makeText(applicationContext, data?.error?.reason ?: "服务出错啦", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        })
    }

    /**
     * finish() runs right after navigation, so pressing back from the driver main screen does not
     * return to registration.
     */
    internal fun loginSuccess() {
        ARouter.getInstance().build("/driver/main").navigation()
        finish()
    }
}
