/*
 * Shows an event's details page in a WebView and lets the user send either an appeal or a disposal
 * record for that event to the manager server. Intent extras read in onCreate fill the event
 * fields. These fields decide which action buttons appear, build the page URL, and later become
 * multipart form fields. Each action opens a dialog whose image view starts a gallery pick; the
 * shared mode field records which dialog asked, so onActivityResult can show the result in that
 * dialog and store it as appealFile or auditFile. Submitting posts the text, any picked file and
 * the stored login token through OkHttp, and on success posts a sticky AuditEvent(1) and closes
 * the Activity.
 */
@file:Suppress("DEPRECATION_ERROR")
package com.gallaria.logistics.activitves.manager

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.gallaria.logistics.R
import com.gallaria.logistics.base.BaseActivity
import com.gallaria.logistics.config.Constant
import com.gallaria.logistics.entity.CommonData
import com.gallaria.logistics.entity.Login
import com.gallaria.logistics.event.AuditEvent
import com.gallaria.logistics.util.SharedPreferencesUtils
import com.gallaria.logistics.util.StringUtils
import com.gallaria.logistics.util.UriUtils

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

class EventAuditActivity : BaseActivity() {


    /**
     * Base of the details page; initView appends the event id and a duration parameter, so id "42"
     * and duration "3" load ".../share/event/?eventId=42&duration=3".
     */
    private var eventUrl = Constant.getManagerServerPath() + "/share/event/?eventId="
    private var eventId = ""
    private var eventTime = ""
    /**
     * Defaults to 0 when the extra is absent, which matches no branch in initView and leaves both
     * buttons as the layout defines them; sendAudit maps states 1 to 4 onto state codes "10" to
     * "13".
     */
    private var eventState = 0
    /**
     * Sent as eventHandleIds in an appeal and as the id inside the eventHandles JSON array in a
     * disposal.
     */
    private var eventHandleId = ""
    private var duration = ""

    //1 申诉 2 处置
    private var mode = 0

    /**
     * Both gallery picks use this same code, and onActivityResult never checks it, so only the
     * mode field tells the two results apart.
     */
    private var REQUEST_CODE = 100

    /**
     * Reassigned each time a dialog is inflated, so each points at the image view of the most
     * recently opened dialog of its kind.
     */
    var imageAppeal: ImageView? = null
    var imageAudit: ImageView? = null

