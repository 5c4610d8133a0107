/*
 * Lets the user photograph a vehicle's front and both sides of its licence, then upload the photos
 * to the server under the vehicle number passed in the launching intent. On start it reads that
 * number, wires the three image views to the camera, and queries the server so photos already
 * stored for the vehicle are shown. Each image tap sets photoSlot before launching the camera, and
 * onActivityResult reads photoSlot to decide which of the three file fields receives
 * cameraSavePath. The upload button checks all three slots are filled, then sends two independent
 * multipart posts. A successful first post emits a VehicleEvent and a successful second post
 * closes the screen.
 */
@file:Suppress("DEPRECATION_ERROR")
package com.gallaria.logistics.activitves

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.widget.Toast

import androidx.core.content.FileProvider

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.shuyu.gsyvideoplayer.utils.NetworkUtils
import com.gallaria.logistics.R
import com.gallaria.logistics.base.BaseActivity
import com.gallaria.logistics.config.Constant
import com.gallaria.logistics.entity.CommonData
import com.gallaria.logistics.entity.Vehicle
import com.gallaria.logistics.event.VehicleEvent
import com.gallaria.logistics.util.HttpUtils

import java.io.File
import java.io.IOException

import kotlinx.android.synthetic.main.activity_vehicle_add.*

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.greenrobot.eventbus.EventBus

/**
 * Keeps all photo and upload state in its fields, so a capture and the result that follows it must
 * happen in the same instance.
 */
class VehicleAddActivity : BaseActivity() {

