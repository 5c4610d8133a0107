/*
 * Shows the signed-in driver's profile (name, phone, head photo and relatives' contact) and lets
 * the driver edit the relatives' fields or take a head photo. initView fills the views from the
 * current user and wires the clicks. The photo path runs takePhoto, then the camera with request
 * code 1, then onActivityResult, which previews the image and uploads it through reportHeadImage.
 * The edit button flips isSave, and its second press calls updateInfo. cameraSavePath and uri are
 * shared between takePhoto and onActivityResult, and they survive recreation through
 * onSaveInstanceState.
 */
@file:Suppress("DEPRECATION_ERROR")
package com.gallaria.logistics.activitves

import com.alibaba.android.arouter.facade.annotation.Route
import com.gallaria.logistics.api.ARouterImpl

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.widget.Toast

import androidx.core.content.FileProvider

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.gallaria.logistics.R
import com.gallaria.logistics.base.BaseActivity
import com.gallaria.logistics.config.Constant
import com.gallaria.logistics.entity.CommonData
import com.gallaria.logistics.entity.User
import com.gallaria.logistics.event.LoginEvent
import com.gallaria.logistics.event.UserEvent
import com.gallaria.logistics.manager.UserManager
import com.gallaria.logistics.util.HttpUtils
import com.gallaria.logistics.util.StringUtils

import java.io.File
import java.io.IOException

import kotlinx.android.synthetic.main.activity_user_info.*

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Route(path = ARouterImpl.ACTIVITY_DRIVER_USER_INFO)
class UserInfoActivity : BaseActivity() {

