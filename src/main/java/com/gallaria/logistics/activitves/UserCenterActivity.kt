/*
 * Shows the signed-in user's profile and bound vehicle, and sends taps on its rows to other
 * screens. onCreate registers with EventBus, starts the vehicle request, then wires click handlers
 * and fills the profile from UserManager's current user. getBindVehicle fetches on an OkHttp
 * worker thread, stores the parsed reply in the vehicle field and, on the UI thread, switches the
 * MultiStateView between content, empty and error, with updateVehicle filling the vehicle fields.
 * EventBus events re-run these: a vehicle event reloads the vehicle, a sticky user event refreshes
 * the profile, a login event with message 1002 closes the screen, and onDestroy unregisters.
 */
package com.gallaria.logistics.activitves

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.alibaba.android.arouter.launcher.ARouter
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.gallaria.logistics.R
import com.gallaria.logistics.base.BaseActivity
import com.gallaria.logistics.config.Constant
import com.gallaria.logistics.entity.Vehicle
import com.gallaria.logistics.event.LoginEvent
import com.gallaria.logistics.event.UserEvent
import com.gallaria.logistics.event.VehicleEvent
import com.gallaria.logistics.manager.UserManager
import com.gallaria.logistics.util.HttpUtils
import com.gallaria.logistics.widget.MultiStateView

