/*
 * Driver home screen. On creation and on pull-to-refresh it fires separate OkHttp requests for the
 * user profile, expiry notices, bound vehicle, pre-trip check list, training plan and app version.
 * Each callback parses JSON with Gson and switches to the UI thread to fill or hide its own panel,
 * so the responses can land in any order. The vehicle and vehicleCheck fields are shared with the
 * check-list click handler. Clicks route through ARouter, and the study entry passes permission,
 * photo and face-verification gates whose camera result returns through onActivityResult. EventBus
 * events, registered in onCreate and dropped in onDestroy, trigger partial reloads or close the
 * screen.
 */
package com.gallaria.logistics.activitves

import com.alibaba.android.arouter.facade.annotation.Route
import com.gallaria.logistics.api.ARouterImpl

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.alibaba.android.arouter.launcher.ARouter
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.gallaria.logistics.R
import com.gallaria.logistics.adapter.MainCheckAdapter
import com.gallaria.logistics.api.Api
import com.gallaria.logistics.base.BaseActivity
import com.gallaria.logistics.config.Constant
import com.gallaria.logistics.entity.Notify
import com.gallaria.logistics.entity.StudyEntitiy
import com.gallaria.logistics.entity.Update
import com.gallaria.logistics.entity.User
import com.gallaria.logistics.entity.Vehicle
import com.gallaria.logistics.entity.VehicleCheck
import com.gallaria.logistics.event.LoginEvent
import com.gallaria.logistics.event.UserEvent
import com.gallaria.logistics.event.VehicleEvent
import com.gallaria.logistics.manager.LocationManager
import com.gallaria.logistics.manager.UserManager
import com.gallaria.logistics.util.AppUtils
import com.gallaria.logistics.util.DownloadManagerUtil
import com.gallaria.logistics.util.HttpUtils
import com.gallaria.logistics.util.SharedPreferencesUtils
import com.gallaria.logistics.util.StringUtils
import com.gallaria.logistics.util.TimeUtils
import com.umeng.analytics.MobclickAgent
import com.umeng.message.PushAgent

import java.io.IOException
import java.util.Date

import kotlinx.android.synthetic.main.activity_main.*

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Opened through the ACTIVITY_DRIVER_MAIN route. The activity is its own click listener for the
 * header, vehicle, message and study views, and its own refresh listener for the main_refresh
 * layout.
 */
