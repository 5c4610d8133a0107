/*
 * Lets a user view and submit a work qualification certificate. On creation it fetches the stored
 * record and fills the six text fields and both photo views. Tapping a photo view records the side
 * in photoSide and launches the camera, and onActivityResult stores the capture for that side. The
 * upload button validates the fields and photos, posts the text fields, and only after that
 * request succeeds posts the photo files in a second request. A side's photo requirement is met
 * either by a new local capture (faceImageFile/backImageFile) or by a server path from the fetch
 * (faceImageUrl/backImageUrl).
 */
package com.gallaria.logistics.activitves

import android.Manifest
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
import android.widget.Toast
import androidx.core.content.FileProvider
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.shuyu.gsyvideoplayer.utils.NetworkUtils
import com.gallaria.logistics.R
import com.gallaria.logistics.base.BaseActivity
import com.gallaria.logistics.config.Constant
import com.gallaria.logistics.entrty.CardQualification
import com.gallaria.logistics.entrty.CommonData
import com.gallaria.logistics.event.UserEvent
import com.gallaria.logistics.util.HttpUtils
import com.gallaria.logistics.util.StringUtils
import com.gallaria.logistics.util.TimeUtils
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.greenrobot.eventbus.EventBus

class ReportWorkCardActivity : BaseActivity() {
    /**
     * File the camera writes the latest capture to; takePhoto replaces it before each launch and
     * onActivityResult hands it to the tapped side.
     */
    var cameraSavePath: File? = null

    /**
     * Parsed result of queryQualification, assigned on the OkHttp callback thread before the UI
     * update is posted.
     */
    var cardQualification: CardQualification? = null
    /**
     * Renders server timestamps in the same yyyy-MM-dd pattern that checkInfo validates, so
     * fetched dates pass validation unedited; it is only used from updateWorkCard on the UI
     * thread.
     */
    val dateFormat = SimpleDateFormat("yyyy-MM-dd")
    /**
     * Local photos from a successful capture; null until the camera returns RESULT_OK for that
     * side, and these files are what reportWorkCardImage sends.
     */
    private var faceImageFile: File? = null
    private var backImageFile: File? = null
    private var uri: Uri? = null
    // 1: front photo, otherwise back photo
    var photoSide: Int = 0
    /**
     * Paths of photos already on the server, set from fetched attachments; they satisfy checkImage
     * but are never sent in an upload.
     */
    private var faceImageUrl: String? = null
    private var backImageUrl: String? = null

