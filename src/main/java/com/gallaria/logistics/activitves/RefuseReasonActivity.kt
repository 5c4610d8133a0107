/*
 * Shows a screen where the user rejects an order by entering a reason and, optionally, attaching a
 * camera photo, then posts both as a multipart form to the server's /order/reject endpoint.
 * onCreate first reads the order ids from the launching intent and then wires the two tap
 * handlers. Tapping the image launches the camera, which writes to a file; onActivityResult
 * records that file in photoPath and shows a preview. Tapping the button reads photoPath, so a
 * photo is sent only if a capture finished before submitting. On a reply with no error the screen
 * closes and a sticky OrderEvent(0) is posted.
 */
@file:Suppress("DEPRECATION_ERROR")
package com.gallaria.logistics.activitves

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import androidx.core.content.FileProvider

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.gallaria.logistics.R
import com.gallaria.logistics.base.BaseActivity
import com.gallaria.logistics.config.Constant
import com.gallaria.logistics.entity.CommonData
import com.gallaria.logistics.event.OrderEvent
import com.gallaria.logistics.util.HttpUtils
import com.gallaria.logistics.util.StringUtils

import org.greenrobot.eventbus.EventBus

import java.io.File
import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

class RefuseReasonActivity : BaseActivity() {
    /**
     * Output target handed to the camera; below Android N its encoded path also becomes photoPath.
     */
    private var uri: Uri? = null
    /**
     * Stays empty until a capture returns RESULT_OK, and reject() attaches a file only when it is
     * non-empty and names a regular file.
     */
    private var photoPath:String = ""
    /**
     * Both ids come from intent extras and are force-unwrapped in reject(), so a missing extra
     * throws when the user submits.
     */
    var id:String? = null
    var dispatchOrderId:String? = null

    //图片的绝对路径
    var cameraSavePath: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_refuse_reason)

        showTitle("拒绝订单")

        initData()
        initView()
    }

    private fun initData() {
        id = intent.getStringExtra("id")
        dispatchOrderId = intent.getStringExtra("dispatchOrderId")
    }

    private fun initView() {
        var btnSure = findViewById<Button>(R.id.btn_sure)
        btnSure.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                reject()
            }
        })

        var ivRefusePhoto = findViewById<ImageView>(R.id.iv_refuse_photo)

        ivRefusePhoto.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                takePhoto()
            }
        })
    }

    private fun reject(){
        var etRefuseReason = findViewById<EditText>(R.id.et_refuse_reason)
        // With a blank reason only a toast is shown and no request is made.
        if(StringUtils.empty(etRefuseReason.text.toString())){
            Toast.makeText(applicationContext,"请输入拒绝原因", Toast.LENGTH_SHORT).show()
        }else{
            val client = OkHttpClient()
            var builder = HttpUtils.doPost()
            builder.addFormDataPart("orderId", id!!)
            builder.addFormDataPart("dispatchOrderId", dispatchOrderId!!)
            builder.addFormDataPart("rejectReason", etRefuseReason.text.toString())
            builder.addFormDataPart("state", "rejected")

            // The photo is optional, and the form is sent without a file part when none was taken.
            if (!StringUtils.empty(photoPath)) {
                var file = File(photoPath)
                if (file.isFile) {
                    val fileBody = RequestBody.create(MediaType.parse("video/mpeg"), file)
                    builder.addFormDataPart("file", file.name, fileBody)
                }
            }

            val request = Request.Builder()
                .url(Constant.getServerPath().toString() + "/order/reject")
                .post(builder.build()).build()


            // enqueue runs the call off the main thread, so every UI change in the callback goes
            // through runOnUiThread.
            client.newCall(request).enqueue(object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    // Nothing is shown to the user for a non-2xx response.
                    if (response.isSuccessful) {
                        var s = response.body()!!.string()
                        var data = Gson().fromJson(s, CommonData::class.java)
                        // A parsed body whose error is null counts as success, and otherwise the
                        // server's reason text is toasted.
                        if(data.error == null) {
                            runOnUiThread {
                                Toast.makeText(
                                    applicationContext,
                                    "提交成功",
                                    Toast.LENGTH_SHORT
                                ).show()
                                finish()
                                // A sticky post is kept by EventBus, so a subscriber that
                                // registers after this screen finishes still receives it.
                                EventBus.getDefault().postSticky(OrderEvent(0))
                            }
                        }else{
                            runOnUiThread {
                                Toast.makeText(applicationContext,data.error?.reason,Toast.LENGTH_SHORT).show()
                            }
                        }

                    }
                }

                override fun onFailure(call: Call, e: IOException) {
                }
            });
        }
    }
    private fun takePhoto(){
        // The camera opens only when all three permission checks return true, and otherwise a
        // toast asks for camera access.
        if(checkReadPermission(Manifest.permission.CAMERA, 10111) && checkReadPermission(Manifest.permission.READ_EXTERNAL_STORAGE,10111) && checkReadPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,10111)){
            // Creates the target directory so the camera has somewhere to write the file.
            var destDir = File(Constant.SD_CARD)
            if (!destDir.isDirectory) { //目录不存在
                destDir.mkdirs(); //自动生成文件夹
            }

            cameraSavePath =  File(Environment.getExternalStorageDirectory().path + "/nova/" + System.currentTimeMillis().toString() + ".jpg");
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // 开启摄像头拍照并返回结果
            /*拍摄的原图文件，放在sd路径下*/
            cameraSavePath = File(Constant.SD_CARD + File.separator + System.currentTimeMillis().toString() + ".jpg")
            //将File转换成Uri对象
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //Android7.0包含7.0，属于特殊处理
                uri = FileProvider.getUriForFile(this, "com.gallaria.logistics.fileprovider",
                    cameraSavePath!!
                );
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } else {
                //非Android7.0的非特殊处理
                uri = Uri.fromFile(cameraSavePath)
            }
            // With EXTRA_OUTPUT set, the camera writes the full image to the Uri, which is why the
            // result path is taken from the saved fields rather than from the returned intent.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            startActivityForResult(intent, 1)
        }else{
            Toast.makeText(applicationContext,"请开启相机权限", Toast.LENGTH_SHORT).show()

        }
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 1 matches the camera launch, and a cancelled capture leaves photoPath
        // unchanged.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            //获取图片真实路径

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //7.0表示调用
                photoPath = cameraSavePath.toString()
            } else {
                // Below N the Uri is a file Uri, so its encoded path is the filesystem path.
                photoPath = uri!!.encodedPath
            }
            // The preview replaces the image that was tapped, and the placeholder shows while the
            // file loads.
            Glide.with(this).load(photoPath)
                .placeholder(R.drawable.ic_head_default).into(findViewById<ImageView>(R.id.iv_refuse_photo))

        }
    }
}
