/*
 * A driver login screen that signs in by phone number and SMS code, with a WeChat authorisation
 * entry and links to registration and manager login. Both the send-code and login buttons first
 * call checkTel, which asks the server whether the number exists; its callback sets isRegister and
 * either requests a code or opens registration. Only once isRegister is true does the login button
 * call login, which stores the response and opens MainActivity. Network replies arrive on OkHttp
 * threads, so every UI change inside them goes through runOnUiThread. The activity registers with
 * EventBus in onCreate and unregisters in onDestroy, and it finishes itself when a user or manager
 * login event is posted.
 */
package com.gallaria.logistics.activitves

import com.alibaba.android.arouter.facade.annotation.Route
import com.gallaria.logistics.api.ARouterImpl

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.alibaba.android.arouter.launcher.ARouter
import com.google.gson.Gson
import com.shuyu.gsyvideoplayer.utils.NetworkUtils
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.gallaria.logistics.R
import com.gallaria.logistics.base.BaseActivity
import com.gallaria.logistics.config.Constant
import com.gallaria.logistics.entity.CommonData
import com.gallaria.logistics.entity.Login
import com.gallaria.logistics.event.ManageLoginEvent
import com.gallaria.logistics.event.UserEvent
import com.gallaria.logistics.util.AppUtils
import com.gallaria.logistics.util.HttpUtils
import com.gallaria.logistics.util.SharedPreferencesUtils
import com.gallaria.logistics.util.StringUtils
import com.umeng.analytics.MobclickAgent
import com.umeng.message.PushAgent

import java.io.IOException

import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Registered with ARouter under the driver login path, so other screens can open it by route
 * rather than by class.
 */
@Route(path = ARouterImpl.ACTIVITY_DRIVER_LOGIN)
class LoginActivity : BaseActivity() {
    private var loginButton: Button? = null
    private var sendCodeButton: Button? = null
    private var mTelEditText: EditText? = null
    private var mCodeEditText: EditText? = null
    /**
     * Starts false and is changed only by checkTel's callback. True means the number is known and
     * a code has been requested, which switches the login button from checking the number to
     * actually logging in.
     */
    var isRegister: Boolean? = false
    /**
     * Holds the raw login response JSON under the key "login" after a successful sign-in.
     */
    var sp = SharedPreferencesUtils("nova_leader")

    /**
     * Views must be looked up in initView before the listeners below dereference them with !!.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        EventBus.getDefault().register(this)
        initStatusBar()

        initView()
        // Requesting a code always goes through the existence check first, so an unknown number
        // leads to registration instead of an SMS.
        sendCodeButton!!.setOnClickListener { checkTel(mTelEditText!!.text.toString()) }

        findViewById<TextView>(R.id.tv_manager_login).setOnClickListener {
            ARouter.getInstance().build("/manager/login").navigation()
        }

        findViewById<TextView>(R.id.tv_register).setOnClickListener { register() }

        loginButton!!.setOnClickListener {
            if (checkLogin(mTelEditText!!.text.toString(), mCodeEditText!!.text.toString())) {
                MobclickAgent.onEvent(this@LoginActivity, "0001")
                // On a first press isRegister is still false, so the press only checks the number
                // (and requests a code if it is known). A later press with isRegister true sends
                // the login request.
                if (!isRegister!!) {
                    checkTel(mTelEditText!!.text.toString())
                } else {
                    login(mTelEditText!!.text.toString(), mCodeEditText!!.text.toString())
                }
            }
        }
        findViewById<ImageView>(R.id.iv_weixin).setOnClickListener {
            // WeChat login is offered only when the com.tencent.mm package is reported as
            // installed, and only after the agreement box is ticked.
            if (AppUtils.isAvilible(this@LoginActivity,"com.tencent.mm")) {
                if (!findViewById<CheckBox>(R.id.rb_user).isChecked) {
                    Toast.makeText(applicationContext, "请阅读并同意相关协议", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // Builds an SDK request for user-info scope and hands it to the installed app. The
                // reply is not handled in this class.
                val api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true)
                api.registerApp("YOUR_WECHAT_APP_ID")
                val req = SendAuth.Req()
                req.scope = "snsapi_userinfo"
                req.state = "wechat_sdk_demo_test"
                api.sendReq(req)
            } else {
                Toast.makeText(applicationContext, "请安装微信后重试", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun initStatusBar() {
        val statusHeight: Int = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (statusHeight > 0)
            resources.getDimensionPixelSize(statusHeight)
        val window: Window = window
        val decorView: View = window.decorView
        // From API 23 the layout extends under the status bar and asks for dark status bar icons,
        // since SYSTEM_UI_FLAG_LIGHT_STATUS_BAR only exists from that level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            decorView.systemUiVisibility = option
        }

    }

    /**
     * Caches the four views used throughout, blanks the title and wires the two agreement links.
     */
    private fun initView() {
        title = ""
        loginButton = findViewById<View>(R.id.tv_login) as Button
        sendCodeButton = findViewById<View>(R.id.tv_send_code) as Button
        mTelEditText = findViewById<View>(R.id.et_login_tel) as EditText
        mCodeEditText = findViewById<View>(R.id.et_login_code) as EditText

        findViewById<TextView>(R.id.tv_user_protocol).setOnClickListener {
            protocol(Constant.getServerPath() + "treaty.html")
        }
        findViewById<TextView>(R.id.tv_privacy_protocol).setOnClickListener {
            protocol(Constant.getServerPath() + "privacy.html")
        }
        // The agreement box starts ticked, so checkLogin and the WeChat button pass that test
        // unless the user clears it.
        findViewById<CheckBox>(R.id.rb_user).isChecked = true

    }