@Route(path = ARouterImpl.ACTIVITY_DRIVER_MAIN)
class MainActivity : BaseActivity(), View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Guards onRefresh against starting a second batch while one is being started. It is set and
     * cleared within the same call because the loaders only enqueue their requests.
     */
    var isRefresh = false

    /**
     * Face verification state. With 0, a study tap goes to the camera route first; with 1, it goes
     * straight to training. It becomes 1 after a passed verification result or when
     * Constant.DEBUG_DATA is set. It lives only in this instance, so a recreated activity starts
     * at 0 again.
     */
    var isVerify = 0

    /**
     * Latest check list from vehicleCheck(). It is assigned on the UI thread, and the adapter's
     * click handler reads it by position.
     */
    var vehicleCheck: VehicleCheck? = null
    var userImage: ImageView? = null
    var tvUserName: TextView? = null
    var tvUserCompany: TextView? = null

    /**
     * Time in milliseconds of the last back press that only showed the exit hint; 0 means there
     * has been none yet.
     */
    var lastBackTime: Long = 0


    /**
     * Latest bound-vehicle response, written on the OkHttp callback thread in vehicle(). Its
     * vehicleNumber is passed to the check screens, so it is null until that request has returned.
     */
    var vehicle: Vehicle? = null

    var llUserInfo: LinearLayout? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Registered before any request is made, so VehicleEvent, LoginEvent and UserEvent posts
        // are received while loading. The matching unregister is in onDestroy.
        EventBus.getDefault().register(this)
        initTitle()
        // initView must run before the loaders, because their callbacks write into the header
        // views it looks up. The loaders themselves are independent and may finish in any order.
        initView()
        userInfo()
        userNotify()
        vehicle()
        vehicleCheck()
        plan()
        update()
        LocationManager.getInstance().startLocation()
        // Only the storage permission is checked here; camera and read-storage are checked when a
        // check item or the study card is tapped. The same request code 10111 is used for every
        // permission check in this class.
        if (!checkReadPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 10111)) {
            Toast.makeText(applicationContext, "请开启相关权限", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Rebuilds the check list from the vehicleCheck field with a fresh adapter each time a list
     * response arrives, and makes the section visible. It must run on the UI thread after
     * vehicleCheck has been set.
     */
    private fun initVehicleCheck() {
        main_vehicle_check.setVisibility(View.VISIBLE)
        rv_vehicle_check.setLayoutManager(
            LinearLayoutManager(
                this@MainActivity
            )
        )
        var adapter = MainCheckAdapter(this@MainActivity, vehicleCheck?.data)
        rv_vehicle_check.adapter = adapter
        adapter.setOnItemClickListener(object : MainCheckAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                // All three permissions must pass. The && chain stops at the first failing check,
                // so a missing camera permission skips the storage checks for this tap.
                if (!(checkReadPermission(Manifest.permission.CAMERA, 10111) && checkReadPermission(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        10111
                    ) && checkReadPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 10111))
                ) {
                    Toast.makeText(applicationContext, "请开启相关权限", Toast.LENGTH_SHORT).show();
                    return
                }
                // An empty checkLogId means no check has been logged for this item yet, so the tap
                // opens VehicleCheckActivity with the rule text and type to perform one. Otherwise
                // VehicleCheckInfoActivity shows the logged result by its id. The vehicle number
                // is read from the vehicle field at tap time.
                val checkLogId = vehicleCheck?.data?.get(position)?.checkLogId
                if (StringUtils.empty(checkLogId)) {
                    startActivity(
                        Intent(
                            this@MainActivity,
                            VehicleCheckActivity::class.java
                        ).putExtra("VEHICLE_NUMBER", vehicle?.data?.vehicleNumber)
                            .putExtra("ruleContent", vehicleCheck?.data?.get(position)?.ruleContent)
                            .putExtra("checkType", vehicleCheck?.data?.get(position)?.checkType)
                    )
                } else {
                    startActivity(
                        Intent(
                            this@MainActivity,
                            VehicleCheckInfoActivity::class.java
                        ).putExtra("VEHICLE_NUMBER", vehicle?.data?.vehicleNumber)
                            .putExtra("checkLogId", checkLogId)
                            .putExtra("checkType", vehicleCheck?.data?.get(position)?.checkType)
                    )
                }
            }

            override fun onItemLongClick(view: View, position: Int) {

            }
        })
    }

    /**
     * 标题
     */
    private fun initTitle() {
        // Blank title with the back arrow hidden; back presses on this screen are handled by
        // onBackPressed.
        showTitle("")
        setBackEnabled(false)
    }


    /**
     * 实例化控件
     */
    private fun initView() {
        // The header views are kept in fields because the userInfo callback fills them later. The
        // casts throw if the layout lacks these ids.
        userImage = findViewById<View>(R.id.iv_main_user_photo) as ImageView
        tvUserName = findViewById<View>(R.id.tv_main_user_name) as TextView
        tvUserCompany = findViewById<View>(R.id.tv_main_user_company) as TextView

        llUserInfo = findViewById<View>(R.id.ll_user_info) as LinearLayout

        findViewById<SwipeRefreshLayout>(R.id.main_refresh).setOnRefreshListener(this)

        llUserInfo?.setOnClickListener(this)

        // Each synthetic view property is null-checked, so a missing view is skipped instead of
        // failing. Every listener attached here ends up in onClick.
        if (ll_vehicle_info != null) {
            ll_vehicle_info.setOnClickListener(this)
        }

        if (ll_vehicle_bind != null) {
            ll_vehicle_bind.setOnClickListener(this)
        }
        if (tv_message != null) {
            tv_message.setOnClickListener(this)
        }
        if (ll_user_card != null) {
            ll_user_card.setOnClickListener(this)
        }
        if (ll_user_record != null) {
            ll_user_record.setOnClickListener(this)
        }

        if (ll_main_study != null) {
            ll_main_study.setOnClickListener(this)

        }

        if (tv_update_vehicle != null) {
            tv_update_vehicle.setOnClickListener(this)
        }


    }

    /**
     * Re-fires the same loaders as onCreate, then hides the spinner straight away, because each
     * loader only enqueues its call. The panels update later as their responses land.
     */
    override fun onRefresh() {
        if (!isRefresh) {
            isRefresh = true
            userInfo()
            userNotify()
            vehicle()
            plan()
            update()
            vehicleCheck()
            findViewById<SwipeRefreshLayout>(R.id.main_refresh).isRefreshing = false
            isRefresh = false
        }
    }

    /**
     * 获取用户信息
     */
    private fun userInfo() {
        // Each loader builds its own OkHttpClient and appends the query string from
        // HttpUtils.doGet() to the endpoint path.
        var client = OkHttpClient()
        var request = Request.Builder()
            .url(Constant.serverPath.toString() + "/user/info?" + HttpUtils.doGet())
            .get()
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(applicationContext, "服务出错啦", Toast.LENGTH_SHORT).show()
                }
            }

            // Runs on an OkHttp background thread, so every view change is wrapped in
            // runOnUiThread. A non-successful HTTP status is dropped here without any message.
            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    // A response body can be read only once, so the raw text is kept both for
                    // parsing and for saving unchanged to the nova_leader preferences.
                    val userStr = response.body!!.string().toString()
                    val user = Gson().fromJson(userStr, User::class.java)
                    // Non-null data means a profile came back; null data means the error object
                    // carries the outcome.
                    if (user.data != null) {
                        runOnUiThread {
                            val pushAgent = PushAgent.getInstance(applicationContext)
                            user?.data?.device_id = pushAgent.registrationId
                            //保存用户信息到本地
                            SharedPreferencesUtils("nova_leader").put("user", userStr)
                            //获取用户本地信息
                            val currentUser = UserManager.getInstance().currentUser
                            // The header is filled from UserManager's current user, read after the
                            // save, rather than from the object just parsed.
                            tvUserName?.text = currentUser.name
                            tvUserCompany?.text = currentUser.companyName
                            // Only the first attachment whose code is "5" is loaded as the header
                            // photo, and only while the activity is not finishing. attachments
                            // must be non-null here, or the !! throws.
                            for (attachment in currentUser.attachments!!) {
                                if (attachment.code == "5") {
                                    if (!this@MainActivity.isFinishing) {
                                        val url = attachment.path!!
                                        Glide.with(this@MainActivity).load(url)
                                            .placeholder(R.drawable.ic_head_default).into(userImage!!)
                                        Log.d("image", url)
                                    }
                                    break
                                }
                            }
                        }
                    } else {
                        // An error code of -100 opens the login route and closes this screen. Any
                        // other error shows its reason, which prints as "null" when the reason is
                        // absent.
                        if (-100 == user.error?.code) {
                            ARouter.getInstance().build("/driver/login").navigation()
                            this@MainActivity.finish()
                        } else {
                            runOnUiThread {
                                Toast.makeText(
                                    applicationContext,
                                    "" + user.error?.reason,
                                    Toast.LENGTH_SHORT
                                ).show()

                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * 获取用户通知
     */
    private fun userNotify() {
        var client = OkHttpClient()
        var request = Request.Builder()
            .url(Constant.serverPath.toString() + "/user/notify?" + HttpUtils.doGet())
            .get()
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(applicationContext, "服务出错啦", Toast.LENGTH_SHORT).show()
                }
            }

            // With data present, tv_message is shown. Its text is replaced only when the result
            // list has entries, using the first entry's operateType; otherwise the layout's own
            // text stays. Null data hides it, and a failed HTTP status leaves it unchanged.
            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    val s = response.body!!.string().toString()
                    val notify = Gson().fromJson(s, Notify::class.java)
                    if (notify.data != null) {
                        runOnUiThread {
                            var operateType: String? = null
                            val results = notify?.data?.result
                            if (results != null && results!!.size > 0) {
                                operateType = results[0]?.operateType
                                findViewById<TextView>(R.id.tv_message).text =
                                    "您的" + operateType + "信息已过期，请即时更新信息！"
                            }
                            findViewById<TextView>(R.id.tv_message).visibility = View.VISIBLE
                        }
                    } else {
                        runOnUiThread {
                            findViewById<TextView>(R.id.tv_message).visibility = View.GONE
                        }
                    }
                }
            }
        })
    }

    /**
     * 绑定车辆提示框
     */
    fun bindVehicle() {
        // Prompt shown when no vehicle is bound. It reuses the update dialog layout with its own
        // title and message, and its confirm button opens the vehicle search route and dismisses
        // the dialog.
        var view = View.inflate(this, R.layout.dialog_update, null)
        var dialog = AlertDialog.Builder(this)
            .setTitle(null)
            .setView(view)
            .show()
        var btnVerify = view.findViewById(R.id.btn_verify) as TextView
        var title = view.findViewById(R.id.tv_title) as TextView
        var message = view.findViewById(R.id.tv_message) as TextView
        if (title != null) {
            title.setText("绑定车辆")
        }
        if (message != null) {
            message.setText("请绑定车辆后体验更好的服务！")
        }
        btnVerify.setOnClickListener {
            ARouter.getInstance().build("/driver/search").navigation()
            dialog?.dismiss()
        }
        dialog?.show()
    }

    /**
     * 更新版本dialog
     */
    fun updateAppVersion(data: Update.Data) {
        // Shows the version dialog for data. The update button hands updateUrl and version to
        // DownloadManagerUtil and leaves the dialog open, while cancel dismisses it.
        var view = View.inflate(this, R.layout.dialog_update, null)
        var dialog = AlertDialog.Builder(this)
            .setTitle(null)
            .setView(view)
            .show()
        var btnVerify = view.findViewById(R.id.btn_verify) as TextView
        var cancel = view.findViewById(R.id.btn_cancel) as TextView
        var title = view.findViewById(R.id.tv_title) as TextView
        var message = view.findViewById(R.id.tv_message) as TextView
        if (title != null) {
            title.setText("版本更新-v" + data.version)
        }
        if (message != null) {
            message.setText(data.modification)
        }
        btnVerify.setText("更新")
        btnVerify.setOnClickListener {
            val downloader = DownloadManagerUtil(this)
            downloader.download(this, data.updateUrl, "马路天使", data.version)
        }
        cancel.setOnClickListener { dialog?.dismiss() }

        //判断是否显示取消按钮
        if (data.code!! > AppUtils.getAppVersionCode(applicationContext)) {
            if (data.forceUpdate!!) {
                cancel.visibility = View.GONE
                dialog?.setCanceledOnTouchOutside(data.forceUpdate!!)
                // setCancelable(false) is applied after setCanceledOnTouchOutside, leaving the
                // back key and outside touches unable to close a forced update dialog.
                dialog?.setCancelable(false)
            } else {
                cancel.visibility = View.VISIBLE
            }
        } else {
            cancel.visibility = View.VISIBLE
        }
        dialog?.show()
    }

    /**
     * 获取培训计划
     */
    private fun plan() {
        // Held in a captured local so the catch block can substitute a default. A body Gson cannot
        // parse yields a freshly constructed StudyEntitiy instead of an exception in the callback,
        // and the data check below then decides what is shown.
        var score: StudyEntitiy? = null
        var client = OkHttpClient()
        // This endpoint comes from Api.API_TRAINING_MAIN rather than Constant.serverPath.
        var request = Request.Builder()
            .url(Api.API_TRAINING_MAIN + "?" + HttpUtils.doGet())
            .get()
            .build()
        client.newCall(request).enqueue(object : Callback {
            // Network failures are ignored here, unlike in the other loaders, so the study card
            // keeps whatever state it had.
            override fun onFailure(call: Call, e: IOException) {

            }

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    val s = response.body!!.string()
                    try {
                        score = Gson().fromJson(s, StudyEntitiy::class.java)
                    } catch (e: Exception) {
                        score = StudyEntitiy()
                    }

                    if (score!!.data != null) {
                        runOnUiThread {
                            findViewById<LinearLayout>(R.id.ll_main_study).visibility =
                                View.VISIBLE
                            val startTime = score?.data?.startTime
                            // startTime is passed to Date as epoch milliseconds, then formatted
                            // once as the month name (MMM) and once as the two-digit day (dd).
                            findViewById<TextView>(R.id.tv_month).text =
                                TimeUtils.date2String(Date(startTime!!), "MMM") + ""
                            findViewById<TextView>(R.id.tv_day).text =
                                TimeUtils.date2String(Date(startTime!!), "dd") + ""
                            findViewById<TextView>(R.id.tv_type).text = score?.data?.type
                            if (tv_play_time != null) {
                                // planDuration is divided by 60 before the suffix is appended; for
                                // example, 1800 is shown as 30.
                                tv_play_time.text =
                                    ((score?.data?.planDuration)!! / 60).toString() + "分钟"
                            }

                            if (tv_verify != null) {
                                // takeCount is shown as-is and prints as "null" when missing.
                                tv_verify.text = "身份核验:" + score?.data?.takeCount + "分钟"
                            }


                            // name must be present, or the !! throws on the UI thread.
                            findViewById<TextView>(R.id.tv_study_title).text = score?.data?.name!!
                        }
                    } else {
                        // Null data, including the fallback from a parse failure, hides the study
                        // card and shows a toast.
                        runOnUiThread {
                            findViewById<LinearLayout>(R.id.ll_main_study).visibility =
                                View.GONE
                            Toast.makeText(applicationContext, "未获取到数据", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        })
    }

    override
    /**
     * Dispatches by view id. An id not listed falls through the when and does nothing.
     */
    fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_update_vehicle -> {
                ARouter.getInstance().build("/driver/search").navigation()
            }
            // The expiry notice and the card entry both open the same user card route.
            R.id.tv_message -> {
                ARouter.getInstance().build("/driver/user/card").navigation()
            }
            R.id.ll_user_info -> {
                ARouter.getInstance().build("/driver/user/info").navigation()
            }
            R.id.ll_vehicle_bind -> {
                // Logs an analytics event with id "0002" before opening the vehicle search.
                MobclickAgent.onEvent(this, "0002")
                ARouter.getInstance().build("/driver/search").navigation()
            }
            R.id.ll_user_card -> {
                ARouter.getInstance().build("/driver/user/card").navigation()
            }
            R.id.ll_user_record -> {
                ARouter.getInstance().build("/driver/user/record").navigation()
            }
            // Study entry gate: permissions first, then a profile photo, then face verification.
            // Each failed step returns early.
            R.id.ll_main_study -> {
                if (!(checkReadPermission(Manifest.permission.CAMERA, 10111) && checkReadPermission(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        10111
                    ) && checkReadPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 10111))
                ) {
                    Toast.makeText(applicationContext, "请开启相关权限", Toast.LENGTH_SHORT).show();
                    return
                }
                val currentUser = UserManager.getInstance().currentUser
                val attachments = currentUser.attachments
                // attachments must be non-null. An empty list counts as having no photo and routes
                // to the profile screen.
                if (attachments!!.size == 0) {
                    Toast.makeText(applicationContext, "请上传个人照片", Toast.LENGTH_SHORT).show()
                    ARouter.getInstance().build("/driver/user/info").navigation()
                    return
                }
                var profilePhoto = ""
                // Unlike in userInfo, this loop does not break, so the last attachment with code
                // "5" wins. A match with a null path throws.
                for (attachment in currentUser.attachments!!) {
                    if (attachment.code == "5") {
                        profilePhoto = attachment.path!!
                    }
                }
                if (StringUtils.empty(profilePhoto)) {
                    Toast.makeText(applicationContext, "请上传个人照片", Toast.LENGTH_SHORT).show()
                    ARouter.getInstance().build("/driver/user/info").navigation()
                    return
                }
                // Constant.DEBUG_DATA skips face verification by marking it as already done.
                if (Constant.DEBUG_DATA) {
                    isVerify = 1
                }
                // Both routes are started with request code 1, so onActivityResult can pick up the
                // result. Once isVerify is 1, training opens directly.
                if (isVerify == 0) {
                    ARouter.getInstance().build("/tool/camera").navigation(this, 1)
                } else {
                    ARouter.getInstance().build("/train/main").navigation(this, 1)
                }

            }
        }
    }

    override
    /**
     * Exits only on a second press within 2000 ms. For example, a press at 10000 stores that time;
     * a press at 11500 (difference 1500) exits, while one at 12500 (difference 2500) shows the
     * hint again and becomes the new reference.
     */
    fun onBackPressed() {
        var now = System.currentTimeMillis()
        if (now - lastBackTime < 2000) {
            super.onBackPressed()
        } else {
            lastBackTime = now
            Toast.makeText(applicationContext, "再按一次退出", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 获取绑定车辆
     */
    private fun vehicle() {
        var client = OkHttpClient()
        var request = Request.Builder()
            .url(Constant.serverPath.toString() + "/vehicle/queryVehicleByDriverId?" + HttpUtils.doGet())
            .get()
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(applicationContext, "服务出错啦", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    val s = response.body!!.string()
                    // The parsed response replaces the field before it is checked, so a reply
                    // without data also drops any earlier vehicle. With data, the vehicle card
                    // replaces the bind panel. Without data, the bind panel returns and the bind
                    // prompt opens, which happens on every refresh while no vehicle is bound.
                    vehicle = Gson().fromJson(s, Vehicle::class.java)
                    if (vehicle?.data != null) {
                        runOnUiThread {
                            updateVehicle(vehicle?.data!!)
                            findViewById<LinearLayout>(R.id.ll_vehicle_bind).visibility =
                                View.GONE
                            findViewById<LinearLayout>(R.id.ll_vehicle_info).visibility =
                                View.VISIBLE
                        }
                    } else {
                        runOnUiThread {
                            findViewById<LinearLayout>(R.id.ll_vehicle_bind).visibility =
                                View.VISIBLE
                            findViewById<LinearLayout>(R.id.ll_vehicle_info).visibility =
                                View.GONE
                            bindVehicle()
                        }
                    }
                } else {
                    runOnUiThread {
                        Toast.makeText(applicationContext, "服务出错啦", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }

    /**
     * 获取行前检查列表
     */
    private fun vehicleCheck() {
        var client = OkHttpClient()
        var request = Request.Builder()
            .url(Constant.serverPath.toString() + "/vehicle/check/list?" + HttpUtils.doGet())
            .get()
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(applicationContext, "服务出错啦", Toast.LENGTH_SHORT).show()
                }
            }

            // A response with null data hides the whole check section. A failed status only shows
            // a toast and leaves the previous list in place.
            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    val s = response.body!!.string()
                    val check = Gson().fromJson(s, VehicleCheck::class.java)
                    if (check?.data != null) {
                        runOnUiThread {
                            // Set on the UI thread, where the list and its clicks read it.
                            vehicleCheck = check
                            initVehicleCheck()
                        }
                    } else {
                        runOnUiThread {
                            main_vehicle_check.setVisibility(View.GONE)
                        }
                    }
                } else {
                    runOnUiThread {
                        Toast.makeText(applicationContext, "服务出错啦", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }

    /**
     * 检查更新
     */
    private fun update() {
        var client = OkHttpClient()
        var request = Request.Builder()
            .url(Constant.serverPath.toString() + "/user/appVesion?" + HttpUtils.doGet())
            .get()
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(applicationContext, "服务出错啦", Toast.LENGTH_SHORT).show()
                }
            }

            // The dialog opens only when the server code exceeds getAppVersionCode; for example,
            // 15 over an installed 14 opens it, while an equal code shows nothing. A reply without
            // data is ignored silently.
            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    val s = response.body!!.string()
                    val update = Gson().fromJson(s, Update::class.java)
                    if (update?.data != null) {
                        runOnUiThread {
                            if (update?.data?.code!! > AppUtils.getAppVersionCode(applicationContext)) {
                                updateAppVersion(update?.data!!)
                            }
                        }
                    }
                } else {
                    runOnUiThread {
                        Toast.makeText(applicationContext, "服务出错啦", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }

    /**
     * 更新车辆信息
     */
    private fun updateVehicle(vehicleData: Vehicle.Data) {
        // Fills the three vehicle labels. The type gets a fixed prefix, and vehicleNumber goes
        // into the tv_main_vehicle_vin label.
        findViewById<TextView>(R.id.tv_main_vehicle_brand).text = vehicleData?.model
        findViewById<TextView>(R.id.tv_main_vehicle_type).text =
            "车辆类型:" + vehicleData?.vehicleType
        findViewById<TextView>(R.id.tv_main_vehicle_vin).text = vehicleData.vehicleNumber
    }

    /**
     * A VehicleEvent reloads the bound vehicle and its check list, the two panels that depend on
     * the binding.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGetEvent(event: VehicleEvent) {
        vehicle()
        vehicleCheck()
    }

    /**
     * Any LoginEvent closes this screen; the event's contents are not read.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginEvent(event: LoginEvent) {
        finish()
    }

    /**
     * A UserEvent reloads the profile, vehicle and training plan, but not the notices, check list
     * or version.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserEvent(event: UserEvent) {
        userInfo()
        vehicle()
        plan()
    }

    /**
     * 人脸验证返回结果
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1) {
            if (resultCode == 100) {
                checkVerify(1)
            }
        }
    }

    /**
     * Code 1 records success and opens training without a request code, so that screen's result
     * does not come back here. Code 0 shows a reminder toast, and any other code does nothing.
     */
    private fun checkVerify(code: Int) {
        if (code == 1) {
            isVerify = 1
            ARouter.getInstance().build("/train/main").navigation()
        } else if (code == 0) {
            Toast.makeText(applicationContext, "使用该功能请完成人脸验证", Toast.LENGTH_SHORT).show()
        }

    }

    override
    fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in onCreate, so the bus stops delivering events to this
        // destroyed activity.
        EventBus.getDefault().unregister(this)
    }

}
