/*
 * A driver views and submits a work qualification certificate on this screen. When created, it
 * fetches the saved certificate and fills the text fields and the front and back thumbnails.
 * Tapping a thumbnail records which side it is in photoSide and opens the system camera. The
 * captured file becomes that side's photo only when the camera returns success. Upload checks the
 * fields and photos locally, then posts the text fields. Only if the server accepts them does it
 * post the photo files, then broadcast UserEvent(3) and close. OkHttp callbacks run off the main
 * thread, so every view or toast update goes through runOnUiThread.
 */
@file:Suppress("DEPRECATION_ERROR")
package com.gallaria.logistics.activitves

import com.alibaba.android.arouter.facade.annotation.Route
import com.gallaria.logistics.api.ARouterImpl

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast

import androidx.core.content.FileProvider

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.shuyu.gsyvideoplayer.utils.NetworkUtils
import com.gallaria.logistics.R
import com.gallaria.logistics.base.BaseActivity
import com.gallaria.logistics.config.Constant
import com.gallaria.logistics.entity.CardQualification
import com.gallaria.logistics.entity.CommonData
import com.gallaria.logistics.event.UserEvent
import com.gallaria.logistics.util.HttpUtils
import com.gallaria.logistics.util.StringUtils
import com.gallaria.logistics.util.TimeUtils

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.android.synthetic.main.activity_report_work_card.*

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.greenrobot.eventbus.EventBus

/**
 * ARouter registers this activity under the route path constant, so other screens open it by that
 * path rather than by class.
 */
@Route(path = ARouterImpl.ACTIVITY_DRIVER_USER_CARD_WORK)
class WorkCardActivity : BaseActivity() {

