/*
 * Downloads a file named by the intent's "fileUrl" and "name" extras into the external storage
 * root, then shows it. Word documents go to another app; anything else opens in the bundled pdf.js
 * viewer inside a WebView. initData reads the extras and starts downloadFile, which copies the
 * response to disk on OkHttp's background thread. initView runs on the UI thread only after that
 * copy has finished and the streams are closed. url, name and mPath are shared by all three steps,
 * and resolveFile keeps every written or opened file inside mPath.
 */
@file:Suppress("DEPRECATION_ERROR")
package com.gallaria.logistics.activitves

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.widget.Toast
import androidx.core.content.FileProvider
import com.gallaria.logistics.R
import com.gallaria.logistics.base.BaseActivity
import com.gallaria.logistics.config.Constant
import com.gallaria.logistics.util.HttpUtils
import com.gallaria.logistics.util.StringUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.android.synthetic.main.activity_pdf.*
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * @class PDFActivity
 * @description: WebView加载PDF文件，引入pdf.js采用网页的方式展示pdf文档
 */
class PDFActivity : BaseActivity() {
    var url = ""
    var name = ""
    private var mAlreadyDownLength: Long = 0
    private var mTotalLength: Long = 0
    var TAG = "PDFActivity"
    /**
     * Root folder for downloads; the target file and the viewer's file= path are both built from
     * it.
     */
    var mPath = Environment.getExternalStorageDirectory().absolutePath

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf)
        initData()
    }

    /**
     * Canonicalizes both paths and accepts the target only if it lies strictly below base,
     * otherwise returns null. With base /storage/emulated/0, "a.pdf" gives
     * /storage/emulated/0/a.pdf and is accepted, while "../a.pdf" gives /storage/emulated/a.pdf
     * and is rejected.
     */
    private fun resolveFile(fileName: String): File? {
        val base = File(mPath).canonicalFile
        val target = File(base, fileName).canonicalFile
        return if (target.path.startsWith(base.path + File.separator)) target else null
    }

    private fun initData() {
        url = intent.getStringExtra("fileUrl")
        name = intent.getStringExtra("name")
        // Nothing is downloaded or shown when no URL was passed.
        if (!StringUtils.empty(url)) {
            downloadFile()
        }
    }

    /**
     * Runs once the download has finished: a Word document goes to another app, anything else
     * into the PDF viewer.
     */
    fun initView() {
        if (!StringUtils.empty(name)) {
            // Any name containing "doc", such as .doc and .docx files, takes this branch.
            if (name.contains("doc")) {
                // An escaping name returns without opening anything or finishing.
                val docFile = resolveFile(name) ?: return
                val intent = Intent(Intent.ACTION_VIEW)
                intent.addCategory(Intent.CATEGORY_DEFAULT)
                val uri: Uri
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri =  FileProvider.getUriForFile(this,"com.gallaria.logistics.fileprovider",docFile)
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                } else {
                    uri = Uri.fromFile(docFile)
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.setDataAndType(uri, "application/msword")
                startActivity(intent)
                // Finishes so the user returns past this empty screen after the other app closes.
                finish()
                return
            }
        }
        // pdf.js is a local page that reads the downloaded file through a file URL, so JavaScript
        // and file-URL access are enabled before loading.
        val settings = webview.settings
        settings.javaScriptEnabled = true
        //加载本地文件
        settings.allowFileAccess = true
        //true:表示支持做File协议和内容URL
        settings.allowFileAccessFromFileURLs = true;//允许通过file url加载的Javascript读取其他的本地文件
        settings.allowUniversalAccessFromFileURLs = true;//允许通过file url加载的Javascript读取全部资源(包括文件,http,https)
        settings.allowUniversalAccessFromFileURLs = true;
        // With mPath /storage/emulated/0 and name a.pdf this loads
        // viewer.html?file=/storage/emulated/0/a.pdf.
        webview.loadUrl("file:///android_asset/pdfjs/web/viewer.html?file=" + mPath + "/" + name);
    }

    /**
     * 下载PDF文档
     */
    private fun downloadFile() {
        // The stored path and the query string from HttpUtils.doGet() are appended to the server's
        // download endpoint as is; Connection: close asks the server to drop the connection after
        // this response.
        val request = Request.Builder().url(
            Constant.getServerPath() + "/driver/download?path=" + url +
                    HttpUtils.doGet()
        )
            .addHeader("Connection", "close").build()//创建一个Request
        val client = OkHttpClient()
        val call = client.newCall(request)

        // Both callbacks run on an OkHttp worker thread, so every toast and initView go through
        // runOnUiThread.
        call.enqueue(object : Callback {

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    val responseBody = response.body()!!
                    // Checked again here because the file is written before initView runs; closing
                    // the body frees the connection.
                    val targetFile = resolveFile(name)
                    if (targetFile == null) {
                        responseBody.close()
                        runOnUiThread {
                            Toast.makeText(this@PDFActivity.applicationContext, "打开文件失败", Toast.LENGTH_SHORT).show()
                        }
                        return
                    }
                    mTotalLength = responseBody.contentLength()
                    val inputStream = responseBody.byteStream()
                    var fileOutputStream = FileOutputStream(targetFile)
                    try {
                        val buffer = ByteArray(2048)
                        var len = 0
                        // read returns -1 at end of stream; also stores each chunk length, up to
                        // 2048 bytes, in len.
                        while ((inputStream.read(buffer).also { len = it }) != -1) {
                            mAlreadyDownLength += len
                            fileOutputStream.write(buffer, 0, len)
                        }
                    } catch (e: Exception) {
                        Log.d(TAG+"download", "Get下载异常")
                        // A broken download is neither shown nor kept.
                        targetFile.delete()
                        runOnUiThread {
                            Toast.makeText(this@PDFActivity.applicationContext, "打开文件失败", Toast.LENGTH_SHORT).show()
                        }
                        return
                    } finally {
                        fileOutputStream.close()
                        inputStream.close()
                        Log.d(TAG+"download", "流关闭")
                    }
                    // Called only after the finally block so the viewer or other app sees a
                    // complete file.
                    runOnUiThread {
                        initView()
                    }
                } else {
                    runOnUiThread {
                        Toast.makeText(this@PDFActivity.applicationContext, "打开文件失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(this@PDFActivity.applicationContext, "打开文件失败", Toast.LENGTH_SHORT).show()
                }
            }

        })

    }
}
