/*
 * Lets a driver photograph both sides of an identity card, fill in the identity form (partly by
 * OCR of the front side) and submit both to the server. onCreate starts the OCR SDK, wires the tap
 * handlers, then fetches any identity already on record; a record with both a name and a number
 * locks the form and the photos. Tapping a photo opens the SDK camera on a fresh file held in
 * cameraSavePath. onActivityResult compresses that file, previews it and stores it as
 * faceImageFile or backImageFile according to photoSide, and for the front side runs recIDCard to
 * prefill the fields. Upload checks the text and that each side has a local file or a server URL.
 * It then posts the identity form, and only after the server answers code 1 does it post the
 * photos; a second code 1 deletes the local files and closes the screen.
 */
@file:Suppress("DEPRECATION_ERROR")
package com.gallaria.logistics.activitves

import com.alibaba.android.arouter.facade.annotation.Route
import com.gallaria.logistics.api.ARouterImpl

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import com.baidu.ocr.sdk.OCR
import com.baidu.ocr.sdk.OnResultListener
import com.baidu.ocr.sdk.exception.OCRError
import com.baidu.ocr.sdk.model.AccessToken
import com.baidu.ocr.sdk.model.IDCardParams
import com.baidu.ocr.sdk.model.IDCardResult
import com.baidu.ocr.ui.camera.CameraActivity
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.shuyu.gsyvideoplayer.utils.NetworkUtils
import com.gallaria.logistics.R
import com.gallaria.logistics.base.BaseActivity
import com.gallaria.logistics.config.Constant
import com.gallaria.logistics.entity.CardIdentity
import com.gallaria.logistics.entity.CommonData
import com.gallaria.logistics.event.UserEvent
import com.gallaria.logistics.util.BitmapUtils
import com.gallaria.logistics.util.HttpUtils
import com.gallaria.logistics.util.MathUtils
import com.gallaria.logistics.util.StringUtils
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.greenrobot.eventbus.EventBus

