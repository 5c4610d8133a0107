/*
 * Binds a mobile number to the openid passed in the intent extra "openid". The user first requests
 * an SMS code through sendCode, then bindTel sends the number, openid and code to the server. Both
 * requests run asynchronously through OkHttp, and their results reach the screen through
 * runOnUiThread, because the callbacks run off the main thread. On a successful bind, the raw
 * response JSON is saved under "login" in the "nova_leader" preference store and a sticky
 * UserEvent(4) is posted. loginSuccess then routes to "/driver/main" and closes this screen. Empty
 * inputs are rejected with a toast before any request is sent.
 */
package com.gallaria.logistics.activitves

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import com.alibaba.android.arouter.launcher.ARouter
import com.google.gson.Gson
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

import java.io.IOException
import java.net.URLEncoder

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.greenrobot.eventbus.EventBus

class TelBindActivity : BaseActivity() {
    var openid:String?=null
    /**
     * The preference store receives the login JSON after a successful bind.
     */
    var sp = SharedPreferencesUtils("nova_leader")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tel_bind)
        initData()
        initView()
    }

    private fun initData(){
         openid = intent.getStringExtra("openid")
    }

    private fun initView() {
        showTitle("绑定手机号")
        val btnCode = findViewById<Button>(R.id.btn_code)
        btnCode.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                sendCode(findViewById<EditText>(R.id.et_bind_account).text.toString())
            }
        })

        val btnBind = findViewById<Button>(R.id.btn_bind)
        btnBind.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // openid comes from the launching intent; if the extra is absent, this !! throws
                // when the bind button is tapped.
                bindTel(findViewById<EditText>(R.id.et_bind_account).text.toString(),openid!!,
                    findViewById<EditText>(R.id.et_bind_code).text.toString())
            }
        })
    }

    fun sendCode(name: String) {
        // Validation happens on the UI thread before any network call, so an empty number never
        // reaches the server.
        if (StringUtils.empty(name)) {
            Toast.makeText(getApplicationContext(), "请输入手机号", Toast.LENGTH_SHORT).show()
            return
        }

        val client = OkHttpClient()

        // The mobile number is URL-encoded so characters such as + or & cannot alter the query;
        // the device id from HttpUtils is appended to the URL.
        val request = Request.Builder().url(Constant.getServerPath().toString() + "/user/captcha?mobile=" +
                URLEncoder.encode(name, "UTF-8") + HttpUtils.getDeviceId()).get().build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {

            }


            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                // Only responses with HTTP status 2xx are parsed; other statuses produce no
                // message.
                if (response.isSuccessful) {
                    // The body can be read only once, so it is kept as a string before parsing.
                    val netInfo = response.body!!.string()
                    val gson = Gson()
                    val data = gson.fromJson(netInfo, CommonData::class.java)
                    // For this endpoint, the server signals a successful send with error code -1;
                    // any other code falls through to show the server's reason text.
                    if (data.error != null && data.error?.code == -1) {
                        this@TelBindActivity.runOnUiThread(Runnable {
                            Toast.makeText(getApplicationContext(), "验证码发送成功", Toast.LENGTH_SHORT).show()
                        })
                        return
                    }
                    this@TelBindActivity.runOnUiThread(Runnable { Toast.makeText(getApplicationContext(), "" + data.error?.reason, Toast.LENGTH_SHORT).show() })
                }
            }
        })
    }

    private fun bindTel(name: String,openid: String,smsCode:String) {
        if (StringUtils.empty(name)) {
            Toast.makeText(getApplicationContext(), "请输入手机号", Toast.LENGTH_SHORT).show()
            return
        }
        if (StringUtils.empty(smsCode)) {
            Toast.makeText(getApplicationContext(), "请输入验证码", Toast.LENGTH_SHORT).show()
            return
        }

        val client = OkHttpClient()

        // All three parameters are URL-encoded individually before being joined into the query
        // string.
        val request = Request.Builder().url(Constant.getServerPath().toString() + "/user/binding?tel=" +
                URLEncoder.encode(name, "UTF-8") + "&openid=" + URLEncoder.encode(openid, "UTF-8") +
                "&smsCode=" + URLEncoder.encode(smsCode, "UTF-8") + HttpUtils.getDeviceId()).get().build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {

            }


            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    val netInfo = response.body!!.string().toString()
                    val gson = Gson()
                    val data = gson.fromJson(netInfo, Login::class.java)
                    // Success is judged by the presence of the data payload, not by an error code
                    // as in sendCode; without data, the server's reason is shown.
                    if (data.data == null) {
                        this@TelBindActivity.runOnUiThread(Runnable { Toast.makeText(getApplicationContext(), data.error?.reason, Toast.LENGTH_SHORT).show() })
                        return
                    }
                    this@TelBindActivity.runOnUiThread(Runnable {
                        Toast.makeText(getApplicationContext(), "登录成功", Toast.LENGTH_SHORT).show()
                        // netInfo is the raw response text, so the device_id set on the parsed
                        // object just below is not part of what gets stored.
                        sp.put("login",netInfo)
                        val mPushAgent = PushAgent.getInstance(getApplicationContext())
                        data.data?.device_id = mPushAgent.registrationId
                        // Sticky, so a subscriber registered after the navigation below still
                        // receives the event.
                        EventBus.getDefault().postSticky(UserEvent(4))
                        loginSuccess()
                    })
                }
            }
        })
    }

    /**
     * Runs on the UI thread from the bind callback; finish() removes the bind screen, so back does
     * not return to it.
     */
    internal fun loginSuccess() {
        ARouter.getInstance().build("/driver/main").navigation()
        finish()
    }
}
