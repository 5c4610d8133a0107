/*
 * Collects a goods weight and an optional camera photo for a dispatch order, then posts them as a
 * multipart form to the server's pick endpoint. Tapping the image runs takePhoto, which picks the
 * output file and starts the camera. onActivityResult turns the capture into photoPath and shows a
 * preview, and submitPick attaches that file only if it still exists. A reply with no error posts
 * a sticky OrderEvent(0), opens ReportCostActivity with the returned data as its deliveryTaskId,
 * and finishes this screen.
 */
@file:Suppress("DEPRECATION_ERROR")
package com.gallaria.logistics.activitves

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.gallaria.logistics.R
import com.gallaria.logistics.base.BaseActivity
import com.gallaria.logistics.config.Constant
import com.gallaria.logistics.entrty.CommonData
import com.gallaria.logistics.event.OrderEvent
import com.gallaria.logistics.util.HttpUtils
import com.gallaria.logistics.util.StringUtils

import org.greenrobot.eventbus.EventBus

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

class PickGoodsActivity: BaseActivity() {
    /**
     * Target file of the latest capture, set in takePhoto and read back in onActivityResult on
     * Android 7.0 and above.
     */
    var cameraSavePath: File? = null
    /**
     * Stays empty until a capture returns RESULT_OK, and submitPick skips the file part while it
     * is empty.
     */
    private var photoPath: String = ""
    /**
     * URI passed to the camera; below Android 7.0 its encoded path becomes photoPath.
     */
    private var uri: Uri? = null

    /**
     * Comes from the launch intent; submitPick asserts it non-null, so the intent must carry
     * "dispatchOrderId".
     */
    var dispatchOrderId: String? = null
    var deliveryTaskId: String? = null
    var state :String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_goods)
        showTitle("取货")

        initData()

        initView()
    }

    private fun initData() {
        dispatchOrderId = intent.getStringExtra("dispatchOrderId")
        deliveryTaskId = intent.getStringExtra("deliveryTaskId")
        state = intent.getStringExtra("state")
    }

    private fun initView() {
        findViewById<TextView>(R.id.tv_order_state).text = "取货"
        findViewById<Button>(R.id.btn_sure).setOnClickListener {
            submitPick()
        }
        findViewById<ImageView>(R.id.iv_weight_photo).setOnClickListener { takePhoto() }
    }

    private fun submitPick() {
        var et = findViewById<EditText>(R.id.et_goods_weight)
        // An empty weight stops here with a toast, before any request is built.
        if(StringUtils.empty(et.text.toString())) {
            Toast.makeText(applicationContext, "请输入货物重量",Toast.LENGTH_SHORT).show()

            return
        }
        val client = OkHttpClient()
        val builder: MultipartBody.Builder = HttpUtils.doPost()
        // The photo is optional and is attached only when a path was recorded and still names a
        // regular file.
        if(!StringUtils.empty(photoPath)) {
            val file = File(photoPath)
            if (file.isFile){
                val requestBody = RequestBody.create(MediaType.parse("video/mpeg"), file)
                builder.addFormDataPart("file", file.name, requestBody)
            }
        }
        var url = Constant.serverPath.toString() + "/order/pick"
        builder.addFormDataPart("dispatchOrderId", dispatchOrderId!!)
        et = findViewById<EditText>(R.id.et_goods_weight)
        builder.addFormDataPart("pickAmount", et.text.toString())
        val request = Request.Builder().url(url).post(builder.build()).build()
        // enqueue returns at once and the callbacks run on an OkHttp worker thread, so every toast
        // and the navigation go through runOnUiThread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {

            }

            // Only a 2xx response is parsed; any other status ends here with nothing shown.
            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    val gson = Gson()
                    val res: CommonData = gson.fromJson(response.body()!!.string(), CommonData::class.java)
                    // A null error field counts as success.
                    if (res.error == null) {
                        runOnUiThread {
                            Toast.makeText(applicationContext, "提交成功",Toast.LENGTH_SHORT).show()
                            // Sticky, so subscribers that register after this post still receive
                            // OrderEvent(0).
                            EventBus.getDefault().postSticky(OrderEvent(0))
                            // res.data is passed on as deliveryTaskId with state fixed to "pick",
                            // and finish() removes this form from the back stack.
                            val intent =
                                Intent(this@PickGoodsActivity, ReportCostActivity::class.java).putExtra(
                                    "deliveryTaskId",
                                    res.data
                                ).putExtra("dispatchOrderId", dispatchOrderId).putExtra("state", "pick")
                            startActivity(intent)
                            finish()
                        }
                    } else {
                        runOnUiThread {
                            // Appending "" makes a null reason show as the text "null" instead of
                            // failing.
                            Toast.makeText(applicationContext, res.error?.reason + "",Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }

        })
    }

    private fun takePhoto() {
        // The millisecond timestamp gives each capture its own file name under the nova folder.
        val path: String = Environment.getExternalStorageDirectory().path + "/nova/" + System.currentTimeMillis() + ".jpg" //文件路径
        cameraSavePath = File(path)
        // Creates the nova folder if it is missing, and the result is not checked.
        cameraSavePath!!.parentFile?.mkdirs()
        //隐式打开拍照的Activity
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE) //"android.media.action.IMAGE_CAPTURE"
        //跳转到系统相机
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //如果在Android7.0以上,使用FileProvider获取Uri
            // The authority must match a FileProvider declared for the app, or getUriForFile
            // throws.
            uri = FileProvider.getUriForFile(this, "com.gallaria.logistics.fileprovider", cameraSavePath!!)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else { //否则使用Uri.fromFile(file)方法获取Uri
            uri = Uri.fromFile(cameraSavePath)
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        // Request code 1 is the value onActivityResult checks for.
        startActivityForResult(intent, 1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled capture leaves photoPath as it was, so an earlier photo stays attached.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            //判断Android版本是否是7.0以及Android7.0以上
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                photoPath = cameraSavePath.toString()
            } else {
                photoPath = uri!!.encodedPath
            }
            // The preview replaces the tap target's image, with the placeholder shown while it
            // loads.
            Glide.with(this)
                .load(photoPath)
                .placeholder(R.drawable.ic_head_default)
                .into(findViewById<ImageView>(R.id.iv_weight_photo))
        }
    }
}
