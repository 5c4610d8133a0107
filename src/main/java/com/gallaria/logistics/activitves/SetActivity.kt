/*
 * Settings screen that shows the app version and opens the about page, the two agreement pages and
 * logout. The agreement links pass a server URL to ProtocolActivity. Logout is a server request.
 * Only when it returns a successful HTTP answer does the screen post a sticky LoginEvent, finish,
 * clear the local user through UserManager, and route to the login path.
 */
package com.gallaria.logistics.activitves

import android.content.Intent
import android.os.Bundle

import com.alibaba.android.arouter.launcher.ARouter
import com.gallaria.logistics.R
import com.gallaria.logistics.base.BaseActivity
import com.gallaria.logistics.config.Constant
import com.gallaria.logistics.event.LoginEvent
import com.gallaria.logistics.manager.UserManager
import com.gallaria.logistics.util.AppUtils
import com.gallaria.logistics.util.HttpUtils

import java.io.IOException

import kotlinx.android.synthetic.main.activity_set.*

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.greenrobot.eventbus.EventBus

class SetActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set)
        showTitle("设置")

        initView()
    }

    private fun initView() {
        // For example, version 1.2.0 shows as "v1.2.0sim" when SERVER_SITE is 2 and
        // "v1.2.0release" for any other value.
        if (Constant.SERVER_SITE == 2) {
            tv_version.text = "v" + AppUtils.getAppVersionName(applicationContext) + "sim"
        } else {
            tv_version.text = "v" + AppUtils.getAppVersionName(applicationContext) + "release"
        }

        btn_exit?.setOnClickListener {
            exit()
        }
        about?.setOnClickListener {
            about()
        }

        feed?.setOnClickListener {

        }
        tv_user_protocol.setOnClickListener {
            protocol(Constant.getServerPath() + "treaty.html")
        }
        tv_privacy_protocol.setOnClickListener {
            protocol(Constant.getServerPath() + "privacy.html")
        }


    }

    /**
     * The page address is passed under the extra key "url".
     */
    private fun protocol(url: String) {
        startActivity(Intent(this, ProtocolActivity::class.java).putExtra("url", url))
    }

    private fun about() {
        startActivity(Intent(this, AboutUsActivity::class.java))
    }

    private fun exit() {

        val okHttpClient = OkHttpClient()
        val request = Request.Builder().url(Constant.getServerPath() + "user/logout?" + HttpUtils.doGet())
                .get()
                .build()

        val call = okHttpClient.newCall(request)
        call.enqueue(object : Callback {
            // A network failure is ignored: the screen stays open and the local login is left as
            // it was.
            override fun onFailure(call: Call, e: IOException) {
            }

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    // Sticky, so a subscriber that registers after this post still receives event
                    // 1002. It is posted before the local user is cleared.
                    EventBus.getDefault().postSticky(LoginEvent(1002))
                    finish()
                    UserManager.getInstance().logout()

                    // Navigates by the route path string rather than by activity class.
                    ARouter.getInstance().build("/driver/login").navigation()
                }
            }

        })


    }
}
