/*
 * Lets the user pick a PDF with the system content picker, resolves it to a file path through
 * UriUtils and shows its name. On the upload button it posts that file as a multipart request,
 * with a form part code=9, to /driver/reportFile on the configured server. The JSON reply is
 * parsed into CommonData. Success posts a UserEvent(4) and closes the screen, and any other result
 * shows a toast. A file must be picked first, because filePath is only set in onActivityResult;
 * the OkHttp callbacks run off the main thread and route UI work through runOnUiThread.
 */
@file:Suppress("DEPRECATION_ERROR")
package com.gallaria.logistics.activitves

import com.alibaba.android.arouter.facade.annotation.Route
import com.gallaria.logistics.api.ARouterImpl

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.google.gson.Gson
import com.shuyu.gsyvideoplayer.utils.NetworkUtils
import com.gallaria.logistics.R
import com.gallaria.logistics.base.BaseActivity
import com.gallaria.logistics.config.Constant
import com.gallaria.logistics.entity.CommonData
import com.gallaria.logistics.event.UserEvent
import com.gallaria.logistics.util.HttpUtils
import com.gallaria.logistics.util.UriUtils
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

@Route(path = ARouterImpl.ACTIVITY_DRIVER_USER_PDF)
class UploadPDFActivity : BaseActivity() {
    /**
     * Null until a file is picked; upload refuses to send while it is null.
     */
    var filePath: File? = null
    /**
     * Kept alongside filePath, but the upload reads only filePath.
     */
    var uri: Uri? = null;
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upload_pdf)
        initData();
        initView();
    }

    private fun initView() {
        findViewById<ImageView>(R.id.iv_file).setOnClickListener {
            openFile();
        }
        findViewById<Button>(R.id.btn_pdf_upload).setOnClickListener {
            upload();
        }
    }

    /**
     * 上传文件
     */
    private fun upload() {
        // The network check comes before the file check, so an offline user sees the network toast
        // even with no file picked.
        if (!NetworkUtils.isAvailable(applicationContext)) {
            Toast.makeText(applicationContext, "请检查网络", Toast.LENGTH_SHORT).show()
            return;
        }
        val okHttpClient = OkHttpClient()
        val multipartBodyBuilder = HttpUtils.doPost();
        multipartBodyBuilder.addFormDataPart("code", "9");
        // isFile rejects both a path that doesn't exist and a directory.
        if (filePath == null || !filePath!!.isFile) {
            Toast.makeText(applicationContext, "获取文件失败", Toast.LENGTH_SHORT).show();
            return;
        }
        // The file body is read from disk when OkHttp writes the request, not here.
        val body = RequestBody.create(MediaType.parse("video/mpeg4"), filePath!!)
        // The part's filename is the picked file's own name.
        multipartBodyBuilder.addFormDataPart("file", filePath?.name, body)

        // The dialog is dismissed at the start of both callbacks, on failure and on any response.
        showLoadDialog("上传中...");
        val request: Request = Request.Builder()
                .url(Constant.getServerPath().toString() + "/driver/reportFile?" + HttpUtils.doGet())
                .post(multipartBodyBuilder.build())
                .build()
        // enqueue returns at once; the callbacks run on an OkHttp worker thread, so toasts and
        // finish are posted to the UI thread.
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                dismissLoadDialog();
                runOnUiThread { Toast.makeText(applicationContext, "网络出错啦", Toast.LENGTH_SHORT).show() }
            }

            override fun onResponse(call: Call, response: Response) {
                dismissLoadDialog()
                if (response.isSuccessful) {
                    val gson = Gson();
                    // The body can be read only once; a null body gives a null CommonData, which
                    // the safe calls below send to the "服务出错啦" toast.
                    val data: CommonData? = gson.fromJson(response.body()?.string(), CommonData::class.java);
                    // An error code of 1 means success here: UserEvent(4) is posted and the screen
                    // closes; any other code only shows the reason, and no data 服务出错啦.
                    if (data?.error != null && data.error!!.code == 1) {
                        EventBus.getDefault().post(UserEvent(4));
                        runOnUiThread {
                            Toast.makeText(applicationContext, data?.error?.reason, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    } else {
                        runOnUiThread {
                            Toast.makeText(applicationContext, data?.error?.reason ?: "服务出错啦", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    runOnUiThread {
                        Toast.makeText(applicationContext, "服务出错啦", Toast.LENGTH_SHORT).show();

                    }
                }
            }
        })
    }

    private fun openFile() {
        // CATEGORY_OPENABLE limits the picker to items that can be opened as a stream; request
        // code 1 is not checked on return.
        val intent = Intent(Intent.ACTION_GET_CONTENT);
        intent.type = "application/pdf";
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, 1);

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result with no intent, for example a cancelled picker, keeps any earlier selection.
        if (data == null) {
            return;
        }
        uri = data!!.data;
        //生成文件
        filePath = File(UriUtils.getRealPathFromUri(applicationContext, data!!.data))
        findViewById<TextView>(R.id.tv_file_name).text = filePath!!.name;

    }

    /**
     * Empty; runs before initView sets the click listeners.
     */
    private fun initData() {
    }
}