    /**
     * Holds the last parsed query response. It is assigned inside the OkHttp callback, not on the
     * UI thread.
     */
    var cardQualification: CardQualification? = null
    /**
     * Uses the same yyyy-MM-dd pattern that checkInfo validates, so dates loaded from the server
     * pass validation unchanged. Only updateWorkCard uses it, and that runs on the UI thread.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_work_card)
        initData()
        initView()
        // The fetch is asynchronous, so anything typed before it returns can be overwritten by
        // updateWorkCard.
        userWorkCardInfo()
    }

    private fun initData() {

    }

    private fun initView() {
        showTitle("从业资格证")
        btn_upload.setOnClickListener {
            checkCardInfo()
        }
        iv_report_work_card_face.setOnClickListener {
            // photoSide must be set before takePhoto, because onActivityResult reads it to choose
            // the side. A value of 1 means front, and any other value means back.
            photoSide = 1
            takePhoto()
        }
        iv_report_work_card_back.setOnClickListener {
            photoSide = 2
            takePhoto()
        }
    }

    /**
     * 本地验证资格证信息
     */
    private fun checkInfo(): Boolean {
        // Checks run in field order and stop at the first failure, so at most one toast appears.
        // Blank or whitespace-only input is rejected.
        val number = et_report_work_card_number.text.toString()
        if (StringUtils.empty(number.trim())) {
            Toast.makeText(applicationContext, "请输入资格证号", Toast.LENGTH_SHORT).show()
            return false
        }
        val type = et_report_work_card_type.text.toString()
        if (StringUtils.empty(type.trim())) {
            Toast.makeText(applicationContext, "请输入从业类别", Toast.LENGTH_SHORT).show()
            return false
        }
        val office = et_report_work_card_office.text.toString()
        if (StringUtils.empty(office.trim())) {
            Toast.makeText(applicationContext, "请输入发证机关", Toast.LENGTH_SHORT).show()
            return false
        }
        val register = et_report_work_card_register.text.toString()
        // Each of the three dates must be non-blank and must also pass TimeUtils.isDate with the
        // yyyy-MM-dd pattern.
        if (StringUtils.empty(register.trim()) || !TimeUtils.isDate("yyyy-MM-dd", register)) {
            Toast.makeText(applicationContext, "请检查初次领证日期输入内容", Toast.LENGTH_SHORT).show()
            return false
        }
        val start = et_report_work_card_start.text.toString()
        if (StringUtils.empty(start.trim()) || !TimeUtils.isDate("yyyy-MM-dd", start)) {
            Toast.makeText(applicationContext, "请检查起始日期输入内容", Toast.LENGTH_SHORT).show()
            return false
        }
        val end = et_report_work_card_end.text.toString()
        if (StringUtils.empty(end.trim()) || !TimeUtils.isDate("yyyy-MM-dd", end)) {
            Toast.makeText(applicationContext, "请检查到期日期输入内容", Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    /**
     * Each side has two sources: a file freshly captured by the camera, or a URL from the server's
     * saved attachments. Either one counts as having a photo.
     */
    private var faceImageFile: File? = null
    private var faceImageUrl: String? = null
    private var backImageFile: File? = null
    private var backImageUrl: String? = null

    /**
     * 本地验证图片信息
     */
    private fun checkImage(): Boolean {
        // After loading saved data with a front URL, for example, the user can upload without
        // retaking that side. Only sides with a captured file are re-sent.
        if (faceImageFile == null && StringUtils.empty(faceImageUrl)) {
            Toast.makeText(applicationContext, "请上传从业资格证正面照", Toast.LENGTH_SHORT).show()
            return false
        }
        if (backImageFile == null && StringUtils.empty(backImageUrl)) {
            Toast.makeText(applicationContext, "请上传从业资格证反面照", Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    /**
     * 提交资格证
     */
    private fun checkCardInfo() {
        // The && short-circuits, so image checks and their toasts run only after all text checks
        // pass.
        if (checkInfo() && checkImage()) {
            reportWorkCardInfo()
        }
    }

    /**
     * 上传资格证信息
     */
    private fun reportWorkCardInfo() {
        if (!NetworkUtils.isAvailable(applicationContext)) {
            Toast.makeText(applicationContext, "请检查网络", Toast.LENGTH_SHORT).show()
            return
        }
        val client = OkHttpClient()
        val builder = HttpUtils.doPost()
        // Values are sent exactly as typed, including surrounding spaces, even though validation
        // trimmed them.
        builder.addFormDataPart("certificateNumber", et_report_work_card_number.text.toString())
        builder.addFormDataPart("certificateType", et_report_work_card_type.text.toString())
        builder.addFormDataPart("initialCertificate", et_report_work_card_register.text.toString())
        builder.addFormDataPart("startExpiryDate", et_report_work_card_start.text.toString())
        builder.addFormDataPart("endExpiryDate", et_report_work_card_end.text.toString())
        builder.addFormDataPart("IssuingAuthority", et_report_work_card_office.text.toString())

        //创建请求
        val request = Request.Builder()
            .url(Constant.getServerPath().toString() + "/driver/reportQualification?"  + HttpUtils.doGet())
            .post(builder.build())
            .build()

        //获取结果
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(applicationContext, "网络出错啦", Toast.LENGTH_SHORT).show()
                }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                // Only an HTTP success body is parsed, as CommonData. An error code of 1 means the
                // report was accepted.
                if (response.isSuccessful) {
                    val gson = Gson()
                    //获得返回体
                    val data = gson.fromJson(response.body()?.string(), CommonData::class.java)
                    val error = data.error
                    if (error != null && error.code == 1) {
                        runOnUiThread {
                            // Photos are uploaded only after the text report is accepted, so a
                            // rejected report never sends images. The server's reason is shown
                            // either way.
                            reportWorkCardImage()
                            Toast.makeText(applicationContext, error.reason, Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        runOnUiThread {
                            Toast.makeText(applicationContext, error?.reason, Toast.LENGTH_SHORT).show()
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
     * 上传资格证的图片信息
     */
    internal fun reportWorkCardImage() {
        // Called from the UI thread by the report callback, which makes the toast and dialog calls
        // here legal.
        if (!NetworkUtils.isAvailable(applicationContext)) {
            Toast.makeText(applicationContext, "请检查网络", Toast.LENGTH_SHORT).show()
            return
        }
        //显示弹窗
        showLoadDialog("上传中...")
        val client = OkHttpClient()
        val builder = HttpUtils.doPost()
        // Uses the same code values, "1" and "11", that updateWorkCard matches as the front and
        // back attachment codes.
        builder.addFormDataPart("type", "2")
        builder.addFormDataPart("code", "1")
        builder.addFormDataPart("code1", "11")

        //添加证书文件
        if (faceImageFile != null && faceImageFile!!.isFile) {
            val body = RequestBody.create(MediaType.parse("video/mpeg4"), faceImageFile!!)
            builder.addFormDataPart("file", faceImageFile!!.name, body)
        }
        if (backImageFile != null && backImageFile!!.isFile) {
            val body = RequestBody.create(MediaType.parse("video/mpeg4"), backImageFile!!)
            builder.addFormDataPart("file1", backImageFile!!.name, body)
        }

        //创建请求
        val request = Request.Builder()
            .url(Constant.getServerPath().toString() + "/driver/reportCertificate?" +  HttpUtils.doGet())
            .post(builder.build())
            .build()

        //获取结果
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { dismissLoadDialog() }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                // Dismissed before the body is parsed, so the dialog closes on success, on error
                // and on HTTP failure alike.
                runOnUiThread { dismissLoadDialog() }
                if (response.isSuccessful) {
                    val gson = Gson()
                    //获得返回体
                    val data = gson.fromJson(response.body()?.string(), CommonData::class.java)
                    val error = data.error
                    if (error != null && error.code == 1) {
                        runOnUiThread {
                            // Posts UserEvent(3) on the default EventBus so subscribers can react
                            // to the saved certificate, then finish closes this screen.
                            EventBus.getDefault().post(UserEvent(3))
                            Toast.makeText(applicationContext, error.reason, Toast.LENGTH_SHORT).show()
                            finish()
                        }
                    } else {
                        runOnUiThread { Toast.makeText(applicationContext, error?.reason, Toast.LENGTH_SHORT).show() }
                    }
                } else {
                    runOnUiThread { Toast.makeText(applicationContext, "服务出错啦", Toast.LENGTH_SHORT).show() }
                }
            }
        })
    }

    //图片保存路径
    var cameraSavePath: File? = null

    /**
     * Starts at 0 and is set to 1 or 2 by the thumbnail clicks before the camera opens.
     */
    var photoSide = 0
    /**
     * The output URI handed to the camera through EXTRA_OUTPUT.
     */
    private var uri: Uri? = null

    /**
     * The result only reports whether the camera finished; which side it belongs to comes from
     * photoSide, set by the tapped image before takePhoto. Request code 1 matches the one passed to
     * startActivityForResult in takePhoto.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed capture leaves the previous file and thumbnail in place.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            if (photoSide == 1) {
                faceImageFile = cameraSavePath
                Glide.with(this)
                    .load(cameraSavePath)
                    .placeholder(R.drawable.ic_default_image)
                    .into(iv_report_work_card_face)
            } else {
                // Any photoSide other than 1 lands here, including the initial 0.
                backImageFile = cameraSavePath
                Glide.with(this)
                    .load(cameraSavePath)
                    .placeholder(R.drawable.ic_default_image)
                    .into(iv_report_work_card_back)
            }
        }
    }

    /**
     * 打开相机拍照
     */
    private fun takePhoto() {
        // The || short-circuits at the first false check. All three share request code 10111. When
        // any check returns false, the camera is not opened and the user must tap again.
        if (!checkReadPermission(android.Manifest.permission.CAMERA, 10111) || !checkReadPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE, 10111) || !checkReadPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, 10111)) {
            Toast.makeText(applicationContext, "请开启相机权限", Toast.LENGTH_SHORT).show()
            return
        }
        //创建File目录 (the app's own pictures folder, not the shared storage other apps browse)
        val path = getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        // mkdirs runs only when the pictures directory is missing.
        if (!path.isDirectory) {
            path.mkdirs()
        }
        //创建File文件
        cameraSavePath = File(path.path + File.separator + System.currentTimeMillis() + ".jpg")
        // The file becomes its side's photo only when the camera returns RESULT_OK, so a cancelled
        // capture keeps the side's earlier photo, or none.
        //创建Intent 跳转到系统相机
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        //设置存储地址
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //7.0及以上使用FileProvider
            uri = FileProvider.getUriForFile(
                    this, "com.gallaria.logistics.fileprovider", cameraSavePath!!)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            uri = Uri.fromFile(cameraSavePath)
        }
        //激活相机
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        // Request code 1 is the value onActivityResult checks before taking the file.
        startActivityForResult(intent, 1)
    }

    /**
     * 获取资格证信息
     */
    private fun userWorkCardInfo() {
        // Both callbacks dismiss this dialog.
        showLoadDialog("加载中...")
        //初始化OkHttpClient
        val client = OkHttpClient()

        //创建请求
        val request = Request.Builder()
            .url(Constant.getServerPath().toString() + "/driver/queryQualification?" +  HttpUtils.doGet())
            .get()
            .build()

        //成功后主线程更新ui
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { dismissLoadDialog() }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                runOnUiThread { dismissLoadDialog() }
                if (response.isSuccessful) {
                    val gson = Gson()
                    //获得返回体
                    val body = response.body()!!.string()
                    //解析数据
                    cardQualification = gson.fromJson(body, CardQualification::class.java)
                    if (cardQualification?.data != null) {
                        val error = cardQualification!!.error
                        // In the query response, code 0 means success, unlike the report
                        // endpoints, which treat 1 as success. A body that has data but a null
                        // error object falls to the "no info" toast.
                        if (error?.code == 0) {
                            // View updates must run on the UI thread. The return skips the "no
                            // info" toast below.
                            runOnUiThread { updateWorkCard(cardQualification?.data!!) }
                            return
                        }
                    }
                    // Reached when the response has no data or its error code is not 0.
                    runOnUiThread { Toast.makeText(applicationContext, "未获取到信息", Toast.LENGTH_SHORT).show() }
                } else {
                    runOnUiThread { Toast.makeText(applicationContext, "未获取到信息", Toast.LENGTH_SHORT).show() }
                }
            }
        })
    }

    /**
     * 更新工作资格证信息
     * @param data 获取到的工作资格证信息
     */
    internal fun updateWorkCard(data: CardQualification.Data?) {
        // A null argument leaves the form untouched.
        if (data != null) {
            et_report_work_card_number.setText(data.certificateNumber)
            et_report_work_card_type.setText(data.certificateType)
            et_report_work_card_office.setText(data.issuingAuthority)

            if (data.initialCertificate != null) {
                // The date fields hold epoch milliseconds and are formatted in the device's
                // default time zone.
                et_report_work_card_register.setText(dateFormat.format(Date(data.initialCertificate!!)))
            }
            if (data.startExpiryDate != null) {
                et_report_work_card_start.setText(dateFormat.format(Date(data.startExpiryDate!!)))
            }
            if (data.endExpiryDate != null) {
                et_report_work_card_end.setText(dateFormat.format(Date(data.endExpiryDate!!)))
            }

            // Attachments with codes other than "1" and "11" are ignored. If a code repeats, the
            // later attachment replaces both the stored URL and the thumbnail.
            if (data.attachments != null) {
                for (attachment in data.attachments!!) {
                    if (attachment.code == "1") {
                        // Storing the URL lets checkImage pass for this side without a new photo.
                        faceImageUrl = attachment.path
                        //设置资格证正面照的缩略图
                        Glide.with(this)
                            .load(attachment.path)
                            .placeholder(R.drawable.ic_take_photo_default)
                            .into(iv_report_work_card_face)
                    } else if (attachment.code == "11") {
                        backImageUrl = attachment.path
                        //设置资格证反面照的缩略图
                        Glide.with(this)
                            .load(attachment.path)
                            .placeholder(R.drawable.ic_take_photo_default)
                            .into(iv_report_work_card_back)
                    }
                }
            }
        }
    }
}
