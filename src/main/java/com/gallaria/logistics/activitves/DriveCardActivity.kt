/*
 * Lets a driver view and submit driving licence details along with photos of the licence's front
 * and back. On start it fetches any stored licence from queryLicense, fills the text fields (dates
 * turned from epoch millis into yyyy-MM-dd), and loads stored photos while keeping their URLs.
 * Tapping a photo sets photoSide and opens the camera on a new file, and the camera result binds
 * that file to the front or back slot. Upload validates the fields and checks that each side has a
 * new file or a stored URL, then posts the text to reportLicense and, only when that reply's code
 * is 1, posts the photo files to reportCertificate. OkHttp callbacks run off the main thread, so
 * their UI work goes through runOnUiThread.
 */
@file:Suppress("DEPRECATION_ERROR")
package com.gallaria.logistics.activitves

import com.alibaba.android.arouter.facade.annotation.Route
import com.gallaria.logistics.api.ARouterImpl

import android.Manifest
import android.annotation.SuppressLint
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
import com.shuyu.gsyvideoplayer.utils.NetworkUtils
import com.google.gson.Gson
import com.gallaria.logistics.R
import com.gallaria.logistics.base.BaseActivity
import com.gallaria.logistics.config.Constant
import com.gallaria.logistics.entity.CardLicense
import com.gallaria.logistics.entity.CommonData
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
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.greenrobot.eventbus.EventBus

/**
 * Registers the activity with ARouter under this path constant, so it can be opened by path.
 */
@Route(path = ARouterImpl.ACTIVITY_DRIVER_USER_CARD_DRIVE)
class DriveCardActivity : BaseActivity() {
    /**
     * Used only by updateDriveCard to turn server epoch millis into the same yyyy-MM-dd pattern
     * that checkReportDriveCardInfo later validates, so loaded dates pass validation unchanged;
     * the output follows the device time zone.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd")
    /**
     * Starts at 0, and the image taps set it to 1 for the front or 2 for the back;
     * onActivityResult treats any value other than 1 as the back.
     */
    private var photoSide = 0
    /**
     * Paths of photos already stored on the server, filled by updateDriveCard; they let checkImage
     * pass for a side that was not photographed again.
     */
    private var faceImageUrl: String? = null
    private var backImageUrl: String? = null

    /**
     * Photos taken in this session, assigned in onActivityResult; these files are the only images
     * that reportDriveCardImage sends.
     */
    private var faceImageFile: File? = null
    private var backImageFile: File? = null

    /**
     * Output location handed to the camera: a FileProvider content URI on Android N and above, a
     * plain file URI below that.
     */
    private var uri: Uri? = null
    var cameraSavePath: File? = null// 拍照保存地址