    /**
     * initView wires the listeners before userWorkCardInfo starts the fetch that fills the same
     * views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_work_card)
        initData()
        initView()
        userWorkCardInfo()
    }

    private fun initData() {

    }

    private fun initView() {
        showTitle("从业资格证")
        findViewById<Button>(R.id.btn_upload).setOnClickListener {
            checkCardInfo()
        }
        findViewById<ImageView>(R.id.iv_report_work_card_face).setOnClickListener {
            // Must be set before takePhoto, because the side is only read when the camera result
            // comes back.
            photoSide = 1
            takePhoto()
        }
        findViewById<ImageView>(R.id.iv_report_work_card_back).setOnClickListener {
            photoSide = 2
            takePhoto()
        }
    }

    /**
     * Validates the fields in screen order and stops at the first failure, so the user sees one
     * toast at a time; the three date fields must be non-blank and pass TimeUtils.isDate with the
     * yyyy-MM-dd pattern.
     */
    private fun checkInfo(): Boolean {
        var number = findViewById<EditText>(R.id.et_report_work_card_number).text.toString()
        if (StringUtils.empty(number.trim())) {
            Toast.makeText(applicationContext, "请输入资格证号", Toast.LENGTH_SHORT).show()
            return false
        }
        var type = findViewById<EditText>(R.id.et_report_work_card_type).text.toString()
        if (StringUtils.empty(type.trim())) {
            Toast.makeText(applicationContext, "请输入从业类别", Toast.LENGTH_SHORT).show()
            return false
        }
        var office = findViewById<EditText>(R.id.et_report_work_card_office).text.toString()
        if (StringUtils.empty(office.trim())) {
            Toast.makeText(applicationContext, "请输入发证机关", Toast.LENGTH_SHORT).show()
            return false
        }
        var register = findViewById<EditText>(R.id.et_report_work_card_register).text.toString()
        if (StringUtils.empty(register.trim()) || !TimeUtils.isDate("yyyy-MM-dd", register)) {
            Toast.makeText(applicationContext, "请检查初次领证日期输入内容", Toast.LENGTH_SHORT).show()
            return false
        }
        var start = findViewById<EditText>(R.id.et_report_work_card_start).text.toString()
        if (StringUtils.empty(start.trim()) || !TimeUtils.isDate("yyyy-MM-dd", start)) {
            Toast.makeText(applicationContext, "请检查起始日期输入内容", Toast.LENGTH_SHORT).show()
            return false
        }
        var end = findViewById<EditText>(R.id.et_report_work_card_end).text.toString()
        if (StringUtils.empty(end.trim()) || !TimeUtils.isDate("yyyy-MM-dd", end)) {
            Toast.makeText(applicationContext, "请检查到期日期输入内容", Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    /**
     * A side passes with either a new capture or a server path; for example, a fetched record with
     * an attachment of code "1" lets the front pass without retaking the photo.
     */
    private fun checkImage(): Boolean {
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
     * Runs validation of text, then photos, then submission; when Constant.DEBUG_DATA is set,
     * fixed sample values overwrite all six fields first, replacing whatever the user typed, while
     * the photos still have to be present.
     */
    private fun checkCardInfo() {
        if (Constant.DEBUG_DATA) {
            findViewById<EditText>(R.id.et_report_work_card_number).setText("1111")
            findViewById<EditText>(R.id.et_report_work_card_type).setText("危险品")
            findViewById<EditText>(R.id.et_report_work_card_office).setText("北京东城区米粮胡同")
            findViewById<EditText>(R.id.et_report_work_card_register).setText("2020-04-01")
            findViewById<EditText>(R.id.et_report_work_card_start).setText("2020-04-01")
            findViewById<EditText>(R.id.et_report_work_card_end).setText("2025-04-01")
        }
        if (!checkInfo()) {
            return
        }
        if (!checkImage()) {
            return
        }
        reportWorkCardInfo()
    }

    /**
     * First of the two upload steps: sends the six text fields as multipart form parts and, when
     * the server accepts them, starts reportWorkCardImage.
     */
    private fun reportWorkCardInfo() {
        if (!NetworkUtils.isAvailable(applicationContext)) {
            Toast.makeText(applicationContext, "请检查网络", Toast.LENGTH_SHORT).show()
            return
        }
        val client = OkHttpClient()
        val requestBody = HttpUtils.doPost()
        requestBody.addFormDataPart(
            "certificateNumber",
            findViewById<EditText>(R.id.et_report_work_card_number).text.toString()
        )
        requestBody.addFormDataPart(
            "certificateType",
            findViewById<EditText>(R.id.et_report_work_card_type).text.toString()
        )
        requestBody.addFormDataPart(
            "initialCertificate",
            findViewById<EditText>(R.id.et_report_work_card_register).text.toString()
        )
        requestBody.addFormDataPart(
            "startExpiryDate",
            findViewById<EditText>(R.id.et_report_work_card_start).text.toString()
        )
        requestBody.addFormDataPart(
            "endExpiryDate",
            findViewById<EditText>(R.id.et_report_work_card_end).text.toString()
        )
        requestBody.addFormDataPart(
            "IssuingAuthority",
            findViewById<EditText>(R.id.et_report_work_card_office).text.toString()
        )
        // The endpoint path is followed by "?" and whatever query string HttpUtils.doGet builds.
        val request = Request.Builder().url(Constant.getServerPath().toString() + "/driver/reportQualification?" + HttpUtils.doGet())
            .post(requestBody.build())
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
            }

            // Runs on an OkHttp background thread, so every toast and the next upload step are
            // posted with runOnUiThread.
            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    val gson = Gson()
                    val commonData = gson.fromJson(response.body?.string(), CommonData::class.java)
                    val err = commonData.error
                    // This endpoint reports success as error code 1, unlike queryQualification,
                    // which treats 0 as success; any other code shows the server's reason and the
                    // photos are not uploaded.
                    if (err?.code != 1) {
                        runOnUiThread { Toast.makeText(applicationContext, err?.reason.toString(), Toast.LENGTH_SHORT).show() }
                    } else {
                        runOnUiThread {
                            reportWorkCardImage()
                            Toast.makeText(applicationContext, err?.reason.toString(), Toast.LENGTH_SHORT).show()
                        }
                    }
                } else {
                    runOnUiThread { Toast.makeText(applicationContext, "服务出错啦", Toast.LENGTH_SHORT).show() }
                }
            }
        })
    }

    /**
     * Second upload step, reached only from a successful reportWorkCardInfo; it sends only the
     * sides that have a local capture, so a side backed by a server path alone is not re-sent.
     */
    internal fun reportWorkCardImage() {
        showLoadDialog("上传中...")
        val client = OkHttpClient()
        val requestBody = HttpUtils.doPost()
        // The codes "1" and "11" match the attachment codes that updateWorkCard reads back as
        // front and back.
        requestBody.addFormDataPart("type", "2")
        requestBody.addFormDataPart("code", "1")
        requestBody.addFormDataPart("code1", "11")
        // The front file goes in part "file" and the back in "file1"; the isFile check skips a
        // path the camera never wrote.
        if (faceImageFile != null && faceImageFile!!.isFile) {
            val body = RequestBody.create(
                "video/mpeg4".toMediaTypeOrNull(),
                faceImageFile!!
            )
            requestBody.addFormDataPart(
                "file",
                faceImageFile!!.name,
                body
            )
        }
        if (backImageFile != null && backImageFile!!.isFile) {
            val body = RequestBody.create(
                "video/mpeg4".toMediaTypeOrNull(),
                backImageFile!!
            )
            requestBody.addFormDataPart(
                "file1",
                backImageFile!!.name,
                body
            )
        }
        val request = Request.Builder().url(Constant.getServerPath().toString() + "/driver/reportCertificate?" + HttpUtils.doGet())
            .post(requestBody.build())
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    dismissLoadDialog()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The loading dialog is dismissed before the body is parsed, so it closes on every
                // response path as well as in onFailure.
                runOnUiThread { dismissLoadDialog() }
                if (response.isSuccessful) {
                    val gson = Gson()
                    val commonData = gson.fromJson(response.body?.string(), CommonData::class.java)
                    val err = commonData.error
                    if (err?.code != 1) {
                        runOnUiThread { Toast.makeText(applicationContext, err?.reason, Toast.LENGTH_SHORT).show() }
                    } else {
                        runOnUiThread {
                            // On success the default EventBus gets UserEvent(3) before the screen
                            // finishes, so subscribers learn of the accepted certificate.
                            EventBus.getDefault().post(UserEvent(3))
                            Toast.makeText(applicationContext, err?.reason, Toast.LENGTH_SHORT)
                                .show()
                            finish()
                        }
                    }
                } else {
                    runOnUiThread { Toast.makeText(applicationContext, "服务出错啦", Toast.LENGTH_SHORT).show() }
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 1 is the camera intent from takePhoto; photoSide, set by the tapped image,
        // decides which ImageView shows the new picture.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if (photoSide == 1) {
                // Replaces any earlier capture for this side; the server path for the side is left
                // in place but is not uploaded.
                faceImageFile = cameraSavePath
                Glide.with(this@ReportWorkCardActivity).load(cameraSavePath)
                    .placeholder(R.drawable.ic_default_image)
                    .into(findViewById<ImageView>(R.id.iv_report_work_card_face))
            } else {
                backImageFile = cameraSavePath
                Glide.with(this@ReportWorkCardActivity).load(cameraSavePath)
                    .placeholder(R.drawable.ic_default_image)
                    .into(findViewById<ImageView>(R.id.iv_report_work_card_back))
            }
        }
    }

    private fun takePhoto() {
        // The permissions are checked in order with a shared request code 10111, and && stops at
        // the first one that returns false, so the camera launches only when all three return
        // true.
        if (checkReadPermission(Manifest.permission.CAMERA, 10111)
            && checkReadPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 10111)
            && checkReadPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 10111)
        ) {
            // 配置文件路径
            val authority = "com.gallaria.logistics.fileprovider"
            // Each capture gets a new timestamped name in the app's own pictures folder (made on
            // request, not the shared storage apps browse), so retaking a photo never overwrites
            // the earlier file.
            cameraSavePath = File(
                getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.path + "/" + System.currentTimeMillis() + ".jpg"
            )
            // The file becomes the chosen side's photo only when the camera returns RESULT_OK, so
            // a cancelled capture keeps the side's earlier photo, or none.
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(this, authority, cameraSavePath!!)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } else {
                uri = Uri.fromFile(cameraSavePath)
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            // Request code 1 is the one onActivityResult checks before taking the capture.
            startActivityForResult(intent, 1)
        } else {
            Toast.makeText(applicationContext, "请开启相机权限", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Loads the stored certificate with a GET request; only a response with error code 0 reaches
     * updateWorkCard, and every other outcome ends in a toast.
     */
    fun userWorkCardInfo() {
        showLoadDialog("加载中...")
        val client = OkHttpClient()
        val request = Request.Builder()
            .url(Constant.getServerPath().toString() + "/driver/queryQualification?" + HttpUtils.doGet())
            .get()
            .build()
        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    dismissLoadDialog()
                    Toast.makeText(applicationContext, "网络出错啦", Toast.LENGTH_SHORT).show()
                }
            }
            @Throws(IOException::class)
            override fun onResponse(call: Call, response: okhttp3.Response) {
                dismissLoadDialog()
                if (response.isSuccessful) {
                    val gson = Gson()
                    cardQualification = gson.fromJson(response.body!!.string(), CardQualification::class.java)
                    cardQualification?.apply {
                        // Any error code other than 0, or a missing error object, falls through to
                        // the not-found toast below.
                        if (cardQualification?.error?.code!=null&& cardQualification?.error?.code==0) {
                            runOnUiThread {
                                updateWorkCard(cardQualification!!.data!!)
                            }
                            // Returning here skips the fallback toast after the update is posted.
                            return
                        }
                    }
                    runOnUiThread {
                        Toast.makeText(
                            applicationContext,
                            "未获取到信息",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    runOnUiThread {
                        Toast.makeText(
                            applicationContext,
                            "未获取到信息",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        })
    }

    /**
     * Fills the form from a fetched record; a null record changes nothing, and a null date leaves
     * its field as it was.
     */
    internal fun updateWorkCard(data: CardQualification.Data?) {
        data?.apply {
            findViewById<EditText>(R.id.et_report_work_card_number).setText(certificateNumber)
            findViewById<EditText>(R.id.et_report_work_card_type).setText(certificateType)
            findViewById<EditText>(R.id.et_report_work_card_office).setText(issuingAuthority)
            if (initialCertificate!=null){
                // The value is converted with toLong, treated as epoch milliseconds, and formatted
                // in the device time zone; for example, 1585699200000 shows as 2020-04-01 on a UTC
                // device but 2020-03-31 at UTC-5.
                findViewById<EditText>(R.id.et_report_work_card_register).setText("${dateFormat.format(Date(initialCertificate!!.toLong()))}")
            }
            if (startExpiryDate!=null){
                findViewById<EditText>(R.id.et_report_work_card_start).setText("${dateFormat.format(Date(startExpiryDate!!.toLong()))}")
            }
            if (endExpiryDate!=null){
                findViewById<EditText>(R.id.et_report_work_card_end).setText("${dateFormat.format(Date(endExpiryDate!!.toLong()))}")
            }
            // Attachment code "1" sets the front and "11" sets the back, and other codes are
            // ignored; if several share a code, the last one wins both the stored path and the
            // picture.
            attachments?.forEach {
                if (it.code=="1"){
                    faceImageUrl = it.path
                    Glide.with(this@ReportWorkCardActivity).load(it.path)
                        .placeholder(R.drawable.ic_take_photo_default)
                        .into(findViewById<ImageView>(R.id.iv_report_work_card_face))
                }else if (it.code=="11"){
                    backImageUrl = it.path
                    Glide.with(this@ReportWorkCardActivity).load(it.path)
                        .placeholder(R.drawable.ic_take_photo_default)
                        .into(findViewById<ImageView>(R.id.iv_report_work_card_back))
                }
            }
        }
    }
}