    /**
     * Opens the agreement page in ProtocolActivity, passing the full address in the "url" extra.
     */
    private fun protocol(url: String) {
        startActivity(Intent(this, ProtocolActivity::class.java).putExtra("url", url))
    }

    /**
     * Checks run in order: phone, then code, then agreement. The first failure shows its own toast
     * and returns false, so only one message appears per press.
     */
    private fun checkLogin(name: String, pwd: String): Boolean {

        if (StringUtils.empty(name)) {
            Toast.makeText(applicationContext, "请输入用户名", Toast.LENGTH_SHORT).show()
            return false
        }
        if (StringUtils.empty(pwd)) {
            Toast.makeText(applicationContext, "请输入验证码", Toast.LENGTH_SHORT).show()
            return false
        }
        if (!findViewById<CheckBox>(R.id.rb_user).isChecked) {
            Toast.makeText(applicationContext, "请阅读并同意相关协议", Toast.LENGTH_SHORT).show()
            return false
        }


        return true
    }

    /**
     * Shows a loading dialog, then sends tel and smsCode as query parameters with the device id
     * appended. The result is handled asynchronously, and on success control passes to
     * loginSuccess.
     */
    fun login(name: String, code: String) {
        showLoadDialog("登录...")
        val client = OkHttpClient()
        val request = Request.Builder()
                .url(Constant.getServerPath().toString() + "/user/smslogin?tel=" + name + "&smsCode=" + code + HttpUtils.getDeviceId())
                .get()
                .build()
        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onResponse(call: Call, response: Response) {
                dismissLoadDialog()
                if (response.isSuccessful) {
                    var json = response.body!!.string().toString()
                    var login = Gson().fromJson(json, Login::class.java)
                    // A reply counts as a successful login when data is present and the error code
                    // is anything other than 15. Otherwise the server's reason text is shown.
                    if (login!!.data != null && login.error!!.code != 15) {
                        sp.put("login", json)
                        runOnUiThread {
                            Toast.makeText(this@LoginActivity, "登录成功", Toast.LENGTH_SHORT).show()
                            var pushAgent = PushAgent.getInstance(applicationContext)
                            login.data?.device_id = pushAgent.registrationId
                            // Posting UserEvent also reaches this activity's own onUserEvent,
                            // which finishes it. It also reaches any other subscriber, and because
                            // it is sticky, later subscribers can still receive it.
                            EventBus.getDefault().postSticky(UserEvent(4))
                            loginSuccess()
                        }
                    } else {
                        runOnUiThread {
                            Toast.makeText(applicationContext, login!!.error?.reason, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }

            // Transport failures dismiss the dialog and show a generic service error. Non-2xx
            // responses reach onResponse instead and show nothing.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    dismissLoadDialog()
                    Toast.makeText(applicationContext, "服务出错啦", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * Finishing after starting MainActivity removes the login screen from the back stack.
     */
    internal fun loginSuccess() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    /**
     * Validates the number locally and checks the network before asking the server whether the
     * number is registered. Example: "1380000000" has 10 characters after trimming and is rejected
     * with a toast, so no request is sent.
     */
    private fun checkTel(tel: String) {
        if (StringUtils.empty(tel.trim()) || tel.trim().length != 11) {
            Toast.makeText(applicationContext, "请输入正确的手机号", Toast.LENGTH_SHORT).show()
            return
        }

        if (!NetworkUtils.isAvailable(applicationContext)) {
            Toast.makeText(applicationContext, "请检查网络", Toast.LENGTH_SHORT).show()
            return
        }
        val client = OkHttpClient()
        val request = Request.Builder()
                .url(Constant.getServerPath().toString() + "user/exists?phone=" + tel + HttpUtils.getDeviceId())
                .get()
                .build()
        // The three branches are resolved on the UI thread. Error code 1 or data "1" leads to
        // sendCode, error code 0 leads to register, and any other reply shows the server's reason.
        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    var data = Gson().fromJson(response.body!!.string(), CommonData::class.java)
                    // Known number: request a code; code 0: number not registered yet
                    if (data != null && data.error?.code == 1
                            || data.data.equals("1")) {
                        runOnUiThread {
                            isRegister = true
                            sendCode(tel)
                        }
                    } else if (data.error?.code == 0) {
                        runOnUiThread {
                            isRegister = false
                            register()
                        }
                    } else {
                        runOnUiThread {
                            Toast.makeText(applicationContext, data.error?.reason, Toast.LENGTH_SHORT).show()
                        }
                    }

                }
            }

            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(applicationContext, "服务出错啦", Toast.LENGTH_SHORT).show()
                }
            }
        })


    }

