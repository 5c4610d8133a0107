/*
 * Shows and submits a driver's identity-card details: four text fields plus photos of the card's
 * face and back. On start it fetches any saved record and pre-fills the form, including server
 * URLs for the two photos. Tapping a photo view opens the camera. The `photoSide` and
 * `cameraSavePath` fields carry the choice and the output file from `takePhoto` into
 * `onActivityResult`. Upload runs in a fixed order: local checks, then the text form post, and
 * only when that reports code 1, the photo post, which closes the screen on success.
 */
@file:Suppress("DEPRECATION_ERROR")
package com.gallaria.logistics.activitves

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast

import androidx.core.content.FileProvider

import com.bumptech.glide.Glide
import com.shuyu.gsyvideoplayer.utils.NetworkUtils
import com.gallaria.logistics.R
import com.gallaria.logistics.base.BaseActivity
import com.gallaria.logistics.config.Constant
import com.gallaria.logistics.entrty.CardIdentity
import com.gallaria.logistics.entrty.CommonData
import com.gallaria.logistics.event.UserEvent
import com.gallaria.logistics.util.HttpUtils
import com.gallaria.logistics.util.MathUtils
import com.gallaria.logistics.util.StringUtils

import com.google.gson.Gson

import java.io.File
import java.io.IOException

import kotlinx.android.synthetic.main.activity_report_identity_card.*

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.greenrobot.eventbus.EventBus

