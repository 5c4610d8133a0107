/*
 * Shows one event's web page and lets the user send a typed TTS voice message about that event to
 * the manager server. The TTS object passed in the launching intent drives everything: its
 * eventLogId selects the page to load, and its fields, plus the text typed in the dialog, make up
 * the POST form. A successful reply closes the screen and posts a sticky NotifyEvent for other
 * listeners. initData must run before initView, because the page URL reads the TTS object.
 */
package com.gallaria.logistics.activitves.manager

import android.os.Bundle
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.google.gson.Gson
import com.gallaria.logistics.R
import com.gallaria.logistics.base.BaseActivity
import com.gallaria.logistics.config.Constant
import com.gallaria.logistics.entity.CommonData
import com.gallaria.logistics.entity.Login
import com.gallaria.logistics.entity.send.TTS
import com.gallaria.logistics.event.NotifyEvent
import com.gallaria.logistics.util.SharedPreferencesUtils
import com.gallaria.logistics.util.StringUtils

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.greenrobot.eventbus.EventBus

import java.io.IOException

class NotifyEventInfoActivity : BaseActivity() {
    /**
     * Shared state: it is filled from the intent, its ttsContext is set by the dialog, and sendTTS
     * reads it to build the request form.
     */
    var tts: TTS = TTS()
    /**
     * The event id is added to the end of this URL; a null eventLogId becomes the literal text
     * "null" through Kotlin string concatenation.
     */
    private val url = Constant.getManagerServerPath() + "/share/event/?eventId="

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_event_notify)
        initData()
        initView()
    }

    private fun initData() {
        // Without an "obj" extra, tts stays a default TTS, so the page URL and the form fields
        // use its default values.
        if (intent.getSerializableExtra("obj") != null) {
            tts = intent.getSerializableExtra("obj") as TTS
        }

    }


    private fun initView() {
        showTitle("事件详情")
        findViewById<Button>(R.id.btn_notification).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showNotify()
            }
        })

        val settings = findViewById<WebView>(R.id.webview).settings
        settings.javaScriptEnabled = true
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.cacheMode = WebSettings.LOAD_NO_CACHE//缓存
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.defaultTextEncodingName = "utf-8"
        // For example, eventLogId "42" loads the server path followed by /share/event/?eventId=42.
        findViewById<WebView>(R.id.webview).loadUrl(url + tts.eventLogId)
    }

    private fun showNotify() {

        val itemView = View.inflate(this, R.layout.dialog_event_notify, null)
        val dialog = AlertDialog.Builder(this)
            .setTitle(null)
            .setView(itemView)
            .show()
        val btnNo = itemView.findViewById<TextView>(R.id.btn_no)
        val btn = itemView.findViewById<TextView>(R.id.btn_ok)
        val tvTitle = itemView.findViewById<TextView>(R.id.tv_title)
        val tvReason = itemView.findViewById<EditText>(R.id.tv_reason)
        tvTitle?.text = "TTS语音"
        // This btn_no button sends; the field must not be blank after trimming, but the untrimmed
        // text is what gets stored and sent.
        btnNo.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (StringUtils.empty(tvReason.text.toString().trim())) {
                    Toast.makeText(applicationContext, "请输入TTS语音内容", Toast.LENGTH_SHORT).show()
                } else {
                    // The dialog closes before the request starts, so a failure is shown only as a
                    // toast on this activity.
                    dialog?.dismiss()
                    tts.ttsContext = tvReason.text.toString()
                    sendTTS()
                }
            }

        })
        // btn_ok only closes the dialog, and nothing is sent.
        btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog?.dismiss()
            }
        })

        dialog?.show()

    }

    private fun sendTTS() {
        val client = OkHttpClient()
        val formBuilder: MultipartBody.Builder = MultipartBody.Builder()
        // Each !! throws a NullPointerException on the UI thread before any request is made if
        // that TTS field is null.
        formBuilder.addFormDataPart("eventLogId", tts.eventLogId!!)
        formBuilder.addFormDataPart("eventCode", tts.eventCode!!)
        formBuilder.addFormDataPart("vehicleId", tts.vehicleId!!)
        formBuilder.addFormDataPart("companyId", tts.companyId!!)
        formBuilder.addFormDataPart("operateType", tts.operateType!!)
        formBuilder.addFormDataPart("mode", "0")
        formBuilder.addFormDataPart("ttsContext", tts.ttsContext!!)
        // The token is read from the login JSON saved in the "nova_manager" preferences and sent
        // as the tuid query parameter; missing login data throws here.
        val request: Request = Request.Builder().url(
            Constant.getManagerServerPath() + "/eventlog/manual/event/notify/tts?tuid=" + Gson().fromJson<Login>(
                SharedPreferencesUtils("nova_manager").getString("login"),
                Login::class.java
            ).data!!.token
        )
            .post(formBuilder.build())
            .build()
        // OkHttp runs these callbacks on a background thread, so all UI work is posted through
        // runOnUiThread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { Toast.makeText(applicationContext, "服务出错啦", Toast.LENGTH_SHORT).show() }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                // A reply that is not 2xx shows no message.
                if (response.isSuccessful) {
                    val json: String = response.body!!.string()
                    val data: CommonData = Gson().fromJson(json, CommonData::class.java)
                    // A non-null data field counts as success, whatever it contains.
                    if (data.data != null) {
                        runOnUiThread {
                            Toast.makeText(applicationContext, "发送成功", Toast.LENGTH_SHORT).show()
                            finish()
                            // The event is sticky, so a subscriber that registers after this
                            // screen closes still receives NotifyEvent(1).
                            EventBus.getDefault().postSticky(NotifyEvent(1))
                        }

                    } else {
                        runOnUiThread {
                            // The "" + prefix turns a null reason into the text "null" instead of
                            // failing.
                            Toast.makeText(applicationContext, "" + data.error?.reason, Toast.LENGTH_SHORT).show()
                        }

                    }
                }
            }
        })

    }
}