@Route(path = ARouterImpl.ACTIVITY_DRIVER_USER_CARD_IDENTITY)
class IdentityCardActivity : BaseActivity() {
    /**
     * Server-side photo URLs set by updateIdentityCard. In checkImageInfo either URL stands in for
     * a missing local file, so a side already on record need not be photographed again.
     */
    private var backImageUrl: String? = null
    private var faceImageUrl: String? = null
    private val TAG = "ReportIdentityCardActivity"
    /**
     * Decides which preview the next camera result fills: 0 before any tap, 1 after tapping the
     * front image, 2 after tapping the back. onActivityResult treats every value other than 1 as
     * the back side.
     */
    private var photoSide: Int = 0
    /**
     * Local photos, set only by onActivityResult after a successful capture.
     * reportIdentityCardImage attaches them and deletes them once the server accepts the upload.
     */
    var faceImageFile: File? = null
    var backImageFile: File? = null
    /**
     * Target file of the capture in progress, shared by openCardFront, openCardBack and
     * onActivityResult. Each new capture replaces it, so only the latest capture is handled.
     */
    var cameraSavePath: File? = null
    /**
     * Gender text last read by OCR, default "0". reportIdentityCard sends "1" only when it equals
     * "男", and "0" otherwise.
     */
    var sex: String = "0"
    /**
     * Parsed response of the identity fetch, kept so its data can be handed to updateIdentityCard
     * on the UI thread.
     */
    var cardIdentity: CardIdentity? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_identity_card)
        // Order matters here. The OCR token request starts before any capture can reach recIDCard.
        // The click handlers exist before the fetch result may replace them in updateIdentityCard.
        initData()
        initView()
        userIdentifyCardInfo()
    }

    private fun initView() {
        showTitle("身份证")
        findViewById<Button>(R.id.btn_upload).setOnClickListener {
            uploadIdentityInfo()
        }
        findViewById<ImageView>(R.id.iv_report_identity_face).setOnClickListener {
            // photoSide must be set before the camera starts, because onActivityResult picks the
            // preview and the file field from it, not from the request code.
            photoSide = 1
            openCardFront()
        }
        findViewById<ImageView>(R.id.iv_report_identity_back).setOnClickListener {
            photoSide = 2
            openCardBack()
        }
    }

    /**
     * Each capture gets a new timestamped file in the app's own pictures folder, not the shared
     * storage other apps browse. The camera writes to this path, which is passed as
     * "outputFilePath"; it becomes the side's photo only when the camera returns RESULT_OK.
     */
    private fun openCardFront() {
        cameraSavePath =
            File(getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.path + File.separator + System.currentTimeMillis() + ".jpg")

        val intent = Intent(this@IdentityCardActivity, CameraActivity::class.java)
        intent.putExtra(
            "outputFilePath",
            cameraSavePath!!.path
        )
        intent.putExtra(
            "contentType",
            "IDCardFront"
        )
        // Request code 1000 is the one onActivityResult checks before running OCR, so only
        // front-side photos prefill the form.
        startActivityForResult(intent, 1000)
    }

    /**
     * Works like openCardFront but tags the camera with "IDCardBack" and request code 1001. Back
     * photos are stored and previewed without running OCR.
     */
    private fun openCardBack() {
        cameraSavePath =
            File(getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.path + File.separator + System.currentTimeMillis() + ".jpg")
        val intent = Intent(this@IdentityCardActivity, CameraActivity::class.java)
        intent.putExtra(
            "outputFilePath",
            cameraSavePath!!.path
        )
        intent.putExtra(
            "contentType",
            "IDCardBack"
        )
        startActivityForResult(intent, 1001)
    }

    /**
     * Starts the OCR SDK's access-token request, which the SDK needs before recognizeIDCard in
     * recIDCard can return results.
     */
    private fun initData() {
        OCR.getInstance(this).initAccessToken(object : OnResultListener<AccessToken> {
            override fun onResult(result: AccessToken?) {
                result?.accessToken
            }

            override fun onError(error: OCRError) {
            }
        }, applicationContext)
    }

    private fun uploadIdentityInfo() {
        // The && short-circuits, so the image checks and their toasts run only when the text
        // fields pass. At most one toast shows per tap.
        if (checkInfo() && checkImageInfo()) {
            reportIdentityCard()
        }
    }

    /**
     * Requires a non-empty trimmed name and an identity number of at least 18 characters; the
     * length check uses the untrimmed text. The 18-character minimum is what lets
     * reportIdentityCard cut the birth date out of characters 6 to 13 without going out of range.
     */
    private fun checkInfo(): Boolean {
        if (StringUtils.empty(findViewById<EditText>(R.id.et_identity_name).text.toString().trim())) {
            Toast.makeText(
                applicationContext,
                "请输入姓名",
                Toast.LENGTH_SHORT
            ).show()
            return false
        }
        if (StringUtils.empty(findViewById<EditText>(R.id.et_identity_number).text.toString().trim())
            || findViewById<EditText>(R.id.et_identity_number).text.toString().length < 18
        ) {
            Toast.makeText(
                applicationContext,
                "请输入正确的身份证号",
                Toast.LENGTH_SHORT
            ).show()
            return false
        }

        return true
    }

    private fun checkImageInfo(): Boolean {
        // Each side passes with either a fresh local capture or a URL already on the server. The
        // front side is checked first, so a user missing both sees only the front message.
        if (faceImageFile == null && StringUtils.empty(faceImageUrl)) {
            Toast.makeText(
                applicationContext,
                "请上传身份证正面照片",
                Toast.LENGTH_SHORT
            ).show()
            return false
        }
        if (backImageFile == null && StringUtils.empty(backImageUrl)) {
            Toast.makeText(
                applicationContext,
                "请上传身份证反面照片",
                Toast.LENGTH_SHORT
            ).show()
            return false
        }
        return true
    }

    // 上传身份信息，成功后再上传证件照片
    private fun reportIdentityCard() {
        // Returns before the loading dialog is shown, so this path needs no dismiss.
        if (!NetworkUtils.isAvailable(applicationContext)) {
            Toast.makeText(
                applicationContext,
                "请检查网络",
                Toast.LENGTH_SHORT
            ).show()

            return
        }
        showLoadDialog("上传中...")
        val okHttpClient = OkHttpClient()
        val requestBody = HttpUtils.doPost()
        // Read once for the age and birth-date fields; the identifier field below reads the same
        // EditText again.
        val cardNumber = findViewById<EditText>(R.id.et_identity_number).text.toString()
        requestBody.addFormDataPart("name", findViewById<EditText>(R.id.et_identity_name).text.toString())
            .addFormDataPart("age", MathUtils.number2Age(cardNumber))
            .addFormDataPart("race", findViewById<EditText>(R.id.et_identity_race).text.toString())
            .addFormDataPart("identifier", findViewById<EditText>(R.id.et_identity_number).text.toString())
        // Maps the OCR gender text to the server's code. "男" becomes "1"; anything else, including
        // the default "0" left when OCR never ran, becomes "0".
        if (sex.equals("男")) {
            requestBody.addFormDataPart("sex", "1")
        } else {
            requestBody.addFormDataPart("sex", "0")
        }
        requestBody.addFormDataPart("homeAddress", findViewById<EditText>(R.id.et_identity_home_address).text.toString())
        // Builds yyyy-MM-dd from the identity number: characters 6-9 give the year, 10-11 the
        // month and 12-13 the day. For example, a number whose characters 6 to 13 are 19900315
        // yields 1990-03-15.
        requestBody.addFormDataPart(
            "birthDate",
            cardNumber.substring(6).substring(
                0,
                4
            ) + "-" + cardNumber.substring(10).substring(0, 2) + "-" + cardNumber.substring(12)
                .substring(0, 2)
        )

        // The common parameters from HttpUtils.doGet go in the query string, while the form fields
        // go in the POST body.
        val request: Request = Request.Builder()
            .url("${Constant.getServerPath()}/driver/reportDriver?${HttpUtils.doGet()}")
            .post(requestBody.build())
            .build()
        val call = okHttpClient.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    dismissLoadDialog()
                }
            }

            // Runs on OkHttp's background thread. The dialog is dismissed before parsing, and the
            // toasts and the follow-up upload are posted to the UI thread.
            override fun onResponse(call: Call, response: Response) {
                runOnUiThread {
                    dismissLoadDialog()
                }
                if (response.isSuccessful) {
                    val gson = Gson()
                    val commonData: CommonData =
                        gson.fromJson(response.body()?.string(), CommonData::class.java)
                    // Code 1 means the identity was accepted, and only then are the photos sent.
                    // That step is started on the UI thread because reportIdentityCardImage shows
                    // a dialog. The server's reason is toasted in both branches.
                    if (commonData.error != null && commonData.error!!.code == 1) {
                        runOnUiThread {
                            reportIdentityCardImage()
                            Toast.makeText(
                                applicationContext,
                                commonData.error?.reason,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    } else {
                        runOnUiThread {
                            Toast.makeText(
                                applicationContext,
                                commonData.error?.reason,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                } else {
                    runOnUiThread {
                        Toast.makeText(
                            applicationContext,
                            "服务出错啦",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        })
    }

    // 上传身份证正反面照片
    fun reportIdentityCardImage() {
        // Second step of the upload, reached only from reportIdentityCard's success branch. The
        // values "3" and "6" sent as code and code1 are the same ones updateIdentityCard matches
        // attachments against for the front and back previews.
        showLoadDialog("上传中...")
        val okHttpClient = OkHttpClient()
        val requestBody = HttpUtils.doPost()
        requestBody.addFormDataPart("type", "3")
        requestBody.addFormDataPart("code", "3")
        requestBody.addFormDataPart("code1", "6")
        // Only sides with an existing local file are attached. A side satisfied by a server URL is
        // left out, so the request may carry no file at all when both sides came from the server.
        if (faceImageFile != null && faceImageFile!!.isFile) {
            val fileBody = RequestBody.create(
                MediaType.parse("video/mpeg4"),
                faceImageFile!!
            )
            requestBody.addFormDataPart(
                "file",
                faceImageFile?.name,
                fileBody
            )
        }
        if (backImageFile!= null && backImageFile!!.isFile) {
            val fileBody = RequestBody.create(
                MediaType.parse("video/mpeg4"),
                backImageFile!!
            )
            requestBody.addFormDataPart(
                "file1",
                backImageFile?.name,
                fileBody
            )
        }

        val request: Request = Request.Builder()
            .url("${Constant.getServerPath()}/driver/reportCertificate?${HttpUtils.doGet()}")
            .post(requestBody.build())
            .build()
        val call = okHttpClient.newCall(request)
        call.enqueue(object : Callback {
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
                    val commonData: CommonData =
                        gson.fromJson(response.body()?.string(), CommonData::class.java)
                    // Posted as sticky whenever the HTTP status is successful, before the response
                    // code is checked. A subscriber that registers later still receives it.
                    EventBus.getDefault().postSticky(UserEvent(1))
                    // On code 1 the local captures are deleted and the screen closes. The toast
                    // uses the application context, so it still shows after finish.
                    if (commonData.error != null && commonData.error!!.code == 1) {
                        if (faceImageFile != null && faceImageFile!!.isFile) {
                            faceImageFile!!.delete()
                        }
                        if (backImageFile != null && backImageFile!!.isFile) {
                            backImageFile!!.delete()
                        }
                        runOnUiThread {
                            Toast.makeText(
                                applicationContext,
                                commonData.error?.reason,
                                Toast.LENGTH_SHORT
                            ).show()
                            this@IdentityCardActivity.finish()
                        }
                    } else {
                        runOnUiThread {
                            Toast.makeText(
                                applicationContext,
                                commonData.error?.reason,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                } else {
                    runOnUiThread {
                        Toast.makeText(
                            applicationContext,
                            "服务出错啦",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Everything below dereferences cameraSavePath with !!, so the method stops here when
        // StringUtils.empty rejects its path.
        if (StringUtils.empty(cameraSavePath?.path)) return
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
            recIDCard("front", cameraSavePath!!.path)
        }

        // Any successful result is compressed in place: the source and target paths are the same
        // file. The preview target is chosen by photoSide, set by the tapped ImageView, not by
        // requestCode.
        if (resultCode == Activity.RESULT_OK) {
            BitmapUtils.compressBitmap(cameraSavePath!!.path,cameraSavePath!!.path,2048F)
            if (photoSide == 1) {
                faceImageFile = cameraSavePath
                Glide.with(this@IdentityCardActivity)
                    .load(cameraSavePath)
                    .placeholder(R.drawable.ic_default_image)
                    .into(findViewById<ImageView>(R.id.iv_report_identity_face))

            } else {
                backImageFile = cameraSavePath
                Glide.with(this@IdentityCardActivity)
                    .load(cameraSavePath)
                    .placeholder(R.drawable.ic_default_image)
                    .into(findViewById<ImageView>(R.id.iv_report_identity_back))
            }
        }
    }

    /**
     * 解析身份证图片
     *
     * @param idCardSide 身份证正反面
     * @param filePath 图片路径
     */
    private fun recIDCard(idCardSide: String, filePath: String) {
        val param = IDCardParams()
        param.imageFile = File(filePath)

        // 设置身份证正反面
        param.idCardSide = idCardSide

        // 设置方向检测
        param.isDetectDirection = true

        // 设置图像压缩质量
        param.imageQuality = 50
        OCR.getInstance(this@IdentityCardActivity).recognizeIDCard(param,
            object : OnResultListener<IDCardResult> {
                override fun onResult(result: IDCardResult?) {
                    Log.d("video", "videourlplay-------$result")
                    if (result != null) {
                        // Direction detection is on, so the SDK reports the image rotation. The
                        // fields are filled only when direction is 0; any other value asks the
                        // user for a new photo, and the form is left unchanged.
                        if (result.direction == 0) {
                            findViewById<EditText>(R.id.et_identity_name).setText(result.name.toString())
                            findViewById<EditText>(R.id.et_identity_number).setText(result.idNumber.toString())
                            findViewById<EditText>(R.id.et_identity_race).setText(result.ethnic.toString())
                            findViewById<EditText>(R.id.et_identity_home_address).setText(result.address.toString())
                            // The OCR gender goes into the sex field rather than an EditText;
                            // reportIdentityCard later turns it into the sex code.
                            sex = result.gender!!.toString()
                        } else {
                            runOnUiThread {
                                Toast.makeText(
                                    applicationContext,
                                    "未识别到信息，请重新上传身份证",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    } else {
                        runOnUiThread {
                            Toast.makeText(
                                applicationContext,
                                "请重新上传身份证",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }

                // Recognition failures leave the form untouched and only toast the SDK's message.
                override fun onError(error: OCRError) {
                    runOnUiThread {
                        Toast.makeText(
                            applicationContext,
                            error.message,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            })
    }

    /**
     * Fetches the identity already on record. A network failure only dismisses the dialog. Any
     * other failure makes the upload button visible, and on code 0 updateIdentityCard decides the
     * button's state.
     */
    private fun userIdentifyCardInfo() {
        showLoadDialog("加载中...")
        val okHttpClient = OkHttpClient()
        val request: Request = Request.Builder()
            .url(Constant.getServerPath().toString() + "/driver/identity?" + HttpUtils.doGet())
            .get()
            .build()
        val call = okHttpClient.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    dismissLoadDialog()
                }
            }
            override fun onResponse(call: Call, response: Response) {
                dismissLoadDialog()
                if (response.isSuccessful) {
                    val responseData: String = response.body()!!.string()
                    cardIdentity = Gson().fromJson(responseData, CardIdentity::class.java)
                    // This endpoint signals success with code 0, while both upload endpoints use
                    // code 1.
                    if (cardIdentity != null && cardIdentity!!.error != null && cardIdentity!!.error!!.code == 0) {
                        runOnUiThread { updateIdentityCard(cardIdentity!!.data) }
                    } else {
                        runOnUiThread {
                            findViewById<Button>(R.id.btn_upload).visibility = View.VISIBLE
                            Toast.makeText(
                                applicationContext,
                                "未获取到信息",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                } else {
                    runOnUiThread {
                        findViewById<Button>(R.id.btn_upload).visibility = View.VISIBLE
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
     * Fills the form from the server record. When both name and identifier are present the record
     * counts as complete: the button stays hidden, the text fields stop taking touch focus and the
     * photos stop being clickable. Otherwise the button comes back so the user can submit.
     */
    fun updateIdentityCard(data: CardIdentity.Data?) {
        if (data != null) {

            findViewById<Button>(R.id.btn_upload).visibility = View.GONE
            findViewById<EditText>(R.id.et_identity_name).setText(data.name)
            findViewById<EditText>(R.id.et_identity_number).setText(data.identitifier)
            findViewById<EditText>(R.id.et_identity_race).setText(data.race)
            findViewById<EditText>(R.id.et_identity_home_address).setText(data.homeAddress)
            if (!StringUtils.empty(data.name) && !StringUtils.empty(data.identitifier)) {
                findViewById<EditText>(R.id.et_identity_name).setFocusableInTouchMode(false)
                findViewById<EditText>(R.id.et_identity_number).setFocusableInTouchMode(false)
                findViewById<EditText>(R.id.et_identity_race).setFocusableInTouchMode(false)
                findViewById<EditText>(R.id.et_identity_home_address).setFocusableInTouchMode(false)
                findViewById<ImageView>(R.id.iv_report_identity_face).isClickable = false
                findViewById<ImageView>(R.id.iv_report_identity_face).setFocusableInTouchMode(false)
                findViewById<ImageView>(R.id.iv_report_identity_back).isClickable = false
                findViewById<ImageView>(R.id.iv_report_identity_back).setFocusableInTouchMode(false)
            } else {
                findViewById<Button>(R.id.btn_upload).visibility = View.VISIBLE
            }
            // Without an attachment list, the photo previews and the URL fields are left as they
            // were.
            if (data.attachments == null) {
                return
            }
            // Attachments are matched by code: "3" fills faceImageUrl and the front preview, "6"
            // fills the back; other codes are ignored. The empty click listener stops a tap from
            // reopening the camera for that side, even on an incomplete record.
            for (attachment in data.attachments!!) {
                if (attachment.code == "3") {
                    faceImageUrl = attachment.path
                    Glide.with(this@IdentityCardActivity)
                        .load(attachment.path)
                        .placeholder(R.drawable.ic_default_image)
                        .into(findViewById<ImageView>(R.id.iv_report_identity_face))
                    findViewById<ImageView>(R.id.iv_report_identity_face).setOnClickListener { }
                } else if (attachment.code == "6") {
                    backImageUrl = attachment.path
                    Glide.with(this@IdentityCardActivity)
                        .load(attachment.path)
                        .placeholder(R.drawable.ic_default_image)
                        .into(findViewById<ImageView>(R.id.iv_report_identity_back))
                    findViewById<ImageView>(R.id.iv_report_identity_back).setOnClickListener { }
                }
            }
        } else {
            // A null data payload is handled like a missing record, so the button is shown and the
            // user can submit.
            findViewById<Button>(R.id.btn_upload).visibility = View.VISIBLE
        }
    }


}