    /**
     * Set by onActivityResult and kept for the life of the Activity, so a file picked in an
     * earlier dialog of the same kind is still attached to the next submission of that kind.
     */
    var auditFile: File? = null
    var appealFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_event_audit)

        // initData must run before initView, because initView reads eventState, eventId and
        // duration to choose the visible buttons and build the URL.
        initData()
        initView()
    }

    private fun initData() {
        // Reads the extras under the keys id, time, state, eventHandleId and duration; the
        // launching screen is expected to supply every string extra, since each is stored into a
        // non-null field.
        eventId = intent.getStringExtra("id")
        eventTime = intent.getStringExtra("time")
        eventState = intent.getIntExtra("state", 0)
        eventHandleId = intent.getStringExtra("eventHandleId")
        duration = intent.getStringExtra("duration")
    }

    private fun initView() {
        showTitle("事件详情")

        // This button serves as the disposal action: its layout label is overwritten here and its
        // click opens showAudit.
        val btn = findViewById<Button>(R.id.btn_notification)
        btn.text = "处置"

        findViewById<Button>(R.id.btn_notification).setOnClickListener{
            showAudit()
        }

        findViewById<Button>(R.id.btn_appeal).setOnClickListener{
            showAppeal()
        }

        // Visibility by state: 1 shows both actions, 3 and 4 show only disposal, 2 and 5 hide
        // both; any other value leaves the layout defaults.
        if (eventState == 1) {
            findViewById<Button>(R.id.btn_notification).visibility = View.VISIBLE
            findViewById<Button>(R.id.btn_appeal).visibility = View.VISIBLE
        } else if (eventState == 2) {
            findViewById<Button>(R.id.btn_notification).visibility = View.GONE
            findViewById<Button>(R.id.btn_appeal).visibility = View.GONE
        } else if (eventState == 3) {
            findViewById<Button>(R.id.btn_notification).visibility = View.VISIBLE
            findViewById<Button>(R.id.btn_appeal).visibility = View.GONE
        } else if (eventState == 4) {
            findViewById<Button>(R.id.btn_notification).visibility = View.VISIBLE
            findViewById<Button>(R.id.btn_appeal).visibility = View.GONE
        } else if (eventState == 5){
            findViewById<Button>(R.id.btn_notification).visibility = View.GONE
            findViewById<Button>(R.id.btn_appeal).visibility = View.GONE
        }

        // JavaScript, DOM storage and database storage are switched on and caching is off, so the
        // share page is fetched fresh on every visit.
        val webview = findViewById<WebView>(R.id.webview)
        val settings = webview.settings
        settings.javaScriptEnabled = true
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.defaultTextEncodingName = "utf-8"

        findViewById<WebView>(R.id.webview).loadUrl(eventUrl + eventId + "&duration=" + duration)

    }

    /**
     * Exposes the same mode field that the dialogs set before a gallery pick and that
     * onActivityResult reads to route the result.
     */
    fun getMode(): Int {
        return mode
    }

    fun setMode(mode: Int) {
        this.mode = mode
    }

    /**
     * Any RESULT_OK result is treated as a picked image. Mode 1 routes it to the appeal dialog and
     * every other mode to the disposal dialog. The Uri is resolved to a file path through
     * UriUtils, loaded into the view with a placeholder, and wrapped as a File for upload. Other
     * result codes leave both files unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            if (mode == 1) {
                Glide.with(this).load(
                    UriUtils.getRealPathFromUri(
                        applicationContext,
                        data!!.data
                    )
                ).placeholder(R.drawable.ic_default_image)
                    .into(imageAppeal!!)
                appealFile = File(UriUtils.getRealPathFromUri(applicationContext, data.data))
                // Returning here keeps an appeal pick from also falling through into the disposal
                // branch below.
                return
            }
            Glide.with(this).load(
                UriUtils.getRealPathFromUri(
                    applicationContext,
                    data!!.data
                )
            ).placeholder(R.drawable.ic_default_image)
                .into(imageAudit!!)
            auditFile = File(UriUtils.getRealPathFromUri(applicationContext, data.data))
        }
    }

    /**
     * 申诉
     */
    private fun showAppeal() {
        // A fresh view and dialog are built on every call; the builder's show displays the dialog
        // at once.
        val context = this@EventAuditActivity
        val view = View.inflate(context, R.layout.dialog_event_appeal, null)
        val dialog = AlertDialog.Builder(context)
            .setTitle(null)
            .setView(view)
            .show()


        val btn_no = view!!.findViewById<TextView>(R.id.btn_no)
        val btn_yes = view.findViewById<TextView>(R.id.btn_yes)
        val title = view.findViewById<TextView>(R.id.text_intro)

        // Replacing imageAppeal here makes onActivityResult load the picked image into this
        // dialog's view rather than an earlier one.
        imageAppeal = view.findViewById<ImageView>(R.id.iv_appeal)
        val reason = view.findViewById<EditText>(R.id.tv_reason)

        // Sets mode to 1 before the pick, which is how onActivityResult routes the result into
        // appealFile.
        imageAppeal!!.setOnClickListener {
            mode = 1
            val intent = Intent()
            intent.action = Intent.ACTION_PICK
            intent.type = "image/*"
            startActivityForResult(intent, REQUEST_CODE)
        }

        title?.text = "事件申诉"

        // btn_no acts as the submit control. If the description is empty according to
        // StringUtils.empty, it shows a Toast and keeps the dialog open; otherwise it closes the
        // dialog and sends the text. btn_yes only closes the dialog.
        btn_no.setOnClickListener{
            if (StringUtils.empty(reason.text.toString())) {
                Toast.makeText(applicationContext, "请输入申诉描述", Toast.LENGTH_SHORT).show()
            } else {
                dialog?.dismiss()
                sendAppeal(reason.text.toString())
            }
        }
        btn_yes.setOnClickListener {
            dialog?.dismiss()
        }
        dialog?.show()
    }

    /**
     * Builds a multipart form with the handle id, a fixed state "01", the description and, when
     * appealFile is an existing regular file, that file as handleFile. The token from the stored
     * login JSON is appended as the tuid query parameter. The call runs asynchronously on an
     * OkHttp thread, so every UI change in the callbacks goes through runOnUiThread.
     */
    private fun sendAppeal(comment: String) {
        showLoadDialog("上传中...")
        val okHttpClient = OkHttpClient()
        val fileBody: RequestBody
        val requestBuilder: Request.Builder
        val requestMultipart: MultipartBody.Builder = MultipartBody.Builder()

        //事件处理ID
        requestMultipart.addFormDataPart("eventHandleIds", eventHandleId)
        //状态
        requestMultipart.addFormDataPart("state", "01")
        //申诉描述
        requestMultipart.addFormDataPart("appealComment", comment)

        // A file that was picked but is no longer a regular file is left out, and the form is
        // still sent without it.
        requestMultipart.run {
            if (appealFile != null) {
                if (appealFile!!.isFile) {
                    fileBody = RequestBody.create(
                        MediaType.parse("video/mpeg4"),
                        appealFile!!
                    )
                    addFormDataPart("handleFile", appealFile!!.name, fileBody)
                }
            }
        }


        // Parsing the saved login with Gson and applying !! to its data means submission requires
        // a stored login whose data object holds the token.
        requestBuilder = Request.Builder()
            .url(
                Constant.getManagerServerPath() + "/event/handle/company/state/appeal?tuid=" + Gson().fromJson(
                    SharedPreferencesUtils("nova_manager").getString("login"),
                    Login::class.java
                ).data!!.token
            )
            .post(requestMultipart.build())

        okHttpClient.newCall(
            requestBuilder.build()
        ).enqueue(object : Callback {
            // On a network error the user sees a Toast and the Activity closes.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(applicationContext, "服务出错啦", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                // A 2xx status alone is not enough: the body must parse into CommonData with a
                // non-null data field. Otherwise error.reason is shown, and string concatenation
                // turns a missing error into the text "null".
                if (response.isSuccessful) {
                    val json = response.body()!!.string()
                    val data = Gson().fromJson(json, CommonData::class.java)
                    if (data.data != null) {
                        runOnUiThread {
                            dismissLoadDialog()
                            Toast.makeText(applicationContext, "发送成功", Toast.LENGTH_SHORT)
                                .show()
                            // Posting the event as sticky lets a subscriber that registers after
                            // this Activity finishes still receive AuditEvent(1).
                            EventBus.getDefault().postSticky(AuditEvent(1))
                            finish()
                        }
                    } else {
                        runOnUiThread {
                            dismissLoadDialog()
                            Toast.makeText(applicationContext, "" + data.error?.reason, Toast.LENGTH_SHORT).show()
                        }
                    }

                } else {
                    // A non-2xx response keeps the Activity open, so the dialog can be reopened
                    // and the request sent again.
                    runOnUiThread {
                        dismissLoadDialog()
                        Toast.makeText(applicationContext, "服务出错啦", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }

    /**
     * 处置
     */
    private fun showAudit() {
        // Follows the same dialog flow as showAppeal, adding a radio group for the disposal type
        // and using its own image view and pick intent.
        val context = this@EventAuditActivity
        val view = View.inflate(context, R.layout.dialog_event_audit, null)
        val dialog = AlertDialog.Builder(context)
                .setTitle(null)
                .setView(view)
                .show()


        val btn_no = view!!.findViewById<TextView>(R.id.btn_no)
        val btn_yes = view.findViewById<TextView>(R.id.btn_yes)
        val title = view.findViewById<TextView>(R.id.text_intro)

        imageAudit = view.findViewById<ImageView>(R.id.iv_event)
        val reason = view.findViewById<EditText>(R.id.tv_reason)

        // Both the listener below and the submit click capture this variable, so the value sent is
        // whichever option was last checked. rb_a is checked before the listener is attached, so
        // the default "1" already matches it. Options b, c and d give "2", "3" and "4", and rb_e
        // gives "100".
        var type = "1"

        val rg = view.findViewById<RadioGroup>(R.id.rg_event)
        val a = view.findViewById<RadioButton>(R.id.rb_a)
        a.isChecked = true
        rg.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                when (checkedId) {
                    R.id.rb_a -> {
                        type = "1"
                    }
                    R.id.rb_b -> {
                        type = "2"
                    }
                    R.id.rb_c -> {
                        type = "3"
                    }
                    R.id.rb_d -> {
                        type = "4"
                    }
                    R.id.rb_e -> {
                        type = "100"
                    }
                }
            }
        })

        // Sets mode to 2, so onActivityResult stores the pick in auditFile; this pick opens the
        // external image collection directly.
        imageAudit!!.setOnClickListener {
            mode = 2
            val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            startActivityForResult(intent, REQUEST_CODE)
        }

        title?.text = "事件处置"

        // As in the appeal dialog, btn_no checks the description and submits, while btn_yes only
        // closes the dialog.
        btn_no.setOnClickListener{
            if (StringUtils.empty(reason.text.toString())) {
                Toast.makeText(applicationContext, "请输入处置描述", Toast.LENGTH_SHORT).show()
            } else {
                dialog?.dismiss()
                sendAudit(reason.text.toString(), type)
            }
        }
        btn_yes.setOnClickListener {
            dialog?.dismiss()
        }
        dialog?.show()
    }

    private fun sendAudit(comment: String, type: String) {
        showLoadDialog("上传中...")
        val okHttpClient = OkHttpClient()
        val fileBody: RequestBody
        val requestBuilder: Request.Builder
        // eventHandles is a JSON array string holding one object built by concatenation. For
        // handle id "7" and time "t1" it is [{"id":"7","startTime":"t1"}].
        val requestMultipart: MultipartBody.Builder = MultipartBody.Builder()

        //事件处理ID list
        requestMultipart.addFormDataPart(
            "eventHandles",
            "[{\"id\":\"" + eventHandleId + "\",\"startTime\":\"" + eventTime + "\"}]"
        )
        //处置类型
        requestMultipart.addFormDataPart("handleType", type)

        //事件状态
        if (eventState == 1) {
            // eventState 1 to 4 become state codes "10" to "13"; any other state, such as 5 or the
            // default 0, sends no state field at all.
            requestMultipart.addFormDataPart("state", "10")
        } else if (eventState == 2) {
            requestMultipart.addFormDataPart("state", "11")
        } else if (eventState == 3) {
            requestMultipart.addFormDataPart("state", "12")
        } else if (eventState == 4) {
            requestMultipart.addFormDataPart("state", "13")
        }

        //处置描述
        requestMultipart.addFormDataPart("handleComment", comment)

        // Same optional attachment rule as in sendAppeal: auditFile is added as handleFile only if
        // it still exists as a regular file.
        requestMultipart.run {
            if (auditFile != null) {
                if (auditFile!!.isFile) {
                    fileBody = RequestBody.create(
                        MediaType.parse("video/mpeg4"),
                        auditFile!!
                    )
                    addFormDataPart("handleFile", auditFile!!.name, fileBody)
                }
            }
        }

        // Uses the same token lookup as sendAppeal but posts to the handle endpoint instead of the
        // appeal one.
        requestBuilder = Request.Builder()
            .url(
                Constant.getManagerServerPath() + "/event/handle/company/state/handle?tuid=" + Gson().fromJson(
                    SharedPreferencesUtils("nova_manager").getString("login"),
                    Login::class.java
                ).data!!.token
            )
            .post(requestMultipart.build())

        okHttpClient.newCall(
            requestBuilder.build()
        ).enqueue(object : Callback {
            // On a network failure the loading dialog closes with a Toast, and the Activity stays open.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    dismissLoadDialog()
                    Toast.makeText(applicationContext, "服务出错啦", Toast.LENGTH_SHORT).show()
                }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    val json = response.body()!!.string()
                    val data = Gson().fromJson(json, CommonData::class.java)
                    // As with the appeal, success requires a non-null data field; the Activity
                    // then shows a Toast, posts the sticky AuditEvent(1) and finishes.
                    if (data.data != null) {
                        runOnUiThread {
                            Toast.makeText(applicationContext, "提交成功", Toast.LENGTH_SHORT)
                                .show()
                            EventBus.getDefault().postSticky(AuditEvent(1))
                            finish()
                        }
                    } else {
                        runOnUiThread {
                            dismissLoadDialog()
                            Toast.makeText(applicationContext, "" + data.error?.reason, Toast.LENGTH_SHORT).show()
                        }
                    }

                } else {
                    runOnUiThread {
                        dismissLoadDialog()
                        Toast.makeText(applicationContext, "服务出错啦", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }


    // Inserts an empty JPEG entry into the external media store and returns its Uri
    private fun createImageUri(context: Context): Uri? {
        // The current time in milliseconds keeps each entry's title distinct, and the display name
        // adds ".jpeg" to it. The raw keys title, _display_name and mime_type are MediaStore
        // column names, and the returned Uri may be null.
        val name = "takePhoto" + System.currentTimeMillis()
        val values = ContentValues()
        values.put("title", name)
        values.put("_display_name", "$name.jpeg")
        values.put("mime_type", "image/jpeg")
        return context.contentResolver
            .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
    }

}