    /**
     * Last parsed queryLicense reply; updateDriveCard does nothing while it is null.
     */
    var cardLicense: CardLicense? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_drive_card)

        // initData runs first and is empty; the listeners are set before the fetch starts, so the
        // fields are live while the stored licence is still loading.
        initData()
        initView()
        userDriveCardInfo()

    }

    private fun initView() {
        showTitle("驾驶证")

        findViewById<Button>(R.id.btn_upload)
            .setOnClickListener {
                upload()
            }

        // The side is set before takePhoto so that the camera result, which arrives later, knows
        // which slot the new file fills.
        findViewById<ImageView>(R.id.iv_report_drive_face)
            .setOnClickListener {
                photoSide = 1
                takePhoto()
            }

        findViewById<ImageView>(R.id.iv_report_drive_back)
            .setOnClickListener {
                photoSide = 2
                takePhoto()
            }
    }

    /**
     * The && short-circuits, so image checks and their toasts happen only once every text field is
     * valid.
     */
    private fun upload() {
        if (checkReportDriveCardInfo() && checkImage()) {
            reportDriveCardInfo()
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so the user sees a single toast
     * naming the first bad field; the three date fields must also be accepted by TimeUtils.isDate
     * for yyyy-MM-dd.
     */
    private fun checkReportDriveCardInfo(): Boolean {
        if (StringUtils.empty(findViewById<EditText>(R.id.et_report_drive_card_number).text.toString().trim())) {
            Toast.makeText(applicationContext, "请输入证件号", Toast.LENGTH_SHORT).show()
            return false
        }

        if (StringUtils.empty(findViewById<EditText>(R.id.et_report_drive_card_record_number).text.toString().trim())) {
            Toast.makeText(applicationContext, "请输入档案编号", Toast.LENGTH_SHORT).show()
            return false
        }

        if (StringUtils.empty(findViewById<EditText>(R.id.et_report_drive_card_vehicle_type).text.toString().trim())) {
            Toast.makeText(applicationContext, "请输入准驾车型", Toast.LENGTH_SHORT).show()
            return false
        }

        if (StringUtils.empty(findViewById<EditText>(R.id.et_report_drive_card_first_time).text.toString().trim())
            || !TimeUtils.isDate("yyyy-MM-dd", findViewById<EditText>(R.id.et_report_drive_card_first_time).text.toString())
        ) {
            Toast.makeText(applicationContext, "请检查初次领证日期输入内容", Toast.LENGTH_SHORT).show()
            return false
        }

        if (StringUtils.empty(findViewById<EditText>(R.id.et_report_drive_card_start_time).text.toString().trim())
            || !TimeUtils.isDate("yyyy-MM-dd", findViewById<EditText>(R.id.et_report_drive_card_start_time).text.toString())
        ) {
            Toast.makeText(applicationContext, "请检查起始日期输入内容", Toast.LENGTH_SHORT).show()
            return false
        }

        if (StringUtils.empty(findViewById<EditText>(R.id.et_report_drive_card_end_time).text.toString())
            || !TimeUtils.isDate("yyyy-MM-dd", findViewById<EditText>(R.id.et_report_drive_card_end_time).text.toString())
        ) {
            Toast.makeText(applicationContext, "请检查到期日期输入内容", Toast.LENGTH_SHORT).show()
            return false
        }

        return true
    }

    /**
     * A side passes when it has a captured file or a stored URL. For example, a licence loaded
     * with both photos passes with no new pictures taken.
     */
    private fun checkImage(): Boolean {
        if (faceImageFile == null && StringUtils.empty(faceImageUrl)) {
            Toast.makeText(applicationContext, "请上传驾驶证正面照", Toast.LENGTH_SHORT).show()
            return false
        }

        if (backImageFile == null && StringUtils.empty(backImageUrl)) {
            Toast.makeText(applicationContext, "请上传驾驶证反面照", Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    /**
     * Sends the six text fields as multipart form parts; photos go in a second request made only
     * after this one succeeds.
     */
    private fun reportDriveCardInfo() {
        if (!NetworkUtils.isAvailable(applicationContext)) {
            Toast.makeText(applicationContext, "请检查网络", Toast.LENGTH_SHORT).show()
            return
        }

        val client = OkHttpClient()
        val builder = HttpUtils.doPost()

        builder.addFormDataPart(
            "driverNumber",
            findViewById<EditText>(R.id.et_report_drive_card_number).text.toString()
        )
        builder.addFormDataPart(
            "fileEncoding",
            findViewById<EditText>(R.id.et_report_drive_card_record_number).text.toString()
        )
        builder.addFormDataPart(
            "model",
            findViewById<EditText>(R.id.et_report_drive_card_vehicle_type).text.toString()
        )
        builder.addFormDataPart(
            "initialCertificate",
            findViewById<EditText>(R.id.et_report_drive_card_first_time).text.toString()
        )
        builder.addFormDataPart(
            "startExpiryDate",
            findViewById<EditText>(R.id.et_report_drive_card_start_time).text.toString()
        )
        builder.addFormDataPart(
            "endExpiryDate",
            findViewById<EditText>(R.id.et_report_drive_card_end_time).text.toString()
        )

        // HttpUtils.doGet() supplies the query string placed after "?"; the same pattern is used
        // for all three endpoints here.
        val request = Request.Builder()
            .url(Constant.getServerPath().toString() + "/driver/reportLicense?" + HttpUtils.doGet())
            .post(builder.build())
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {}

            // Runs on an OkHttp worker thread, so the toasts and the follow-up photo upload are
            // posted to the UI thread.
            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    val gson = Gson()
                    val commonData = gson.fromJson<CommonData>(response.body()?.string(), CommonData::class.java)

                    // Here a code of 1 counts as success and triggers the photo upload, whereas
                    // queryLicense treats 0 as usable data; either way the server's reason text is
                    // shown.
                    if (commonData.error?.code == 1) {
                        runOnUiThread {
                            reportDriveCardImage()
                            Toast.makeText(applicationContext, commonData.error?.reason, Toast.LENGTH_SHORT)
                                .show()
                        }
                    } else {
                        runOnUiThread {
                            Toast.makeText(applicationContext, commonData.error?.reason, Toast.LENGTH_SHORT)
                                .show()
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
     * Fixed fields go with the images: code "2" and code1 "10" are the same attachment codes that
     * updateDriveCard maps to the front and back photos. The front goes under part "file" and the
     * back under "file1", and a side with no new file is left out of the request.
     */
    fun reportDriveCardImage() {
        showLoadDialog("上传中...")

        val client = OkHttpClient()
        val builder = HttpUtils.doPost()
            .addFormDataPart("type", "1")
            .addFormDataPart("code", "2")
            .addFormDataPart("code1", "10")

        faceImageFile?.apply {
            // A path whose file was never written, for example after an interrupted capture, is
            // skipped rather than sent.
            if (this.isFile) {
                val body = RequestBody.create(MediaType.parse("video/mpeg4"), this)
                builder.addFormDataPart("file", this.name, body)
            }
        }

        backImageFile?.apply {
            if (this.isFile) {
                val body = RequestBody.create(MediaType.parse("video/mpeg4"), this)
                builder.addFormDataPart("file1", name, body)
            }
        }

        val request = Request.Builder()
            .url(Constant.getServerPath().toString() + "/driver/reportCertificate?" + HttpUtils.doGet())
            .post(builder.build())
            .build()

        client.newCall(request)
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    runOnUiThread {
                        dismissLoadDialog()
                    }
                }

                // The loading dialog is closed whether or not the reply succeeds, matching
                // onFailure.
                override fun onResponse(call: Call, response: Response) {
                    runOnUiThread {
                        dismissLoadDialog()
                    }
                    if (response.isSuccessful) {
                        val gson = Gson()
                        val commonData = gson.fromJson<CommonData>(response.body()?.string(), CommonData::class.java)

                        // Posted for any HTTP-successful reply, whatever the code; being sticky,
                        // it still reaches subscribers that register after this point.
                        EventBus.getDefault().postSticky(UserEvent(2))
                        if (commonData.error?.code == 1) {
                            runOnUiThread {
                                Toast.makeText(
                                    applicationContext,
                                    commonData.error?.reason,
                                    Toast.LENGTH_SHORT
                                )
                                    .show()
                                // The screen closes only on code 1; on any other code it stays
                                // open so the user can retry.
                                finish()
                            }
                        } else {
                            runOnUiThread {
                                Toast.makeText(
                                    applicationContext,
                                    commonData.error?.reason,
                                    Toast.LENGTH_SHORT
                                )
                                    .show()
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
     * Request code 1 matches the startActivityForResult call in takePhoto; other codes are
     * ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            1 ->
                if (resultCode == Activity.RESULT_OK) {
                    // The new file becomes the photo of the side photoSide names, set by the tap that
                    // opened the camera; a cancelled capture keeps the side's earlier photo.
                    if (photoSide == 1) {
                        faceImageFile = cameraSavePath
                        Glide.with(this)
                            .load(cameraSavePath)
                            .placeholder(R.drawable.ic_default_image)
                            .into(findViewById<ImageView>(R.id.iv_report_drive_face))
                    } else {
                        backImageFile = cameraSavePath
                        Glide.with(this)
                            .load(cameraSavePath)
                            .placeholder(R.drawable.ic_default_image)
                            .into(findViewById<ImageView>(R.id.iv_report_drive_back))
                    }
                }
        }
    }

    /**
     * All three permissions are checked with request code 10111, and the && stops at the first
     * that returns false, which leads to the toast and no camera.
     */
    private fun takePhoto() {
        if (checkReadPermission(Manifest.permission.CAMERA, 10111) && checkReadPermission(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                10111
            ) && checkReadPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 10111)
        ) {
            // The app's own pictures folder, not the shared storage other apps browse.
            val path = getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
            // The pictures folder may not exist yet on first use, and the camera cannot write into
            // a missing directory.
            if (!path.isDirectory) {
                path.mkdirs()
            }

            // The file name is the current time in millis, for example 1234 gives 1234.jpg, so
            // each capture gets a new file and does not overwrite the other side's photo.
            cameraSavePath = File(path.path + File.separator + System.currentTimeMillis() + ".jpg")
            // photoSide decides which side the new file belongs to; it is set by the image click just
            // before takePhoto() and is read again when the camera result arrives.
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE) // 调用android自带的照相机

            // From Android N on, passing a file URI to another app throws FileUriExposedException,
            // so a content URI from the FileProvider with this authority is used and read access
            // is granted; older versions accept the file URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(this, "com.gallaria.logistics.fileprovider", cameraSavePath!!)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } else {
                uri = Uri.fromFile(cameraSavePath)
            }

            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            // The camera writes the full image into the file behind uri; onActivityResult then
            // uses cameraSavePath, which names the same file.
            startActivityForResult(intent, 1)
        } else {
            Toast.makeText(applicationContext, "请开启相机权限", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Shows a loading dialog, then GETs the stored licence so that the form starts pre-filled when
     * one exists.
     */
    private fun userDriveCardInfo() {
        showLoadDialog("加载中...")
        val client = OkHttpClient()
        val request = Request.Builder()
            .url(Constant.getServerPath().toString() + "/driver/queryLicense?" + HttpUtils.doGet())
            .get()
            .build()

        client.newCall(request)
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    runOnUiThread {
                        dismissLoadDialog()
                        Toast.makeText(applicationContext, "网络出错啦", Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    dismissLoadDialog()
                    if (response.isSuccessful) {
                        val gson = Gson()
                        // The parsed reply is kept in the field because updateDriveCard checks it
                        // before filling the form.
                        cardLicense = gson.fromJson<CardLicense>(response.body()!!.string(), CardLicense::class.java)

                        // A stored licence is shown only when data is present and the error code
                        // is 0; anything else, including a missing body or a null error, falls to
                        // the "no info" toast.
                        if (cardLicense?.data != null && cardLicense!!.error?.code == 0) {
                            runOnUiThread {
                                updateDriveCard(cardLicense!!.data!!)
                            }
                        } else {
                            runOnUiThread {
                                Toast.makeText(applicationContext, "未获取到信息", Toast.LENGTH_SHORT).show()
                            }
                        }
                    } else {
                        runOnUiThread {
                            Toast.makeText(applicationContext, "未获取到信息", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            })
    }

    /**
     * Copies the stored licence into the form. Null dates leave their fields as they were, so a
     * partially stored licence gives a partially filled form.
     */
    @SuppressLint("SetTextI18n")
    fun updateDriveCard(data: CardLicense.Data) {
        if (cardLicense == null) {
            return
        }
        findViewById<EditText>(R.id.et_report_drive_card_number).setText(data.driverNumber)

        findViewById<EditText>(R.id.et_report_drive_card_record_number).setText(data.fileEncoding)

        findViewById<EditText>(R.id.et_report_drive_card_vehicle_type).setText(data.model)

        if (data.initialCertificate != null) {
            findViewById<EditText>(R.id.et_report_drive_card_first_time)
                .setText(dateFormat.format(Date(data.initialCertificate!!)))
        }

        if (data.startExpiryDate != null) {
            findViewById<EditText>(R.id.et_report_drive_card_start_time)
                .setText(dateFormat.format(Date(data.startExpiryDate!!)))
        }

        if (data.endExpiryDate != null) {
            findViewById<EditText>(R.id.et_report_drive_card_end_time)
                .setText(dateFormat.format(Date(data.endExpiryDate!!)))
        }

        // With no attachments, both images keep their current content and checkImage will ask for
        // new photos.
        if (data.attachments == null) {
            return
        }

        // Code "2" fills the front and code "10" fills the back, and any other code is ignored; if
        // a code repeats, the last attachment in the list wins.
        for (attachment in data.attachments!!) {
            if (attachment.code == "2") {
                faceImageUrl = attachment.path
                Glide.with(this)
                    .load(faceImageUrl)
                    .placeholder(R.drawable.ic_take_photo_default)
                    .into(findViewById<ImageView>(R.id.iv_report_drive_face))
            } else if (attachment.code == "10") {
                backImageUrl = attachment.path
                Glide.with(this)
                    .load(backImageUrl)
                    .placeholder(R.drawable.ic_take_photo_default)
                    .into(findViewById<ImageView>(R.id.iv_report_drive_back))
            }
        }
    }

    /**
     * Called from onCreate before initView; it currently does nothing.
     */
    private fun initData() {

    }
}
