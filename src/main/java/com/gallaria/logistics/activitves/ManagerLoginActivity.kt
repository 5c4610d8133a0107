/*
 * Signs a manager in. A button tap hides the keyboard, reads the account and password fields and
 * posts them as a form to the login endpoint through OkHttp. The asynchronous callback parses the
 * JSON into Login, refuses replies without data or with error code 15, and accepts only the user
 * types "company" and "org". On acceptance it saves the raw JSON under "login", then posts a
 * ManageLoginEvent and opens ManagerMainActivity on the UI thread. The callback thread reads the
 * saved record back and registers its uid as a "leader" push alias.
 */
package com.gallaria.logistics.activitves

import com.alibaba.android.arouter.facade.annotation.Route
import com.gallaria.logistics.api.ARouterImpl

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import com.google.gson.Gson
import com.gallaria.logistics.R
import com.gallaria.logistics.activitves.manager.ManagerMainActivity
import com.gallaria.logistics.base.BaseActivity
import com.gallaria.logistics.config.Constant
import com.gallaria.logistics.entity.Login
import com.gallaria.logistics.event.ManageLoginEvent
import com.gallaria.logistics.util.HttpUtils
import com.gallaria.logistics.util.SharedPreferencesUtils
import com.umeng.message.PushAgent
import com.umeng.message.UTrack
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.greenrobot.eventbus.EventBus

@Route(path = ARouterImpl.ACTIVITY_MANAGER_LOGIN)
class ManagerLoginActivity : BaseActivity() {
    /**
     * Holds the preference store "nova_manager", where a successful login keeps the raw response
     * JSON under the key "login".
     */
    var sp = SharedPreferencesUtils("nova_manager")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manager_login)
        initView()
    }

    private fun initView() {
        showTitle("管理员登录")
        val btn_login: Button = findViewById<Button>(R.id.btn_login)
        btn_login.setOnClickListener {
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            // 调用隐藏系统默认的输入法
            val decorView = window.peekDecorView()
            // peekDecorView returns null while the window has no decor view yet, so the keyboard
            // is hidden only once one exists.
            if (decorView != null) {
                imm.hideSoftInputFromWindow(decorView.windowToken, 0)
            }
            // The field values are passed as typed; login trims them before sending.
            val phone = findViewById<EditText>(R.id.et_login_account).text.toString()
            val pwd = findViewById<EditText>(R.id.et_login_pwd).text.toString()
            login(phone, pwd)
        }
    }

    //登录接口请求
    fun login(name: String, password: String) {
        showLoadDialog("登录...")
        val client = OkHttpClient()
        val request = Request.Builder()
            .url(Constant.serverPath + "/user/login?" + HttpUtils.getDeviceId().removePrefix("&"))
            .post(FormBody.Builder().add("username", name.trim()).add("password", password.trim()).build())
            .build()
        // enqueue runs the callbacks on an OkHttp worker thread, so toasts and navigation are
        // wrapped in runOnUiThread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread(Runnable {
                    dismissLoadDialog()
                    Toast.makeText(applicationContext, "服务出错啦", Toast.LENGTH_SHORT).show()
                })
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                dismissLoadDialog()
                if (response.isSuccessful) {
                    // The body can be read only once, so this one string is used both for parsing
                    // and for the saved copy.
                    val data = response.body!!.string()
                    val login = Gson().fromJson(data, Login::class.java)
                    // The || short-circuits, so error is dereferenced only when data is present.
                    if (login.data == null || login.error!!.code == 15) {
                        runOnUiThread(Runnable {
                            Toast.makeText(
                                applicationContext,
                                login.error?.reason,
                                Toast.LENGTH_SHORT
                            ).show()
                        })
                    } else {
                        // Any other userType, including null, gets the enterprise-only toast and
                        // nothing is saved.
                        if (login.data!!.userType != "company" && login.data!!.userType != "org") {
                            runOnUiThread(Runnable {
                                Toast.makeText(
                                    applicationContext,
                                    "只支持企业用户登录",
                                    Toast.LENGTH_SHORT
                                ).show()
                            })
                        } else {
                            // The full response JSON is saved before device_id is set below, so
                            // the stored copy does not contain that field change.
                            sp.put("login", data)
                            runOnUiThread(Runnable {
                                val mPushAgent = PushAgent.getInstance(applicationContext)
                                login.data?.device_id = mPushAgent.registrationId
                                loginSuccess()
                            })
                            // The uid is read back from the saved JSON through a new instance with
                            // the same store name, so it depends on the put above.
                            val storedLogin =
                                Gson().fromJson(
                                    SharedPreferencesUtils("nova_manager").getString("login"),
                                    Login::class.java
                                ).data
                            val uid = storedLogin!!.uid

                            val mPushAgent = PushAgent.getInstance(applicationContext)
                            // The alias result is only logged, and navigation does not wait for
                            // it.
                            mPushAgent.addAlias(uid, "leader", object : UTrack.ICallBack {
                                override fun onMessage(isSuccess: Boolean, message: String?) {
                                    Log.e("TAG", "um_push_manager_custom：-------->  " + message)
                                }

                            })
                        }
                    }
                } else {
                    runOnUiThread(Runnable {
                        Toast.makeText(applicationContext, "服务出错啦", Toast.LENGTH_SHORT).show()
                    })
                }
            }
        })
    }

    /**
     * The event is posted with the value 1 before ManagerMainActivity starts, and finish removes
     * the login screen from the back stack.
     */
    fun loginSuccess() {
        EventBus.getDefault().post(ManageLoginEvent(1))
        val intent = Intent(this, ManagerMainActivity::class.java)
        startActivity(intent)
        finish()
    }
}