    /**
     * False means the relatives' fields are read-only and the button reads "修改"; true means they
     * are being edited, and the next press saves them.
     */
    private var isSave: Boolean = false
    var cameraSavePath: File? = null    //照相机拍照得到的图片
    /**
     * Set by takePhoto: a FileProvider content URI on Android N and later, a file URI before that;
     * it goes to the camera as EXTRA_OUTPUT.
     */
    private var uri: Uri? = null
    /**
     * Stays empty unless an attachment with code "5" is found; empty means tapping the photo opens
     * the camera.
     */
    private var headPhoto = ""
    /**
     * Read once when the activity is built, so later server updates do not change the values shown
     * here.
     */
    private var userInfo: User.UserInfo = UserManager.getInstance().getCurrentUser()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_info)
        // A screen recreated while the camera app is in front gets back the file it asked for.
        cameraSavePath = savedInstanceState?.getSerializable("cameraSavePath") as File?
        uri = savedInstanceState?.getParcelable("uri")
        // Paired with the unregister in onDestroy; it is needed for onLoginEvent to receive logout
        // events.
        EventBus.getDefault().register(this)
        initView()
    }

    private fun initView() {
        showTitle("个人信息")

        tv_user_name.text = userInfo.name
        tv_user_tel.text = userInfo.telephone
        // 头像取第一个 code 为 "5" 的附件
        for (attachment in userInfo.attachments!!) {
            if (attachment.code == "5") {
                // Throws if the matching attachment has a null path.
                headPhoto = attachment.path!!
                break
            }
        }
        Glide.with(this)
            .load(headPhoto)
            .placeholder(R.drawable.ic_head_default)
            .into(iv_head)

        et_company_leader.setText(userInfo.relativesName)
        et_company_leader_tel?.setText(userInfo.relativesPhone)

        // When a photo already exists, the camera opens only if Constant.DEBUG_DATA is set, and
        // the toast shows in either case.
        iv_head.setOnClickListener {
            if (StringUtils.empty(headPhoto)) {
                takePhoto()
            } else {
                if (Constant.DEBUG_DATA) {
                    takePhoto()
                }
                Toast.makeText(applicationContext, "请联系管理员修改照片", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
        }

        btn_set.setOnClickListener {
            //设置点击事件
            set()
        }

        tv_update_info.setOnClickListener {
            //更新个人信息
            if (isSave) {
                isSave = false
                tv_update_info.text = "修改"
                // Only clickability is turned off here; the touch-focus flags are cleared in
                // updateInfo's success branch.
                et_company_leader.isClickable = false
                et_company_leader_tel.isClickable = false

                updateInfo()
            } else {
                isSave = true
                tv_update_info.text = "保存"
                et_company_leader.isClickable = true
                et_company_leader.isFocusableInTouchMode = true
                et_company_leader_tel.isClickable = true
                et_company_leader_tel.isFocusableInTouchMode = true
            }
        }
    }

    /**
     * Opens SetActivity from the btn_set click.
     */
    fun set() {
        startActivity(Intent(this, SetActivity::class.java))
    }

    //   ---------上传照片----start-------------
    private fun reportHeadImage(imageUrl: String) {
        //请求网络 上传头像
        showLoadDialog("上传中...")
        // Builds a new client for each upload and starts from the shared multipart builder that
        // HttpUtils.doPost returns.
        val client = OkHttpClient()
        val builder: MultipartBody.Builder = HttpUtils.doPost()
        builder.addFormDataPart("type", "3")
        // Sends code "5", the same code initView uses to pick the head photo from the attachments.
        builder.addFormDataPart("code", "5")
        builder.addFormDataPart("code1", "5")
        val file = File(imageUrl)
        // A path that is not an existing regular file sends no request, and only a toast is shown.
        if (file.isFile) {
            val fileBody: RequestBody = RequestBody.create(MediaType.parse("video/mpeg4"), file)
            builder.addFormDataPart("file", file.name, fileBody)
            val request = Request.Builder()
                .url(Constant.getServerPath().toString() + "/driver/reportCertificate?" + HttpUtils.doGet())
                .post(builder.build())
                .build()
            val call = client.newCall(request)
            // OkHttp runs these callbacks on a background thread, so toasts and finish go through
            // runOnUiThread.
            call.enqueue(object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    dismissLoadDialog()
                    if (response.isSuccessful) {
                        val gson = Gson()
                        // If the body is not valid JSON, fromJson throws; an empty body gives null,
                        // which goes to the error branch below.
                        val responseBody: CommonData? =
                            gson.fromJson(response.body()?.string(), CommonData::class.java)
                        // Error code 1 is treated as success; any other code, or a null body,
                        // takes the else branch.
                        if (responseBody?.error?.code == 1) {
                            runOnUiThread {
                                // Posted sticky, so a UserEvent subscriber that registers after
                                // this screen closes still receives it.
                                EventBus.getDefault().postSticky(UserEvent(4))
                                Toast.makeText(applicationContext, responseBody?.error?.reason, Toast.LENGTH_SHORT).show()
                                finish()
                            }
                        } else {
                            runOnUiThread {
                                Toast.makeText(applicationContext, responseBody?.error?.reason ?: "服务出错啦", Toast.LENGTH_SHORT).show()
                                finish()
                            }
                        }
                    } else {
                        // A non-2xx HTTP status only shows a toast and keeps the screen open,
                        // unlike the JSON-level error above.
                        runOnUiThread {
                            Toast.makeText(applicationContext, "服务出错啦", Toast.LENGTH_SHORT).show()
                        }
                    }
                }

                // A transport failure such as no network keeps the screen open so the user can
                // retry.
                override fun onFailure(call: Call, e: IOException) {
                    dismissLoadDialog()
                    runOnUiThread { Toast.makeText(applicationContext, "网络出错啦", Toast.LENGTH_SHORT).show() }
                }

            })
        } else {
            Toast.makeText(applicationContext, "获取文件失败", Toast.LENGTH_SHORT).show()
        }
    }

    private fun updateInfo() {
        //请求网络 上传亲属信息
        showLoadDialog("上传中...")
        val client = OkHttpClient()
        val builder: MultipartBody.Builder = HttpUtils.doPost()
        // Sends the current text of both fields, so an empty field is sent as an empty string.
        builder.addFormDataPart("relativesName", et_company_leader.text.toString())
        builder.addFormDataPart("relativesPhone", et_company_leader_tel.text.toString())
        val request = Request.Builder()
            .url(Constant.getServerPath().toString() + "/driver/relatives?" + HttpUtils.doGet())
            .post(builder.build())
            .build()
        val call = client.newCall(request)
        call.enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                dismissLoadDialog()
                if (response.isSuccessful) {
                    val gson = Gson()
                    val responseBody: CommonData? =
                        gson.fromJson(response.body()?.string(), CommonData::class.java)
                    // On success the screen stays open, and the fields return to read-only with
                    // the button reading "修改" again.
                    if (responseBody?.error?.code == 1) {
                        runOnUiThread {
                            tv_update_info.text = "修改"
                            // The guard keeps the isFocusable setter to Android O and later; the
                            // touch-mode flags below are cleared on every version.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                et_company_leader.isFocusable = false
                                et_company_leader_tel.isFocusable = false
                            }
                            et_company_leader.isFocusableInTouchMode = false
                            et_company_leader_tel.isFocusableInTouchMode = false
                            // Posted non-sticky, unlike the photo upload, because this screen
                            // stays open.
                            EventBus.getDefault().post(UserEvent(4))
                            Toast.makeText(applicationContext, responseBody?.error?.reason, Toast.LENGTH_SHORT).show()
                        }

                    } else {
                        // Any other error code, or an empty body, closes the screen after showing
                        // the server's reason.
                        runOnUiThread {
                            Toast.makeText(applicationContext, responseBody?.error?.reason ?: "服务出错啦", Toast.LENGTH_SHORT).show()
                            finish()
                        }

                    }
                } else {
                    // Non-2xx status: the toast shows but the fields stay in read-only mode, since
                    // the button already switched before the request.
                    runOnUiThread {
                        Toast.makeText(applicationContext, "服务出错啦", Toast.LENGTH_SHORT).show()
                    }

                }
            }

            // Network failure leaves the entered values in the fields, but isSave was already
            // reset.
            override fun onFailure(call: Call, e: IOException) {
                dismissLoadDialog()
                runOnUiThread { Toast.makeText(applicationContext, "网络出错啦", Toast.LENGTH_SHORT).show() }
            }

        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)  //这里写的是activity中的onActivityResult方法
        // Request code 1 matches the camera launch in takePhoto; a cancelled capture does nothing.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {  //判断哪个intent的返回
            // On N and later the preview loads the File directly, because uri is a content URI
            // there; earlier, uri's encoded path of the file URI is loaded instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Glide.with(this)
                    .load(cameraSavePath)
                    .placeholder(R.drawable.ic_default_image)
                    .into(iv_head)
            } else {
                // Throws if uri is null, as it would be after recreation with no saved uri.
                Glide.with(this)
                    .load(uri!!.encodedPath)
                    .placeholder(R.drawable.ic_default_image)
                    .into(iv_head)
            }
            // Uploads from cameraSavePath whichever branch drew the preview: takePhoto set it, in
            // this instance or in the one whose saved state onCreate read back.
            reportHeadImage(cameraSavePath!!.path)  //上传证件图片
        }
    }

    private fun takePhoto() {
        // All three checks must return true, and all use request code 10111; && stops at the first
        // failing check.
        if (checkReadPermission(Manifest.permission.CAMERA, 10111) &&
            checkReadPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 10111) &&
            checkReadPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 10111)
        ) {
            val sdCard = File(Constant.SD_CARD)     //创建文件夹
            if (!sdCard.isDirectory) {      //如果不存在下面的路径则创建路径方法
                sdCard.mkdirs()
            }

            //设置最终的图片路径
            cameraSavePath = File(Constant.SD_CARD + File.separator + "${System.currentTimeMillis()}.jpg")
            //将文件转换为Uri对象对象
            val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The authority string must match a FileProvider declared for this app, or
                // getUriForFile throws.
                uri = FileProvider.getUriForFile(this, "com.gallaria.logistics.fileprovider", cameraSavePath!!)
                // Lets the camera app access the content URI passed as the output target.
                cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } else {
                uri = Uri.fromFile(cameraSavePath)
            }
            //设置intent 拍照后保存在指定位置，否则会保存在原来位置
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            // The result comes back to onActivityResult with request code 1.
            startActivityForResult(cameraIntent, 1)
        } else {
            Toast.makeText(applicationContext, "请开启相机权限", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Delivered on the main thread, so finish can be called directly when a logout event arrives.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginEvent(event: LoginEvent) {
        //退出登录
        finish()
    }

    /**
     * Saves the pending capture target so a recreated instance can finish the preview and upload
     * in onActivityResult.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable("cameraSavePath", cameraSavePath)
        outState.putParcelable("uri", uri)
    }

    /**
     * Unregisters so the bus does not keep delivering events to a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

}