    private var vehicleNumber = "" //车牌号
    private var vehicleImageFile: File? = null   //车正面照
    private var faceImageFile: File? = null    //行驶证正面照
    private var backImageFile: File? = null   //行驶证反面照
    /**
     * Slot for the pending capture: 1 is the vehicle front, 2 the licence front, and any other
     * value (3 is set for the back) falls into the back-of-licence branch of onActivityResult.
     */
    private var photoSlot = 0
    /**
     * Points at the file the camera was told to write most recently, so it always belongs to the
     * slot named by photoSlot at that moment.
     */
    var cameraSavePath: File? =
        null //拍照照片路径
    /**
     * Holds the last parsed queryVehicle response; it is written on the OkHttp callback thread and
     * read inside the runOnUiThread blocks that follow.
     */
    var vehicle: Vehicle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vehicle_add)
        showTitle("添加车辆")
        // initData must run before vehicle(), because the query URL is built from vehicleNumber.
        initData()
        initView()
        vehicle()
    }

    private fun initView() {
        // Both uploads start one after the other without waiting, so their callbacks can arrive in
        // either order; the loading dialog is shown by the first and dismissed by the second's
        // callback.
        btn_upload.setOnClickListener {
            if (checkImage()) {
                reportVehicleImage()
                reportCardImage()
            }
        }

        // Each listener sets photoSlot before calling takePhoto, because the result handler only
        // learns the target slot from this field.
        iv_vehicle_card_back.setOnClickListener {
            photoSlot = 3
            takePhoto()
        }
        iv_vehicle_card_face.setOnClickListener {
            photoSlot = 2
            takePhoto()
        }
        iv_vehicle_face.setOnClickListener {
            photoSlot = 1
            takePhoto()
        }
    }

    private fun initData() {
        // The !! throws if the extra is absent, so any caller must put "vehicleNumber" in the
        // intent.
        vehicleNumber = intent.getStringExtra("vehicleNumber")!!
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 1 matches the one passed to startActivityForResult in takePhoto. Only a
        // capture that came back fills its slot, so a cancelled one keeps the earlier photo.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // Example: tapping iv_vehicle_card_face sets photoSlot to 2, so the returned capture
            // is stored in faceImageFile and drawn into that same view.
            when {
                photoSlot == 1 -> {
                    vehicleImageFile = cameraSavePath
                    Glide.with(this).load(cameraSavePath).placeholder(R.drawable.ic_default_image)
                        .into(iv_vehicle_face)
                }
                photoSlot == 2 -> {
                    faceImageFile = cameraSavePath
                    Glide.with(this).load(cameraSavePath).placeholder(R.drawable.ic_default_image)
                        .into(iv_vehicle_card_face)
                }
                else -> {
                    backImageFile = cameraSavePath
                    Glide.with(this).load(cameraSavePath).placeholder(R.drawable.ic_default_image)
                        .into(iv_vehicle_card_back)
                }
            }

        }
    }

    /**
     * Only checks that each of the three slots has been given a path. The file fields are set
     * only when the camera returns a capture for them.
     */
    private fun checkImage(): Boolean {
        when {
            vehicleImageFile == null -> {
                Toast.makeText(applicationContext, "请上传车辆正面照", Toast.LENGTH_SHORT).show()
                return false
            }
            faceImageFile == null -> {
                Toast.makeText(applicationContext, "请上传行驶证正面照", Toast.LENGTH_SHORT).show()
                return false
            }
            backImageFile == null -> {
                Toast.makeText(applicationContext, "请上传行驶证反面照", Toast.LENGTH_SHORT).show()
                return false
            }
        }

        return true
    }

    /**
     * 拍照
     */
    private fun takePhoto() {
        // The && chain stops at the first permission check that returns false, and all three
        // checks share request code 10111.
        if (checkReadPermission(
                Manifest.permission.CAMERA,
                10111
            ) && checkReadPermission(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                10111
            )
            && checkReadPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                10111
            )
        ) {
            // Creates the Constant.SD_CARD folder when it is not yet a directory, so the camera
            // has somewhere to write; the result of mkdirs is not checked.
            val file = File(Constant.SD_CARD)
            if (!file.isDirectory) {
                file.mkdirs()
            }
            // Naming by current milliseconds gives every capture a new file, so retaking a photo
            // writes a fresh file instead of overwriting the old one.
            cameraSavePath = File(Constant.SD_CARD + File.separator + System.currentTimeMillis() + ".jpg")
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //通过FileProvider创建一个content类型的Uri
                FileProvider.getUriForFile(
                    this,
                    "com.gallaria.logistics.fileprovider",
                    cameraSavePath!!
                )
            } else {
                Uri.fromFile(cameraSavePath)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Lets the camera app open the content Uri it is given to write into.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            // Request code 1 is the value onActivityResult matches.
            startActivityForResult(intent, 1)
        } else {
            Toast.makeText(applicationContext, "请开启相机权限", Toast.LENGTH_SHORT).show()
        }
    }

    private fun reportVehicleImage() {
        // Returns before the loading dialog is shown, so no dialog is left open on this path.
        if (!NetworkUtils.isAvailable(applicationContext)) {
            Toast.makeText(applicationContext, "请检查网络", Toast.LENGTH_SHORT).show()
            return
        }
        val okHttpClient = OkHttpClient()
        val requestBody = HttpUtils.doPost()
        // Sends the vehicle number with code "1", the same code vehicle() uses to find the
        // vehicle-front attachment.
        requestBody.addFormDataPart("vehicleNumber", vehicleNumber)
        requestBody.addFormDataPart("code", "1")

        // isFile also rejects a path the camera never wrote, even though the slot was filled.
        if (vehicleImageFile != null && vehicleImageFile!!.isFile) {
            val fileBody =
                RequestBody.create(MediaType.parse("video/mpeg4"), vehicleImageFile!!)
            requestBody.addFormDataPart("file", vehicleImageFile?.name, fileBody)
        } else {
            Toast.makeText(applicationContext, "获取文件失败", Toast.LENGTH_SHORT).show()
            return
        }

        // The query string from HttpUtils.doGet() is appended after the "?".
        val request = Request.Builder()
            .url(Constant.getServerPath().toString() + "/vehicle/reportCertificate?" + HttpUtils.doGet())
            .post(requestBody.build())
            .build()
        showLoadDialog("上传中...")
        val call = okHttpClient.newCall(request)
        // enqueue runs the call off the main thread and calls back on an OkHttp worker thread, so
        // every UI change is posted with runOnUiThread.
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { Toast.makeText(applicationContext, "网络出错啦", Toast.LENGTH_SHORT).show() }
            }
            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    //解析数据
                    val commonData = Gson().fromJson(response.body()?.string(), CommonData::class.java)
                    // For uploads, error code 1 means success. The queryVehicle response in
                    // vehicle() treats 0 as success instead. An empty body gives null data.
                    if (commonData?.error?.code == 1) {
                        runOnUiThread {
                            // Tells EventBus subscribers that the vehicle photo was stored; this
                            // screen stays open until the licence upload succeeds.
                            EventBus.getDefault().post(VehicleEvent(100))
                        }
                    } else {
                        runOnUiThread {
                            Toast.makeText(
                                applicationContext,
                                commonData?.error?.reason ?: "服务出错啦",
                                Toast.LENGTH_SHORT
                            ).show()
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

    private fun reportCardImage() {
        val okHttpClient = OkHttpClient()
        val requestBody = HttpUtils.doPost()
        requestBody.addFormDataPart("vehicleNumber", vehicleNumber)
        // Code "2" labels the licence front sent as "file" and code1 "8" the back sent as "file1",
        // matching the codes vehicle() maps to those two views.
        requestBody.addFormDataPart("code", "2")
        requestBody.addFormDataPart("code1", "8")

        // The !! operators rely on checkImage having passed; both sides must exist on disk or
        // neither is sent.
        if (faceImageFile!!.isFile && backImageFile!!.isFile) {
            val fileBody =
                RequestBody.create(MediaType.parse("video/mpeg4"), faceImageFile!!)
            val fileBody2 =
                RequestBody.create(MediaType.parse("video/mpeg4"), backImageFile!!)
            requestBody.addFormDataPart(
                "file",
                faceImageFile?.name,
                fileBody
            )
            requestBody.addFormDataPart(
                "file1",
                backImageFile?.name,
                fileBody2
            )
        } else {
            Toast.makeText(applicationContext, "获取文件失败", Toast.LENGTH_SHORT).show()
            return
        }

        val request = Request.Builder()
            .url(Constant.getServerPath().toString() + "/vehicle/reportCertificate?" + HttpUtils.doGet())
            .post(requestBody.build())
            .build()
        val call = okHttpClient.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // This callback closes the dialog that reportVehicleImage opened, whichever upload
                // finishes first.
                dismissLoadDialog()
                runOnUiThread { Toast.makeText(applicationContext, "网络出错啦", Toast.LENGTH_SHORT).show() }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                dismissLoadDialog()
                if (response.isSuccessful) {
                    //解析数据
                    val commonData = Gson().fromJson(response.body()?.string(), CommonData::class.java)
                    if (commonData?.error?.code == 1) {
                        runOnUiThread {
                            // The screen closes only when the licence upload reports code 1; the
                            // vehicle-photo upload's outcome is not awaited.
                            success()
                        }
                    } else {
                        runOnUiThread {
                            Toast.makeText(
                                applicationContext,
                                commonData?.error?.reason ?: "服务出错啦",
                                Toast.LENGTH_SHORT
                            ).show()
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
     * 添加成功
     */
    fun success() {
        // Closes the screen; nothing is returned to the caller.
        finish()
    }

    /**
     * Loads what the server already holds for this vehicle number. Only data present with code 0
     * draws the stored photos. No data with code 2 shows the reason and closes the screen, and any
     * other answer just shows the reason or a generic message.
     */
    fun vehicle() {
        val okHttpClient = OkHttpClient()
        val request = Request.Builder()
            .url(Constant.getServerPath().toString() + "/vehicle/queryVehicle?vehicleNumber=" +
                    vehicleNumber + HttpUtils.doGet())
            .get()
            .build()
        val call = okHttpClient.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { Toast.makeText(applicationContext, "网络出错啦", Toast.LENGTH_SHORT).show() }
            }

            override fun onResponse(call: Call, response: Response) {
                dismissLoadDialog()
                if (response.isSuccessful) {
                    // The !! throws if a successful response has no body.
                    val string = response.body()!!.string()
                    vehicle = Gson().fromJson(string, Vehicle::class.java)
                    if (vehicle?.data != null && vehicle?.error?.code == 0) {
                        runOnUiThread {
                            if (vehicle?.data?.attachments != null) {
                                // Example: an attachment with code "2" and a path has its image
                                // loaded into iv_vehicle_card_face; attachments with codes other
                                // than "1", "2" and "8" are skipped.
                                for (attachments in vehicle?.data?.attachments!!) {
                                    if (attachments.code == "1") {
                                        // These loads use applicationContext, so Glide does not
                                        // tie them to this activity's lifecycle.
                                        Glide.with(applicationContext).load(attachments.path).placeholder(R.drawable.ic_default_image)
                                            .into(iv_vehicle_face)
                                    } else if (attachments.code == "2") {
                                        Glide.with(applicationContext).load(attachments.path).placeholder(R.drawable.ic_default_image)
                                            .into(iv_vehicle_card_face)
                                    } else if (attachments.code == "8") {
                                        Glide.with(applicationContext).load(attachments.path).placeholder(R.drawable.ic_default_image)
                                            .into(iv_vehicle_card_back)
                                    }
                                }
                            }
                        }
                    } else if (vehicle?.data == null && vehicle?.error?.code == 2) {
                        runOnUiThread {
                            runOnUiThread {
                                Toast.makeText(applicationContext, vehicle?.error?.reason, Toast.LENGTH_SHORT).show()
                            }
                            // finish runs right after the toast is queued; the toast uses
                            // applicationContext, so it still shows once the screen closes.
                            finish()
                        }
                    } else {
                        runOnUiThread {
                            // A null reason falls back to the generic service-error text.
                            Toast.makeText(applicationContext, vehicle?.error?.reason ?: "服务出错啦", Toast.LENGTH_SHORT).show()
                        }
                    }

                }
            }
        })
    }
}