import de.hdodenhof.circleimageview.CircleImageView

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class UserCenterActivity : BaseActivity(), View.OnClickListener {
    var llUserInfo: LinearLayout? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_center)
        // setContentView must come first: a sticky UserEvent may be delivered during register and
        // call refreshUserInfo, which looks up views in this layout.
        EventBus.getDefault().register(this)
        showTitle("个人中心")
        // The request only posts UI work back through runOnUiThread, so starting it before
        // initView wires the listeners does no harm.
        getBindVehicle()
        initView()
    }

    private fun initView() {
        llUserInfo = findViewById<View>(R.id.ll_user_info) as LinearLayout
        llUserInfo?.setOnClickListener(this)
        findViewById<TextView>(R.id.tv_user_card)?.setOnClickListener(this)
        findViewById<TextView>(R.id.tv_user_record)?.setOnClickListener(this)
        // These two views get their own lambdas; the other clickable views go through onClick
        // below.
        findViewById<Button>(R.id.btn_set).setOnClickListener { set() }
        findViewById<LinearLayout>(R.id.ll_user_vehicle_info).setOnClickListener { vehicleInfo() }
        findViewById<TextView>(R.id.tv_update_vehicle).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_update_vehicle_info).setOnClickListener(this)
        refreshUserInfo()
    }

    private fun vehicleInfo() {
        // Until getBindVehicle has stored a reply, vehicle is null and the vehicleNumber extra is
        // passed as null.
        ARouter.getInstance().build("/driver/vehicle").withString("vehicleNumber",vehicle?.data?.vehicleNumber).navigation()
    }

    private fun refreshUserInfo() {
        val currentUser = UserManager.getInstance().currentUser

        val attachments = currentUser.attachments

        // Only the first attachment with code "5" becomes the avatar, because the loop breaks on
        // it. For codes ["1","5","5"], index 1 is loaded and index 2 is never read. With no match,
        // the photo view keeps its layout image.
        if (attachments != null) {
            var index = 0
            while (index < attachments.size) {
                if (attachments[index].code == "5") {
                    Glide.with(this)
                        .load(attachments[index].path)
                        .placeholder(R.drawable.ic_head_default)
                        .into(findViewById<View>(R.id.iv_user_photo) as CircleImageView)
                    break
                }
                ++index
            }
        }
        // The team photo comes from logo, is resized to 300 by 300 and shows the placeholder while
        // loading.
        Glide.with(this)
                .load(currentUser.logo)
                .override(300, 300)
                .placeholder(R.drawable.ic_default_image)
                .into(findViewById<View>(R.id.iv_user_team_photo) as CircleImageView)
         findViewById<TextView>(R.id.tv_center_user_sex).text = currentUser.sex
         findViewById<TextView>(R.id.tv_center_user_name).text = "" + currentUser.name
         // The " | " suffix separates the phone number from the next field in the layout.
         findViewById<TextView>(R.id.tv_center_user_tel)?.text = currentUser.telephone + " | "
         findViewById<TextView>(R.id.tv_center_user_birthday).text = currentUser.birthDate
         findViewById<TextView>(R.id.tv_center_company_name).text = currentUser.companyName
         findViewById<TextView>(R.id.tv_center_company_type).text = "企业类型：" + currentUser.mainBusiness
         findViewById<TextView>(R.id.tv_center_company_tel)?.text = "企业邮箱：" + currentUser.email
         findViewById<TextView>(R.id.tv_center_company_address).text = "企业地址：" + currentUser.registerAddress
    }
    fun set() {
        startActivity(Intent(this, SetActivity::class.java))
    }

    /**
     * Each id starts its own screen. Ids with no branch do nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ll_user_info -> startActivity(Intent(this, UserInfoActivity::class.java))
            R.id.tv_user_card -> startActivity(Intent(this, UserCardInfoActivity::class.java))
            R.id.tv_user_record -> startActivity(Intent(this, UserRecordActivity::class.java))
            R.id.tv_update_vehicle_info ->{
                val intent = Intent(this, VehicleAddInfoActivity::class.java)
                // updateVehicle alone makes this view visible, and only after a reply with
                // non-null data has been stored in vehicle. Every other reply path hides it.
                intent.putExtra("Vehicle", vehicle!!.data)
                startActivity(intent)
            }
            R.id.tv_update_vehicle->startActivity(Intent(this, SearchActivity::class.java))
            R.id.tv_bind_vehicle->startActivity(Intent(this, SearchActivity::class.java))
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGetEvent(loginEvent: LoginEvent) {
        // Only a LoginEvent whose message equals 1002 closes this screen. Other values are
        // ignored.
        if (loginEvent.message == 1002) {
            finish()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGetEvent(vehicleEvent: VehicleEvent) {
        // Any VehicleEvent triggers a fresh request, whatever the event carries.
        getBindVehicle()
    }
    /**
     * Because it is sticky, this also receives the last posted UserEvent at registration, not only
     * later ones.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onUserEvent(userEvent: UserEvent) {
        refreshUserInfo()
    }


    override fun onDestroy() {
        super.onDestroy()
        // Unregistering stops the bus from holding this activity and calling into its destroyed
        // views.
        EventBus.getDefault().unregister(this)
    }

    /**
     * Must run on the UI thread. The text labels are always filled. The photo comes from the first
     * attachment with code "1". With null attachments it returns early and leaves the previous
     * photo in place.
     */
    fun updateVehicle(data: Vehicle.Data) {

        findViewById<TextView>(R.id.tv_update_vehicle_info).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_user_center_vehicle_brand).text = "品牌型号:" + data.model
        findViewById<TextView>(R.id.tv_user_center_vehicle_site).text = "核定载人量:" + data.capacity
        findViewById<TextView>(R.id.tv_user_center_vehicle_type).text = "类型:" + data.vehicleType
        findViewById<TextView>(R.id.tv_user_center_vin).text = data.vehicleNumber
        if (data.attachments == null){
            return
        }
        for (attachment in data.attachments!!) {
            if (attachment.code == "1") {
                Glide.with(this)
                        .load(attachment.path)
                        .override(300, 300)
                        .placeholder(R.drawable.ic_default_image)
                        .into(findViewById<View>(R.id.iv_user_vehicle_photo) as CircleImageView)
                break
            }
        }
    }
    /**
     * Written from the OkHttp worker thread in onResponse. Read on the UI thread by vehicleInfo
     * and onClick.
     */
    var vehicle: Vehicle? = null
    fun getBindVehicle() {
        val okHttpClient = OkHttpClient()
        val request = Request.Builder()
                .url(Constant.getServerPath().toString() + "/vehicle/queryVehicleByDriverId?" + HttpUtils.doGet())
                .get()
                .build()
        val call = okHttpClient.newCall(request)
        call.enqueue(object : Callback {
            // A transport failure hides the edit link, shows the error state, and makes the error
            // icon retry by calling getBindVehicle again.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    findViewById<TextView>(R.id.tv_update_vehicle_info).visibility = View.GONE
                    findViewById<MultiStateView>(R.id.layout_user_vehicle).viewState = MultiStateView.ViewState.ERROR
                    (findViewById<MultiStateView>(R.id.layout_user_vehicle).getView(MultiStateView.ViewState.ERROR)
                        ?.findViewById<View>(R.id.iv_error) as ImageView).setOnClickListener { getBindVehicle() }
                    Toast.makeText(applicationContext, "网络出错啦", Toast.LENGTH_SHORT).show()
                }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    // string() reads and closes the body, so the body can be consumed only once.
                    val result = response.body!!.string()
                    // This runs on an OkHttp worker thread, and the field is replaced on every
                    // response. The UI blocks below read this reply's own value, so an overlapping
                    // later reply can't change what they show.
                    val vehicle = Gson().fromJson(result, Vehicle::class.java)
                    // The field is replaced on every successful HTTP reply, including error-coded
                    // and null-data ones.
                    this@UserCenterActivity.vehicle = vehicle
                    // Three outcomes follow. If parsing succeeded with error code 0, the content
                    // or empty state is shown. If Gson returned null, for example on an empty
                    // body, the empty view only gets a click handler. Otherwise a nonzero or
                    // missing code shows the error state.
                    if (vehicle != null && vehicle!!.error?.code == 0) {
                        //绑定车辆
                        runOnUiThread {
                            // Code 0 with null data means no vehicle is bound, so the EMPTY state
                            // is shown.
                            if (vehicle!!.data == null) {
                                findViewById<TextView>(R.id.tv_update_vehicle_info).visibility = View.GONE
                                findViewById<MultiStateView>(R.id.layout_user_vehicle).setViewState(MultiStateView.ViewState.EMPTY)
                            } else {
                                findViewById<MultiStateView>(R.id.layout_user_vehicle).viewState = MultiStateView.ViewState.CONTENT
                                updateVehicle(vehicle!!.data!!)
                            }
                        }
                    } else if (vehicle == null) {
                        // The view state is left unchanged here. Only the empty view's icon is
                        // given a click that opens SearchActivity.
                        runOnUiThread {
                            findViewById<TextView>(R.id.tv_update_vehicle_info).visibility = View.GONE
                            (findViewById<MultiStateView>(R.id.layout_user_vehicle).getView(MultiStateView.ViewState.EMPTY)
                                    ?.findViewById<View>(R.id.iv_empty) as ImageView).setOnClickListener { startActivity(Intent(this@UserCenterActivity, SearchActivity::class.java)) }
                        }
                    } else {
                        // This covers a parsed reply whose error code is nonzero or absent. It is
                        // shown like a network failure, with a retry on the error icon.
                        runOnUiThread {
                            findViewById<TextView>(R.id.tv_update_vehicle_info).visibility = View.GONE
                            findViewById<MultiStateView>(R.id.layout_user_vehicle).viewState = MultiStateView.ViewState.ERROR
                            (findViewById<MultiStateView>(R.id.layout_user_vehicle).getView(MultiStateView.ViewState.ERROR)
                                ?.findViewById<View>(R.id.iv_error) as ImageView).setOnClickListener { getBindVehicle() }
                            Toast.makeText(applicationContext, "网络出错啦", Toast.LENGTH_SHORT).show()
                        }
                    }

                } else {
                    // A non-2xx HTTP status gets the same error state, retry handler and toast as
                    // onFailure.
                    runOnUiThread {
                        findViewById<TextView>(R.id.tv_update_vehicle_info).visibility = View.GONE
                        findViewById<MultiStateView>(R.id.layout_user_vehicle).viewState = MultiStateView.ViewState.ERROR
                        (findViewById<MultiStateView>(R.id.layout_user_vehicle).getView(MultiStateView.ViewState.ERROR)
                            ?.findViewById<View>(R.id.iv_error) as ImageView).setOnClickListener { getBindVehicle() }
                        Toast.makeText(applicationContext, "网络出错啦", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }

}