    /**
     * Passes the current contents of the phone field as "TEL" so the registration screen can
     * prefill it. It is reachable both from the register link and from checkTel.
     */
    fun register() {
        startActivity(Intent(this, RegisterActivity::class.java).putExtra("TEL", mTelEditText!!.text.toString()))
    }

    /**
     * Runs on the main thread, so finish is safe here; any UserEvent closes this screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserEvent(event: UserEvent) {
        finish()
    }

    /**
     * Closes this screen when a manager login completes elsewhere.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onManagerLoginEvent(event: ManageLoginEvent) {
        finish()
    }

    /**
     * Asks the server to send an SMS code to tel. Only a reply whose error is present with code -1
     * counts as sent; any other reply shows the server's reason.
     */
    fun sendCode(tel: String) {
        if (!NetworkUtils.isAvailable(applicationContext)) {
            Toast.makeText(applicationContext, "请检查网络", Toast.LENGTH_SHORT).show()
            return
        }
        val client = OkHttpClient()
        val request = Request.Builder()
                .url(Constant.getServerPath().toString() + "/user/captcha?mobile=" + tel + HttpUtils.getDeviceId())
                .get()
                .build()
        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    var data = Gson().fromJson(response.body!!.string(), CommonData::class.java)
                    if (data.error != null && data.error!!.code == -1) {
                        runOnUiThread { Toast.makeText(applicationContext, "验证码发送成功", Toast.LENGTH_SHORT).show() }
                    } else {
                        runOnUiThread {
                            Toast.makeText(applicationContext, data.error?.reason, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(applicationContext, "服务出错啦", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * Unregistering here pairs with the register call in onCreate, so EventBus does not keep
     * delivering events to a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * onPause and onResume are reported to Umeng as a pair, which lets its analytics measure time
     * spent on this page.
     */
    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

}
