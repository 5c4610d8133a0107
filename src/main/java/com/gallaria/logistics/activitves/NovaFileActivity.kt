/*
 * Shows a document from the app's download directory in a Tencent TBS reader view and counts
 * viewing seconds toward a required duration. onCreate runs initData, which reads the intent
 * extras, and then initView, which either opens an existing local copy or fetches the file with
 * OkHttp and opens it on the UI thread. A successful open starts a one-second Timer. The shared
 * pause flag is set and cleared by lifecycle callbacks, timer ticks and verification results. When
 * the count reaches duration, the watch time is uploaded at once, or only after the "/tool/camera"
 * route returns result 100 for request code 1, and a successful upload posts a FileEvent on
 * EventBus.
 */
package com.gallaria.logistics.activitves

import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.alibaba.android.arouter.launcher.ARouter
import com.google.gson.Gson
import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.TbsReaderView
import com.gallaria.logistics.R
import com.gallaria.logistics.api.Api
import com.gallaria.logistics.base.BaseActivity
import com.gallaria.logistics.config.Constant
import com.gallaria.logistics.entity.VideoTime
import com.gallaria.logistics.event.FileEvent
import com.gallaria.logistics.office.StorageUtils
import com.gallaria.logistics.util.HttpUtils
import com.gallaria.logistics.util.StringUtils
import com.gallaria.logistics.widget.NovaReaderView
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Timer
import java.util.TimerTask
import kotlin.math.abs
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.greenrobot.eventbus.EventBus

/**
 * Most state is touched on the main thread, but downloadFile's response callback writes
 * mTotalLength, mAlreadyDownLength and file on OkHttp's background thread before it posts the open
 * step back with runOnUiThread.
 */
class NovaFileActivity : BaseActivity(){
    /**
     * Created in initView before any open is tried, and open returns 1 while it is still null.
     */
    private var mTbsReaderView : NovaReaderView? = null
    /**
     * Filled from the response's contentLength, which OkHttp reports as -1 when the server sends
     * no length.
     */
    private var mTotalLength: Long = 0
    private var mAlreadyDownLength:Long = 0

    private var file: File? = null
    /**
     * Set by onPause, by reaching duration and by verifySuccess, and cleared by onResume and
     * verifyFail; the Timer keeps firing while it is set, but its ticks change nothing.
     */
    var pause : Boolean= false
    /**
     * True only after open returned 0, so that a later tryOpen stops the reader view before it
     * opens again.
     */
    var mReaderOpened: Boolean = false
    var timer : Timer? = null
    private var height : Int = 0
    private var mtbHeight: Int = 0


    private var TAG : String = "NovaFileActivity"
    private var url : String = ""
    private var planId : String = ""
    private var courseId : String = ""     //课程id
    private var lessonId : String = ""     //课时id
    /**
     * Stays at 20 seconds when the intent carries no "duration" extra.
     */
    private var duration: Int = 20              //总观看时长
    private var watchDuration: Int = 0          //已观看时长
    /**
     * A value of 0 means reaching duration uploads at once; any other value sends the user through
     * the camera check first.
     */
    private var rzCount: Int = 20
    /**
     * Resolved under Constant.SD_CARD, both for the local-copy check and as the download target.
     */
    private var name : String = ""