class ReportIdentityCardActivity : BaseActivity() {
    /**
     * Path of the capture in progress. It is set just before the camera starts and read back in
     * `onActivityResult`, so it must not be changed while the camera is open.
     */
    var cameraSavePath: File? = null
    private var photoSide = 0 //1-face image 2-back image
    private var faceImageFile: File? = null
    private var backImageFile: File? = null
    private var faceImageUrl: String? = null
    private var backImageUrl: String? = null
    var cardIdentity: CardIdentity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_identity_card)
        // `initView` attaches the click listeners before the fetch starts, and the fetch fills the
        // form later from a network callback.
        initData()
        initView()
        userIdentifyCardInfo()
    }

    private fun initData() {

    }

    private fun initView() {
        showTitle("身份证")
        // Upload runs the text check, then the image check, then the network post, and stops at
        // the first failure.
        btn_upload.setOnClickListener {
            uploadIdentityInfo()
        }

        iv_report_identity_face.setOnClickListener {
            photoSide = 1
            takePhoto()
        }
        iv_report_identity_back.setOnClickListener {
            photoSide = 2
            takePhoto()
        }
    }

    private fun uploadIdentityInfo() {
        // Debug builds overwrite whatever the user typed with fixed sample values, so validation
        // always passes the text checks.
        if (Constant.DEBUG_DATA) {
            et_identity_name.setText("张三")
            et_identity_number.setText("110101199003071234")
            et_identity_race.setText("高山族")
            et_identity_home_address.setText("示例市示例区示例路")
        }
        if (checkInfo()) {
            if (checkImageInfo()) {
                reportIdentityCard()
            }
        }
    }

    private fun checkInfo(): Boolean {
        if (StringUtils.empty(et_identity_name.text.toString().trim())) {
            Toast.makeText(applicationContext, "请输入姓名", Toast.LENGTH_SHORT).show()
            return false
        }
        // Length is measured on the untrimmed text, so any value of 18 or more characters passes.
        // The slicing in `reportIdentityCard` reads indexes up to 17, which this length
        // guarantees.
        if (StringUtils.empty(et_identity_number.text.toString().trim()) || et_identity_number.text.toString().length < 18) {
            Toast.makeText(applicationContext, "请输入18位身份证号码", Toast.LENGTH_SHORT).show()
            return false
        }
        if (StringUtils.empty(et_identity_race.text.toString().trim())) {
            Toast.makeText(applicationContext, "请输入民族", Toast.LENGTH_SHORT).show()
            return false
        }
        if (StringUtils.empty(et_identity_home_address.text.toString().trim())) {
            Toast.makeText(applicationContext, "请输入身份证地址", Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    private fun checkImageInfo(): Boolean {
        // A side counts as present if it has either a new photo or a URL loaded from the server
        // record. This means an unchanged saved record can be resubmitted without retaking photos.
        if (faceImageFile == null && StringUtils.empty(faceImageUrl)) {
            Toast.makeText(applicationContext, "请上传身份证正面照片", Toast.LENGTH_SHORT).show()
            return false
        }

        if (backImageFile == null && StringUtils.empty(backImageUrl)) {
            Toast.makeText(applicationContext, "请上传身份证反面照片", Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    private fun reportIdentityCard() {
        // Fails fast with a toast when no network is available, before any dialog is shown.
        if (!NetworkUtils.isAvailable(applicationContext)) {
            Toast.makeText(applicationContext, "请检查网络", Toast.LENGTH_SHORT).show()
            return
        }
        showLoadDialog("上传中...")
        val client = OkHttpClient()
        val builder = HttpUtils.doPost()
        // The number is read once and reused for the derived fields. With the sample
        // `110101199003071234`, the birth date becomes `1990-03-07` from indexes 6–9, 10–11 and
        // 12–13. The sex field becomes `3 % 2 = 1`, giving `"1"`, from the character at index 16.
        val idNumber = et_identity_number.text.toString()
        //姓名
        builder.addFormDataPart("name", et_identity_name.text.toString())
        // 年龄
        builder.addFormDataPart(
            "age",
            MathUtils.number2Age(idNumber)
        )
        // 民族
        builder.addFormDataPart("race", et_identity_race.text.toString())
        // 身份证号码
        builder.addFormDataPart("identifier", et_identity_number.text.toString())
        // 性别
        builder.addFormDataPart(
            "sex",
            ((idNumber.substring(16)).substring(0, 1).toInt() % 2).toString()
        )
        // 住址
        builder.addFormDataPart("homeAddress", et_identity_home_address.text.toString())
        // 出生日期
        builder.addFormDataPart(
            "birthDate", idNumber.substring(6).substring(
                0,
                4
            ) + "-" + idNumber.substring(10).substring(0, 2) + "-" + idNumber.substring(12)
                .substring(0, 2)
        )

        // All three requests in this class build their URL the same way: the server base path, an
        // endpoint, then the query string returned by `HttpUtils.doGet()`.
        val request = Request.Builder().url(Constant.serverPath.toString() + "/driver/reportDriver?" + HttpUtils.doGet())
            .post(builder.build()).build()
        client.newCall(request).enqueue(object : Callback {
            // A transport failure only closes the dialog and shows no message, so the user is left
            // on the form to retry.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    dismissLoadDialog()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                runOnUiThread {
                    dismissLoadDialog()
                }
                // OkHttp calls this off the main thread, so every toast and UI call below is
                // posted through `runOnUiThread`.
                if (response.isSuccessful) {
                    val gson = Gson()
                    val data = gson.fromJson(response.body()?.string(), CommonData::class.java)
                    // For this endpoint, error code 1 means the text record was accepted. Only
                    // then is the photo upload chained. The server's reason text is shown in both
                    // branches.
                    if (null != data.error && data.error!!.code == 1) {
                        runOnUiThread {
                            //本人信息认证上传成功、上传证件数据
                            reportIdentityCardImage()
                            Toast.makeText(applicationContext, data.error?.reason, Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        runOnUiThread {
                            Toast.makeText(applicationContext, data.error?.reason, Toast.LENGTH_SHORT).show()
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
     * Posts both card photos in one multipart request. The parts named `code` and `code1` carry
     * the same values, 3 and 6, that `updateIdentityCard` matches when it sorts saved attachments
     * into face and back.
     */
    internal fun reportIdentityCardImage() {
        showLoadDialog("上传中...")
        val client = OkHttpClient()
        val builder = HttpUtils.doPost()
        builder.addFormDataPart("type", "3")
        builder.addFormDataPart("code", "3") //正面
        builder.addFormDataPart("code1", "6") //反面

        // 身份证正面
        faceImageFile?.let {
            if (it.isFile) {
                val fileBody = RequestBody.create(MediaType.parse("video/mpeg4"), it)
                builder.addFormDataPart("file", it.name, fileBody)
            }
        }
        // 身份证反面
        backImageFile?.let {
            if (it.isFile) {
                val fileBody = RequestBody.create(MediaType.parse("video/mpeg4"), it)
                builder.addFormDataPart("file1", it.name, fileBody)
            }
        }
        val request = Request.Builder()
            .url(Constant.serverPath.toString() + "/driver/reportCertificate?" + HttpUtils.doGet()).post(builder.build())
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    dismissLoadDialog()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                runOnUiThread {
                    dismissLoadDialog()
                }
                if (response.isSuccessful) {
                    val gson = Gson()
                    val data = gson.fromJson(response.body()?.string(), CommonData::class.java)
                    //通知更新数据
                    EventBus.getDefault().postSticky(UserEvent(1))

                    // Code 1 closes the activity. Any other code leaves the form open with the
                    // server's reason shown.
                    if (null != data.error && data.error!!.code == 1) {
                        runOnUiThread {
                            Toast.makeText(applicationContext, data.error?.reason, Toast.LENGTH_SHORT).show()
                            finish()
                        }
                    } else {
                        runOnUiThread {
                            Toast.makeText(applicationContext, data.error?.reason, Toast.LENGTH_SHORT).show()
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

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 1 matches the one passed to `startActivityForResult` in `takePhoto`.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // Any `photoSide` value other than 1 is treated as the back image.
                if (photoSide == 1) {
                    faceImageFile = cameraSavePath
                    Glide.with(this).load(cameraSavePath).placeholder(R.drawable.ic_default_image)
                        .into(iv_report_identity_face!!)
                } else {
                    backImageFile = cameraSavePath
                    Glide.with(this).load(cameraSavePath).placeholder(R.drawable.ic_default_image)
                        .into(iv_report_identity_back!!)
                }
            }
        }
    }

    private fun takePhoto() {
        // All three checks must return true, and each one is called only when the previous one
        // passed. All of them use the same request code.
        if (checkReadPermission(Manifest.permission.CAMERA, 10111) &&
            checkReadPermission(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                10111
            ) &&
            checkReadPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                10111
            )
        ) {
            // The app's own pictures folder (made on request), not the shared storage apps browse.
            val fileDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
            // A millisecond timestamp gives each capture its own file name, so retaking a side
            // writes a new file rather than reusing the old one.
            val fileName: String = fileDir.path + "/" + System.currentTimeMillis() + ".jpg"
            // The file becomes the face or back image only when the camera returns RESULT_OK, so a
            // cancelled capture keeps the side's earlier photo, or none.
            cameraSavePath = File(fileName)

            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            var uri: Uri
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(
                    this,
                    "com.gallaria.logistics.fileprovider",
                    cameraSavePath!!
                )
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } else {
                uri = Uri.fromFile(cameraSavePath)
            }

            // With `EXTRA_OUTPUT` set, the camera writes the full image to that URI. The result
            // intent is not read; `onActivityResult` reads the file through `cameraSavePath`
            // instead.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            startActivityForResult(intent, 1)
        } else {
            Toast.makeText(applicationContext, "请开启相机权限", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Loads the saved identity record. Here, unlike the upload endpoints, error code 0 means
     * success.
     */
    fun userIdentifyCardInfo() {
        showLoadDialog("加载中...")
        val client = OkHttpClient()
        val request = Request.Builder().url(Constant.serverPath.toString() + "/driver/identity?" + HttpUtils.doGet()).get().build()
        val call = client.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    dismissLoadDialog()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                dismissLoadDialog()
                if (response.isSuccessful) {
                    val gson = Gson()
                    val json = response.body()!!.string()
                    // The parsed object is kept in the field, and its `data` is passed to
                    // `updateIdentityCard` on the UI thread.
                    cardIdentity = gson.fromJson(json, CardIdentity::class.java)
                    if (cardIdentity != null) {
                        if (null != cardIdentity!!.error &&
                            cardIdentity!!.error!!.code == 0
                        ) {
                            runOnUiThread { updateIdentityCard(cardIdentity!!.data!!) }
                            // The early return skips the "no information" toast below. That toast
                            // is reached for an HTTP error, a null parse, or any non-zero code.
                            return
                        }
                    }
                }
                runOnUiThread { Toast.makeText(applicationContext, "未获取到信息", Toast.LENGTH_SHORT).show() }
            }
        })
    }

    /**
     * Fills the four text fields first, then walks the attachments.
     */
    internal fun updateIdentityCard(data: CardIdentity.Data?) {
        if (data != null) {
            et_identity_name.setText(data.name)
            et_identity_number.setText(data.identitifier)
            et_identity_race.setText(data.race)
            et_identity_home_address.setText(data.homeAddress)
            // `run` is inline, so this `return` leaves `updateIdentityCard` itself. The text
            // fields are already set by that point.
            run {
                if (data.attachments == null) {
                    return
                }
                for (attachment in data.attachments!!) {
                    // Attachment code 3 is the face and 6 is the back. Other codes are ignored. If
                    // the list has several entries with the same code, the last one wins, both for
                    // the stored URL and for the image shown.
                    if (attachment.code == "3") {
                        faceImageUrl = attachment.path
                        Glide.with(this).load(attachment.path)
                            .placeholder(R.drawable.ic_identity_image_face).into(iv_report_identity_face!!)
                    } else if (attachment.code == "6") {
                        backImageUrl = attachment.path
                        Glide.with(this).load(attachment.path)
                            .placeholder(R.drawable.ic_identity_image_back).into(iv_report_identity_back!!)
                    }
                }
            }
        }
    }
}
