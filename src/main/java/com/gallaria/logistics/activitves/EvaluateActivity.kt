/*
 * Rates a delivery order: the screen reads the order id, dispatch order id and user type from the
 * launching intent. It then asks the server whether the order was already rated. It lets the user
 * take an optional photo with the camera and posts the star rating, the text and the photo as a
 * multipart form. The camera fields are filled by takePhoto and read back in onActivityResult. The
 * photo path from that result is what judge later attaches.
 */
@file:Suppress("DEPRECATION_ERROR")
package com.gallaria.logistics.activitves

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.Toast

import androidx.core.content.FileProvider

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.gallaria.logistics.R
import com.gallaria.logistics.base.BaseActivity
import com.gallaria.logistics.config.Constant
import com.gallaria.logistics.entity.CommonData
import com.gallaria.logistics.entity.Evaluate
import com.gallaria.logistics.util.HttpUtils
import com.gallaria.logistics.util.StringUtils

import java.io.File
import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

/**
 * 订单评价
 */
class EvaluateActivity : BaseActivity() {
    /**
     * Replaced by the "id" intent extra when present and sent as orderId in both the check and the
     * submit requests.
     */
    var id = "0"
    /**
     * judge compares this with "sender"; any other value, including the "0" default, submits as
     * receiver.
     */
    var type = "0" //用户类型
    var dispatchOrderId = "0" //订单Id
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_evaluate)
        showTitle("意见反馈")
        // initData must run before initView, because initNetData builds its query from the fields
        // initData sets.
        initData()
        initView()
    }

    /**
     * A missing extra keeps the field's "0" default rather than null, so the URLs never contain
     * "null".
     */
    private fun initData() {
        id = intent.getStringExtra("id") ?: id
        type = intent.getStringExtra("type") ?: type
        dispatchOrderId = intent.getStringExtra("dispatchOrderId") ?: dispatchOrderId
    }
    private fun initView() {
        val btnSure = findViewById<Button>(R.id.btn_sure)
        btnSure.setOnClickListener { judge() }
        val imPhoto = findViewById<ImageView>(R.id.iv_photo)
        imPhoto.setOnClickListener { takePhoto() }
        initNetData()
    }

    /**
     * The query is joined by plain concatenation, with HttpUtils.doGet() appended after type. A
     * network failure closes the screen, while a non-2xx response leaves it open for rating.
     */
    private fun initNetData() {
        showLoadDialog("加载中...")
        val okHttpClient = OkHttpClient()
        val request = Request.Builder()
                .url(Constant.getServerPath().toString() + "/order/findjudge?orderId=" + id
                        + "&dispatchOrderId=" + dispatchOrderId + "&type=" + type + HttpUtils.doGet())
                .get()
                .build()
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { finish() }
            }

            override fun onResponse(call: Call, response: Response) {
                dismissLoadDialog()
                if (response.isSuccessful) {
                    val s = response.body()!!.string()
                    val evaluate = Gson().fromJson(s, Evaluate::class.java)
                    if (evaluate?.data != null) {
                        // Any non-empty id means the order is already rated: the screen says so and
                        // finishes. Without data or id the screen stays open for rating.
                        if (!StringUtils.empty(evaluate.data!!.id)) {
                            runOnUiThread { toast("该订单已评价"); finish() }
                        }
                    }
                }
            }
        })
    }

    /**
     * Kept between takePhoto and onActivityResult because on API levels below N the result path is
     * read back from this URI.
     */
    private var uri: Uri? = null
    var cameraSavePath //拍照照片路径
            : File? = null
    var photoPath: String? = null
    private fun takePhoto() {
        val file = File(Constant.SD_CARD)
        if (!file.isDirectory) {
            file.mkdirs()
        }
        cameraSavePath = File(Constant.SD_CARD + File.separator + System.currentTimeMillis() + ".jpg")
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //如果在Android7.0以上,使用FileProvider获取Uri
            uri = FileProvider.getUriForFile(this@EvaluateActivity, "com.gallaria.logistics.fileprovider", cameraSavePath!!)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            uri = Uri.fromFile(cameraSavePath)
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        // Request code 1 is the value onActivityResult matches to recognise the camera result.
        startActivityForResult(intent, 1)
    }

    /**
     * A cancelled or failed capture leaves photoPath unchanged, so any earlier photo is still the
     * one submitted.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 拍照
        if (requestCode == 1 && resultCode == RESULT_OK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                photoPath = cameraSavePath.toString()
            } else {
                photoPath = uri!!.encodedPath
            }
            Glide.with(this)
                    .load(photoPath)
                    .placeholder(R.drawable.ic_head_default)
                    .into(findViewById<ImageView>(R.id.iv_photo)!!)
        }
    }

    /**
     * The grade and text field names depend on the role, for example senderGrade or receiverGrade.
     * The rating is truncated by toInt, so 3.5 stars is sent as "3".
     */
    private fun judge() {
        val okHttpClient = OkHttpClient()
        val builder: MultipartBody.Builder = HttpUtils.doPost()
        builder.addFormDataPart("orderId", id)
        builder.addFormDataPart("dispatchOrderId", dispatchOrderId)
        if (type == "sender") {
            builder.addFormDataPart("type", "sender")
            val ratingBar = findViewById<RatingBar>(R.id.ratingBar)
            builder.addFormDataPart("senderGrade", "" + ratingBar.rating.toInt())
            val etSession = findViewById<EditText>(R.id.et_session)
            builder.addFormDataPart("senderJudgement", etSession.text.toString())
        } else {
            builder.addFormDataPart("type", "receiver")
            val ratingBar = findViewById<RatingBar>(R.id.ratingBar)
            builder.addFormDataPart("receiverGrade", "" + ratingBar.rating.toInt())
            val etSession = findViewById<EditText>(R.id.et_session)
            builder.addFormDataPart("receiverJudgement", etSession.text.toString())
        }
        // The photo is attached only when a path was recorded and it still points to an existing
        // regular file. Otherwise the rating is posted without a file part.
        if (!StringUtils.empty(photoPath)) {
            val file = File(photoPath!!)
            if (file.isFile) {
                val body = RequestBody.create(MediaType.parse("video/mpeg"), file)
                builder.addFormDataPart("file", file.name, body)
            }
        }
        val request = Request.Builder()
                .url(Constant.getServerPath().toString() + "/order/judge")
                .post(builder.build())
                .build()
        // Only a successful HTTP response is parsed. A network failure or a non-2xx status shows
        // nothing and leaves the screen open, so the button can be pressed again.
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {}
            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    val s = response.body()!!.string()
                    val commonData = Gson().fromJson(s, CommonData::class.java)
                    // Success is shown when the server sends "error": null; otherwise the else
                    // branch shows the error's reason.
                    if (commonData.error == null) {
                        runOnUiThread {
                            Toast.makeText(applicationContext, "提交成功", Toast.LENGTH_SHORT).show()
                            finish()
                        }
                    } else {
                        runOnUiThread { Toast.makeText(applicationContext, "" + commonData.error?.reason, Toast.LENGTH_SHORT).show() }
                    }
                }
            }
        })
    }
}
