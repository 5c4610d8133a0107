/*
 * Shows a driver's identity card, driving licence and qualification certificate, each in its own
 * MultiStateView section with an "update" button. onCreate registers with EventBus, wires the
 * three update buttons to routes, then starts three independent OkHttp GET requests. Each callback
 * parses the JSON with Gson into a nullable field and posts to the main thread to switch its
 * section to CONTENT, EMPTY or ERROR; on CONTENT the matching update method fills the text and
 * image views. A UserEvent with message 1, 2 or 3 re-runs one loader, and the bus registration
 * lasts from onCreate to onDestroy.
 */
@file:Suppress("DEPRECATION_ERROR")
package com.gallaria.logistics.activitves

import com.alibaba.android.arouter.facade.annotation.Route
import com.gallaria.logistics.api.ARouterImpl

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.alibaba.android.arouter.launcher.ARouter
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.gallaria.logistics.R
import com.gallaria.logistics.base.BaseActivity
import com.gallaria.logistics.config.Constant
import com.gallaria.logistics.entity.CardIdentity
import com.gallaria.logistics.entity.CardLicense
import com.gallaria.logistics.entity.CardQualification
import com.gallaria.logistics.event.UserEvent
import com.gallaria.logistics.util.HttpUtils
import com.gallaria.logistics.widget.MultiStateView
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.android.synthetic.main.activity_user_card_info.*
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Suppress("DEPRECATION")
@Route(path = ARouterImpl.ACTIVITY_DRIVER_USER_CARD)
class UserCardInfoActivity : BaseActivity() {
    /**
     * These three fields hold the last parsed response of each loader. They are written on
     * OkHttp's callback thread, read again inside the main-thread lambdas, and replaced on every
     * reload.
     */
    var cardIdentity: CardIdentity? = null
    var cardLicense: CardLicense? = null
    var cardQualification: CardQualification? = null
    /**
     * Used only by the update methods, which run on the main thread; that matters because a
     * SimpleDateFormat instance is not thread-safe. Output such as 2020-03-01 uses the device's
     * default time zone.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_card_info)
        // Registered before the loads start; onDestroy unregisters it, so events reach this screen
        // only while it exists.
        EventBus.getDefault().register(this)
        showTitle("证件信息")
        initView()
        // The three requests run concurrently and may finish in any order; each callback touches
        // only its own section's views and field.
        userIdentifyCardInfo()
        userDriveCardInfo()
        userWorkCardInfo()
    }

    private fun initView() {
        // These routes are the same ones the EMPTY-state images open, so the button and the empty
        // placeholder lead to the same edit screen.
        tv_update_word_card.setOnClickListener {
            ARouter.getInstance().build("/driver/user/card/work").navigation()
        }
        tv_update_drive_card.setOnClickListener {
            ARouter.getInstance().build("/driver/user/card/drive").navigation()
        }
        tv_update_identity_card.setOnClickListener {
            ARouter.getInstance().build("/driver/user/card/identity").navigation()
        }
    }

    /**
     * 获取身份证信息
     */
    private fun userIdentifyCardInfo() {
        // The query string is whatever HttpUtils.doGet() returns, appended after '?'.
        val client = OkHttpClient()
        val request = Request.Builder()
            .url("${Constant.getServerPath()}/driver/identity?${HttpUtils.doGet()}")
            .get()
            .build()
        client.newCall(request).enqueue(object : Callback {
            // Both callbacks run on an OkHttp thread, so every view change is posted with
            // runOnUiThread; a network failure hides the update button and shows ERROR.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    tv_update_identity_card.visibility = View.GONE
                    layout_load.viewState = MultiStateView.ViewState.ERROR
                }
            }

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    // string() reads and consumes the whole body, so it can be called only once
                    // per response.
                    val json = response.body()!!.string()
                    cardIdentity = Gson().fromJson(json, CardIdentity::class.java)
                    // CONTENT needs both a non-null data object and an error code of exactly 0.
                    // For example, {"error":{"code":0},"data":null} gives EMPTY, and so does a
                    // missing error object, because its code is then null, not 0.
                    if (cardIdentity?.data != null && cardIdentity?.error?.code == 0) {
                        runOnUiThread {
                            tv_update_identity_card.visibility = View.VISIBLE
                            layout_load.viewState = MultiStateView.ViewState.CONTENT
                            // The field is read again when the lambda runs, so this uses whatever
                            // the latest response stored there.
                            updateIdentityCard(cardIdentity!!.data!!)
                        }
                    } else {
                        runOnUiThread {
                            // The cast to ImageView throws if the empty view or its iv_empty child
                            // is absent. Each EMPTY result sets a new click listener, replacing
                            // the previous one.
                            layout_load.viewState = MultiStateView.ViewState.EMPTY
                            (layout_load.getView(MultiStateView.ViewState.EMPTY)
                                ?.findViewById<ImageView>(R.id.iv_empty) as ImageView).apply {
                                    setOnClickListener {
                                        ARouter.getInstance().build("/driver/user/card/identity")
                                            .navigation()
                                    }
                                }
                            // In the EMPTY state the update button stays visible, so the user can
                            // still add the card.
                            tv_update_identity_card.visibility = View.VISIBLE
                        }
                    }
                } else {
                    // A non-2xx HTTP status is treated the same as a network failure.
                    runOnUiThread {
                        tv_update_identity_card.visibility = View.GONE
                        layout_load.viewState = MultiStateView.ViewState.ERROR
                    }
                }
            }
        })
    }

    /**
     * 获取驾驶证信息
     */
    private fun userDriveCardInfo() {
        val client = OkHttpClient()
        val request = Request.Builder()
            .url("${Constant.getServerPath()}/driver/queryLicense?${HttpUtils.doGet()}")
            .get()
            .build()
        client.newCall(request).enqueue(object : Callback {
            // The drive loader follows the identity loader step for step, using its own
            // layout_load_drive section and the drive route.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    tv_update_drive_card.visibility = View.GONE
                    layout_load_drive.viewState = MultiStateView.ViewState.ERROR
                }
            }

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    // As above, the body is read once and its parsed result replaces cardLicense.
                    val json = response.body()!!.string()
                    cardLicense = Gson().fromJson(json, CardLicense::class.java)
                    // A null error object falls to the EMPTY branch, as in the identity loader.
                    if (cardLicense?.data != null && cardLicense!!.error?.code == 0) {
                        runOnUiThread {
                            layout_load_drive.viewState = MultiStateView.ViewState.CONTENT
                            tv_update_drive_card.visibility = View.VISIBLE
                            updateDriveCard(cardLicense!!.data!!)
                        }
                    } else {
                        runOnUiThread {
                            layout_load_drive.viewState = MultiStateView.ViewState.EMPTY
                            // As in the identity loader, the button stays visible when there is no
                            // licence, so one can be added.
                            tv_update_drive_card.visibility = View.VISIBLE
                            (layout_load_drive.getView(MultiStateView.ViewState.EMPTY)
                                ?.findViewById<ImageView>(R.id.iv_empty) as ImageView).apply {
                                    setOnClickListener {
                                        ARouter.getInstance().build("/driver/user/card/drive")
                                            .navigation()
                                    }
                                }
                        }
                    }
                } else {
                    // A non-2xx status gives the same ERROR view as a failed connection.
                    runOnUiThread {
                        tv_update_drive_card.visibility = View.GONE
                        layout_load_drive.viewState = MultiStateView.ViewState.ERROR
                    }
                }
            }
        })
    }

    /**
     * 获取资格证信息
     */
    private fun userWorkCardInfo() {
        val client = OkHttpClient()
        val request = Request.Builder()
            .url("${Constant.getServerPath()}/driver/queryQualification?${HttpUtils.doGet()}")
            .get()
            .build()
        client.newCall(request).enqueue(object : Callback {
            // The work loader uses layout_load_work and tv_update_word_card; its flow matches the
            // other two loaders.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    tv_update_word_card.visibility = View.GONE
                    layout_load_work.viewState = MultiStateView.ViewState.ERROR
                }
            }

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    val json = response.body()!!.string()
                    cardQualification = Gson().fromJson(json, CardQualification::class.java)
                    // Posted to the main thread like every other view change in the three loaders.
                    runOnUiThread { tv_update_word_card.visibility = View.VISIBLE }
                    // The same rule holds here: non-null data plus error code 0 gives CONTENT, and
                    // anything else gives EMPTY.
                    if (cardQualification?.data != null && cardQualification!!.error?.code == 0) {
                        runOnUiThread {
                            layout_load_work.viewState = MultiStateView.ViewState.CONTENT
                            updateWorkCard(cardQualification!!.data!!)
                        }
                    } else {
                        runOnUiThread {
                            layout_load_work.viewState = MultiStateView.ViewState.EMPTY
                            (layout_load_work.getView(MultiStateView.ViewState.EMPTY)
                                ?.findViewById<ImageView>(R.id.iv_empty) as ImageView).apply {
                                    setOnClickListener {
                                        ARouter.getInstance().build("/driver/user/card/work")
                                            .navigation()
                                    }
                                }
                        }
                    }
                } else {
                    // On ERROR the button is hidden again, which undoes the visibility set only on
                    // success.
                    runOnUiThread {
                        tv_update_word_card.visibility = View.GONE
                        layout_load_work.viewState = MultiStateView.ViewState.ERROR
                    }
                }
            }
        })
    }

    /**
     * 更新身份证信息
     */
    private fun updateIdentityCard(data: CardIdentity.Data) {
        // Each value goes into a Kotlin string template, so a null field is shown as the text
        // "null" after its label.
        tv_identity_card_name.text = "姓名：${data.name}"
        tv_identity_card_sex.text = "性别：${data.sex}"
        tv_identity_card_country.text = "民族：${data.race}"
        tv_identity_card_birthday.text = "出生日期：${data.birthDate}"
        tv_identity_card_address.text = "住址：${data.homeAddress}"
        // The property name identitifier is used as the entity declares it.
        tv_identity_card_number.text = "身份证号码：${data.identitifier}"
        iv_card_identity.apply {
            // Only the first attachment is shown; its path is trimmed and decoded at 300×300 px,
            // with a placeholder while loading. With no attachments the ImageView keeps whatever
            // it showed before.
            if (data.attachments?.isNotEmpty() == true)
                Glide.with(this@UserCardInfoActivity)
                    .load(data.attachments?.get(0)?.path?.trim()).override(300, 300)
                    .placeholder(R.drawable.ic_default_image)
                    .into(this)
        }
    }

    // 更新驾驶证信息
    private fun updateDriveCard(data: CardLicense.Data) {
        tv_drive_card_type.text = "准驾车型：${data.model}"
        // The range is written only when both ends exist; if either is null the view keeps its
        // earlier or layout text.
        if (data.startExpiryDate != null && data.endExpiryDate != null) {
            tv_drive_start_time.text =
                "有效日期：${dateFormat.format(Date(data.startExpiryDate!!))}到${dateFormat.format(
                    Date(data.endExpiryDate!!)
                )}"
        }
        // Written only when present; otherwise the previous text stays.
        if (data.initialCertificate != null) {
            tv_drive_register_time.text =
                "初次领证：${dateFormat.format(Date(data.initialCertificate!!))}"
        }
        tv_drive_card_record_number.text = "驾驶证档案编号：${data.fileEncoding}"
        tv_drive_card_number.text = "驾驶证号码：${data.driverNumber}"
        // Same image rule as the identity card: first attachment only, trimmed, 300×300.
        iv_card_drive.apply {
            if (data.attachments?.isNotEmpty() == true)
                Glide.with(this@UserCardInfoActivity)
                    .load(data.attachments?.get(0)?.path?.trim()).override(300, 300)
                    .placeholder(R.drawable.ic_default_image)
                    .into(this)
        }
    }

    // 更新资格证信息
    private fun updateWorkCard(data: CardQualification.Data) {
        tv_work_card_type.text = "证件类型：${data.certificateType}"
        // As with the licence, both ends of the validity range must be non-null before the text is
        // replaced.
        if (data.startExpiryDate != null && data.endExpiryDate != null) {
            tv_work_start_time.text =
                "有效日期：${dateFormat.format(Date(data.startExpiryDate!!))}到${dateFormat.format(
                    Date(data.endExpiryDate!!)
                )}"
        }
        if (data.initialCertificate != null) {
            tv_work_initial_certificate.text =
                "初次领证：${dateFormat.format(Date(data.initialCertificate!!))}"
        }
        tv_work_card_issuing_authority.text = "发证机关：${data.issuingAuthority}"
        tv_work_card_number.text = "资格证号：${data.certificateNumber}"
        // Only the first qualification attachment is loaded into the view.
        iv_card_qualification.apply {
            if (data.attachments?.isNotEmpty() == true)
                Glide.with(this@UserCardInfoActivity)
                    .load(data.attachments?.get(0)?.path?.trim()).override(300, 300)
                    .placeholder(R.drawable.ic_default_image)
                    .into(this)
        }
    }

    /**
     * With sticky = false, an event posted before registration is not delivered. MAIN mode runs
     * this handler on the UI thread.
     */
    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    fun onCardEvent(event: UserEvent) {
        // Message 1 reloads the identity card, 2 the licence and 3 the qualification; any other
        // value is ignored.
        when (event.message) {
            1 -> userIdentifyCardInfo()
            2 -> userDriveCardInfo()
            3 -> userWorkCardInfo()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in onCreate, so the bus no longer refers to this activity.
        EventBus.getDefault().unregister(this)
    }
}