    /**
     * Gates the camera step; when it is false and rzCount is nonzero, reaching duration only
     * pauses the count.
     */
    var isLook:Boolean = true


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nova_file)
        // mkdir is attempted whenever this path is not a regular file; if the directory already
        // exists, the call just returns false.
        var dir = Environment.getExternalStorageDirectory().path + "/TbsReaderTemp"
        val localFile = File(dir)
        if (!localFile.isFile()) {
            localFile.mkdir()
        }
        // initData must run first, because initView reads the duration, name and url values it
        // fills in from the intent.
        initData()
        initView()
    }
    private fun initView() {
        findViewById<TextView>(R.id.tv_duration).text = "观看时长：${duration}秒"
        findViewById<TextView>(R.id.tv_time).text = "已观看时长：${watchDuration}秒"

        mTbsReaderView = NovaReaderView(this, object:TbsReaderView.ReaderCallback{
            override fun onCallBackAction(actionType: Int?, args: Any?, result: Any?) {

            }
        })
        // A name that escapes the base directory, such as "../x.pdf", gives null, and only the
        // error toast is shown.
        val file = resolveInDownloadDir(name)
        if (file == null) {
            Toast.makeText(applicationContext,"打开文件失败", Toast.LENGTH_SHORT).show()
            return
        }
        this.file = file
        // With an empty url nothing is opened or downloaded, even when a local copy exists.
        if(!StringUtils.empty(url)){
            // An existing regular file is taken as a complete earlier download and is opened
            // without contacting the server.
            if(file.isFile ){
                tryOpen(file)
                val layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                findViewById<LinearLayout>(R.id.container).addView(mTbsReaderView,layoutParams)
            }else{
                downloadFile()
            }

        }
    }

    /**
     * Each field keeps its declared default when its extra is absent, so rzCount stays 20 in that
     * case; the 0 passed to getIntExtra is used only when the key exists but holds no int.
     */
    private fun initData() {
        if(intent.hasExtra("duration")){
            duration = intent.getIntExtra("duration",20)
        }
        if(intent.hasExtra("fileUrl")){
            url = intent.getStringExtra("fileUrl")
        }
        if(intent.hasExtra("name")){
            name = intent.getStringExtra("name")
        }
        if(intent.hasExtra("planId")){
            planId = intent.getStringExtra("planId")
        }
        if(intent.hasExtra("courseId")){
            courseId = intent.getStringExtra("courseId")
        }
        if(intent.hasExtra("lessonId")){
            lessonId = intent.getStringExtra("lessonId")
        }
        if(intent.hasExtra("rzCount")){
            rzCount = intent.getIntExtra("rzCount",0)
        }
        if(intent.hasExtra("watchDuration")){
            watchDuration = intent.getIntExtra("watchDuration",0)
        }

        // Creates the download base, so that resolved targets have a parent directory for
        // FileOutputStream.
        val filepath = File(Constant.SD_CARD)

        if (!filepath.exists()) {
            filepath.mkdirs()
        }
    }
    /**
     * Canonical paths collapse "." and ".." and resolve links before the comparison. The trailing
     * separator rejects the base itself and any sibling whose name merely starts the same way, so
     * with base "/sd/app" the path "/sd/app2/f" fails while "/sd/app/f" passes.
     */
    private fun resolveInDownloadDir(fileName: String): File? {
        val base = File(Constant.SD_CARD).canonicalFile
        val target = File(base, fileName).canonicalFile
        return if (target.path.startsWith(base.path + File.separator)) target else null
    }
    private fun downloadFile() {
        // The intent's url and name travel as query parameters of the server's download endpoint,
        // followed by whatever HttpUtils.doGet() returns.
        val url = Constant.getServerPath() +"/driver/download?path=${url}&name=${name}" + HttpUtils.doGet()
        val client = OkHttpClient()
        val request =
            Request.Builder().url(url).addHeader("Connection", "close").build()
        val call = client.newCall(request)
        // OkHttp runs these callbacks off the main thread, so every toast and view change below is
        // posted with runOnUiThread.
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread(object : Runnable{
                    override fun run() {
                        Toast.makeText(applicationContext,"打开文件失败", Toast.LENGTH_SHORT).show()
                    }
                })

            }

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    val body = response.body!!

                    mTotalLength = body.contentLength()

                    val inputStream = body.byteStream()

                    val fileName = name
                    // The name is resolved again here instead of reusing initView's result; a null
                    // target closes the stream and writes nothing.
                    val target = resolveInDownloadDir(fileName)
                    if (target == null) {
                        inputStream.close()
                        runOnUiThread(object : Runnable{
                            override fun run() {
                                Toast.makeText(applicationContext,"打开文件失败", Toast.LENGTH_SHORT).show()
                            }
                        })
                        return
                    }
                    //打开文件输出流
                    val fileOutputStream = FileOutputStream(target)

                    try {
                        // Data is copied in 2048-byte chunks, and read returns -1 only at the end
                        // of the stream.
                        val buf = ByteArray(2048)
                        var len = 0

                        //读取下载流
                        while (inputStream.read(buf).also { len = it } != -1) {
                            mAlreadyDownLength += len.toLong()
                            //写入文件
                            fileOutputStream.write(buf, 0, len)
                        }
                    } catch (ex: Exception) {
                        // A broken download is not kept: it would be opened now and taken as
                        // complete on the next visit.
                        target.delete()
                        runOnUiThread(object : Runnable{
                            override fun run() {
                                Toast.makeText(applicationContext,"打开文件失败", Toast.LENGTH_SHORT).show()
                            }
                        })
                        // The finally block still closes both streams before this return takes
                        // effect.
                        return
                    } finally {
                        //关闭文件输出流
                        fileOutputStream.close()
                        inputStream.close()
                    }
                    // The path is stored before the UI runnable is posted, so the runnable opens
                    // the finished file.
                    file =  target
                    runOnUiThread(object : Runnable{
                        override fun run() {
                            tryOpen(file)
                            val layoutParams = LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )
                            findViewById<LinearLayout>(R.id.container).addView(mTbsReaderView,layoutParams)
                            // Both heights are read right after addView, within the same UI
                            // runnable.
                            height =findViewById<LinearLayout>(R.id.container)?.height!!
                            mtbHeight = mTbsReaderView?.height!!
                        }
                    })
                }else{
                    runOnUiThread(object : Runnable{
                        override fun run() {
                            Toast.makeText(applicationContext,"打开文件失败", Toast.LENGTH_SHORT).show()
                        }
                    })

                }
            }
        })
    }
    /**
     * Returns 0 when opened, 1 when the file or the reader view is missing, 2 when preOpen refused
     * but QbSdk reports the format as supported, and 3 when the format is unsupported.
     */
    fun tryOpen(file: File?): Int {
        Log.e(TAG, file!!.absolutePath );
        if (!file.exists()) {
            return 1;
        }

        Log.e(TAG, "开发打开文件" );
        if (mReaderOpened) {
            resetReaderView();
        }

        val openSucc = open(file)
        mReaderOpened = openSucc == 0
        return openSucc
    }
    private fun resetReaderView() {
        mTbsReaderView!!.onStop()
    }
    /**
     * The extension from parseFormat decides preOpen; on success the reader gets the file path and
     * a temp directory through a Bundle.
     */
    private fun open(file: File?):Int{
        var result = 0
        if (mTbsReaderView == null) {
            return 1
        }
        val path : String =  file!!.path
        val extension: String = parseFormat(path)
        if (mTbsReaderView!!.preOpen(extension, false)) {
            val bundle = Bundle()
            bundle.putString("filePath", file.path)
            val tempDir = StorageUtils.getTempDir(this)
            bundle.putString("tempPath", tempDir.path)
            mTbsReaderView!!.openFile(bundle)
            // Counting starts only while the required time is not yet met, so reopening a finished
            // document does not count again.
            if (watchDuration < duration) {
                startTimer()
            }
            Log.e(TAG, "preOpen打开文件" );
        } else {
            Log.e(TAG, "打开文件失败" );
            if (QbSdk.isSuportOpenFile(extension, 1)) {
                val params: MutableMap<String, String> = HashMap()
                params.put("style", "1")
                params.put("local", "false")
                result = 2
            } else {
                result = 3
                Log.e(TAG, "Unsupport format")
            }
        }
        return result
    }
    /**
     * "/sd/app/a.docx" gives "docx"; a path with no dot has lastIndexOf -1, so the whole path is
     * returned.
     */
    private fun parseFormat(fileName: String): String {
        return fileName.substring(fileName.lastIndexOf(".") + 1)
    }

    /**
     * Cancelling and clearing the Timer stops ticks that would otherwise keep posting to this
     * activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        mTbsReaderView!!.onStop()
        timer?.let {
            it.cancel()
            timer = null
        }

    }
    /**
     * The existing Timer is reused. With delay 0 and period 1000, duration 20 and watchDuration 0,
     * the ticks reach 1 through 20 at 0 s through 19 s, and the 20th tick matches duration.
     */
    private fun startTimer() {
        if (timer == null) {
            timer = Timer()
        }
        // Ticks every 1000 ms from the first tick; watchDuration, the label and the finish check
        // only move while not paused.
        timer?.schedule(object : TimerTask() {
            override fun run() {
                runOnUiThread(object : Runnable{
                    override fun run() {
                        Log.d("nova_pause","$pause")
                        Log.d("nova_rzCount","$rzCount")
                        Log.d("nova_watchDuration","$watchDuration")
                        Log.d("nova_duration","$duration")

                        if(!pause){
                            watchDuration++
                            findViewById<TextView>(R.id.tv_time).text = "已观看时长：${watchDuration.toString()}秒"
                            // This is an exact match, not >=; setting pause stops further
                            // increments, so the branch runs once per count.
                            if( watchDuration == duration){
                                pause = true
                                if(rzCount == 0){
                                    uploadVideoTime(duration)
                                }else{
                                    if (isLook)
                                        // Request code 1 is the one onActivityResult checks for
                                        // the verification result.
                                        ARouter.getInstance().build("/tool/camera")
                                            .withString("planId",planId)
                                            .withFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                            .navigation(this@NovaFileActivity,1)
                                }
                            }
                        }

                    }
                })
            }
        }, 0, 1000)

    }

    override fun onPause() {
        super.onPause()
        pause = true
    }

    /**
     * Once duration is reached, the count stays paused, so coming back from the camera does not
     * resume it; onActivityResult runs before this method.
     */
    override fun onResume() {
        super.onResume()
        if(watchDuration < duration){
            pause = false
        }

    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request 1 with result 100 counts as success; any other pair, including a cancelled
        // camera, restarts the count.
        if(requestCode == 1 && resultCode == 100){
            verifySuccess()
        }else{
            verifyFail()
        }
    }
    private fun verifySuccess(){
        pause = true
        uploadVideoTime(duration)
        Toast.makeText(applicationContext,"认证成功", Toast.LENGTH_SHORT).show()
    }
    /**
     * The Timer is still scheduled, so counting starts again from 0 and asks for the camera again
     * at duration.
     */
    private fun verifyFail(){
        watchDuration  = 0
        pause = false
        findViewById<TextView>(R.id.tv_time).text = "已观看时长：${watchDuration.toString()}秒"
        Toast.makeText(applicationContext,"认证失败，重新计时", Toast.LENGTH_SHORT).show()
    }
    /**
     * Both labels show the full duration before the request is sent, and watchTime goes out as its
     * absolute value; both callers pass duration.
     */
    private fun uploadVideoTime(watchTime:Int) {
        findViewById<TextView>(R.id.tv_duration).text = "观看时长：${duration}秒"
        findViewById<TextView>(R.id.tv_time).text = "已观看时长：${duration}秒"
        val client = OkHttpClient()
        val formBody = HttpUtils.doPost()
        val url = StringUtils.jointStr(
            Api.API_TRAINING_UPDATE_VIDEO_TIME ,
            "?planId=" ,
            planId,
            "&courseId=",
            courseId,
            "&lessonId=",
            lessonId,
            "&watchTime=",
            "${abs(watchTime)}",
            HttpUtils.doGet()
        )
        val request =
            Request.Builder().url(url).post(formBody.build()).build()
        val call = client.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread(object : Runnable {
                    override fun run() {
                        Toast.makeText(applicationContext,"服务出错啦", Toast.LENGTH_SHORT).show()
                    }
                })
            }
            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    val responseData = response.body!!.string()
                    val gson = Gson()
                    val result : VideoTime? = gson.fromJson(responseData, VideoTime::class.java)
                    // The event carries watchDuration, which equals duration at both call points.
                    // A failed status or null data shows no toast and posts no event.
                    if(result?.data != null) {
                        EventBus.getDefault().post(FileEvent(watchDuration))
                    }
                }
            }
        })
    }
}
