/*
 * Runs a face check in two steps. First, a button starts the system camera, which writes into a
 * new timestamped JPEG under Constant.SD_CARD. Then, when the camera returns OK, the photo is
 * shown and uploaded as multipart form data. The photo field carries the file from takePhoto to
 * onActivityResult. The reply is parsed off the main thread, while the status text and result code
 * are set on it. A match sets result 100 and closes the screen; any other outcome keeps the screen
 * open for another photo.
 */
package com.gallaria.logistics.activitves

import com.alibaba.android.arouter.facade.annotation.Route
import com.gallaria.logistics.api.ARouterImpl

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import com.bumptech.glide.Glide
import com.gallaria.logistics.R
import com.gallaria.logistics.base.BaseActivity
import com.gallaria.logistics.config.Constant
import com.gallaria.logistics.entity.FaceResult
import com.gallaria.logistics.util.CompareFace
import com.gallaria.logistics.util.HttpUtils
import com.google.gson.Gson
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response

/**
 * Face check (/tool/camera): the driver takes a photo, /user/faceVerify compares it with the
 * stored head photo, and a match returns result code 100 to the caller.
 */
@Route(path = ARouterImpl.ACTIVITY_URL_CAMERA)
class FaceCameraActivity : BaseActivity() {

    /**
     * Target file of the latest capture; each takePhoto replaces it, so only the newest photo is
     * checked.
     */
    private var photo: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_face_camera)
        showTitle("人脸验证")
        findViewById<Button>(R.id.btn_take_photo).setOnClickListener { takePhoto() }
    }

    private fun takePhoto() {
        // When checkReadPermission reports no camera permission, only a toast is shown and no
        // capture starts.
        if (!checkReadPermission(Manifest.permission.CAMERA, 10111)) {
            toast("请开启相机权限")
            return
        }
        // The folder must exist before the camera app writes into it; mkdirs leaves an existing
        // folder as it is.
        File(Constant.SD_CARD).mkdirs()
        photo = File(Constant.SD_CARD + File.separator + "${System.currentTimeMillis()}.jpg")
        // The camera app gets a content URI for the file from the FileProvider with this
        // authority, plus write access through the intent flag.
        val uri = FileProvider.getUriForFile(this, "com.gallaria.logistics.fileprovider", photo!!)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // Request code 1 is the one onActivityResult checks.
        startActivityForResult(intent, 1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val file = photo
        // A cancelled capture, another request code, or no written file stops here, so nothing is
        // uploaded.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && file != null && file.isFile) {
            Glide.with(this).load(file).into(findViewById<ImageView>(R.id.iv_face))
            verify(file)
        }
    }

    private fun verify(file: File) {
        val status = findViewById<TextView>(R.id.tv_status)
        status.text = "验证中..."
        // The file part goes into the multipart builder from HttpUtils.doPost; the string from
        // HttpUtils.doGet is appended as the query.
        val builder = HttpUtils.doPost()
        builder.addFormDataPart("file", file.name, file.asRequestBody("image/jpeg".toMediaTypeOrNull()))
        // planId is sent only when the caller passed it as an extra.
        intent.getStringExtra("planId")?.let { builder.addFormDataPart("planId", it) }
        val request = Request.Builder()
            .url(Constant.getServerPath() + "/user/faceVerify?" + HttpUtils.doGet())
            .post(builder.build())
            .build()
        // Callbacks run on OkHttp's thread, so every view change goes through runOnUiThread.
        OkHttpClient().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    status.text = "验证失败，请重新拍照"
                    toast("服务出错啦")
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // A non-success status yields null, which counts as a failed check.
                val result = if (response.isSuccessful) Gson().fromJson(response.body!!.string(), FaceResult::class.java) else null
                runOnUiThread {
                    // CompareFace.CompareResult decides the match from similarityScore; a reply
                    // without data fails.
                    if (result?.data != null && CompareFace.CompareResult(result.data!!.similarityScore)) {
                        toast("认证成功")
                        // Result code 100 tells the caller the check passed.
                        setResult(100)
                        finish()
                    } else {
                        status.text = "验证失败，请重新拍照"
                        toast("认证失败")
                    }
                }
            }
        })
    }
}
