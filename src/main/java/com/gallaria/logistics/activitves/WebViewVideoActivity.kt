/*
 * Plays a plan's training lessons in a WebView player page, counts study time, and checks the
 * viewer's face from the front camera while a lesson plays. onCreate reads the plan and course
 * ids, starts a one-second timer, attaches the camera surface callback and fetches the lesson
 * list; loading a lesson fetches a play token and loads the player page, which reports its
 * position back through the "nativePlayer" JavaScript bridge. When the counted time reaches a
 * multiple of the lesson's verify interval, updateTime arms takePhoto, and the next preview frame
 * holding a large enough face is saved and posted for comparison. Watched seconds go up through
 * uploadVideoTime, which grows the lesson's local watchDuration and refetches the list.
 * currentPosition, mData, lessonId, captureTime and takePhoto are shared by the UI thread, the
 * timer thread, the WebView bridge thread and OkHttp callback threads.
 */
@file:Suppress("DEPRECATION_ERROR")
package com.gallaria.logistics.activitves

import com.alibaba.android.arouter.facade.annotation.Route
import com.gallaria.logistics.api.ARouterImpl

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.YuvImage
import android.hardware.Camera
import android.media.FaceDetector
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Surface
import android.view.SurfaceHolder
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager

import com.alibaba.android.arouter.launcher.ARouter
import com.gallaria.logistics.R
import com.gallaria.logistics.adapter.VideoAdapter
import com.gallaria.logistics.api.Api
import com.gallaria.logistics.base.BaseActivity
import com.gallaria.logistics.config.Constant
import com.gallaria.logistics.entity.Sign
import com.gallaria.logistics.entity.VideoEntity
import com.gallaria.logistics.entity.VideoTime
import com.gallaria.logistics.manager.UserManager
import com.gallaria.logistics.util.CameraUtil
import com.gallaria.logistics.util.CastUtils
import com.gallaria.logistics.util.HttpUtils
import com.gallaria.logistics.util.JsonUtils
import com.gallaria.logistics.util.StringUtils
import com.gallaria.logistics.util.TimeUtils
import com.gallaria.logistics.util.VideoUtils
import com.gallaria.logistics.video.webviewvideo.BaseWebChromeClient
import com.gallaria.logistics.video.webviewvideo.VideoImpl
import com.gallaria.logistics.widget.DrawView
import com.gallaria.logistics.widget.MultiStateView
import com.gallaria.logistics.widget.NovaWebView

import kotlinx.android.synthetic.main.activity_web_view_video.*

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

import kotlin.math.abs

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONObject

/**
 * Registers the activity under the ACTIVITY_TRAIN_VIDEO route so ARouter navigation to that path
 * opens it.
 */
@Route(path = ARouterImpl.ACTIVITY_TRAIN_VIDEO)
class WebViewVideoActivity : BaseActivity() {
    /**
     * Set true by initVideo each time a player page is loaded; the next updateTime that gets past
     * its early returns clears it and seeks the player to the stored watchDuration.
     */
    var initVideo = false
    private var client: WebChromeClient? = null
    /**
     * Set by onActivityResult: 1 when the camera screen returns result 100 for request 1,
     * otherwise 0.
     */
    private var verifyStatus = 0
    /**
     * Seconds of study the server has confirmed: verifyTime adds one per response whose
     * isValidTime is 1. The timer shows it in tv_exam_time and updateTime adds it into allTime.
     */
    private var planStudyDuration = 0
    /**
     * Last player position in seconds that the page passed to updateTime; the face-result handlers
     * measure from it.
     */
    private var currentVideoTime = 0
    private var videoImpl: VideoImpl? = null
    private var webSettings: WebSettings? = null
    var timer: Timer? = null
    /**
     * Reset to 0 on every initVideo. sign acts only while it is 0 and then raises it, so the
     * end-of-playback upload runs at most once per loaded lesson.
     */
    var videoPlaySuccess = 0
    private var TAG = "videoAct"
    var planTime: VideoTime? = null
    /**
     * Set true by updateTime and set back to false by detectFace when it takes a photo, so each
     * trigger yields at most one uploaded photo.
     */
    var takePhoto: Boolean? = false
    var isFaceSuccess = false
    /**
     * Read by sign, where it must be false for the end upload to happen; checkVerify sets it back
     * to false.
     */
    var isFaceShow = false
    private var planId: String = ""
    private var courseId: String = ""
    private var lessonId: String = ""
    private var planDuration: Int = 0
    var currentPosition: Int = 0
    /**
     * The adapter is built on this same list instance, so clearing and refilling it, then calling
     * notifyDataSetChanged, is enough to show a new lesson list.
     */
    var mData: MutableList<VideoEntity.Video>? = ArrayList()
    var mAdapter: VideoAdapter? = null
    var isPassed: Boolean = false
    var isExam: Boolean = false
    private var isVerify: Boolean = false
    var captureCount: Int = 0
    var count = 0
    /**
     * sign uploads the end-of-lesson time only while this is 0.
     */
    var planSign = 0
    /**
     * When this is 2, updateTime ignores every progress report from the page.
     */
    var state = 0

    /**
     * Order matters: initData fills planId and courseId before videoData puts them into its URL,
     * and initView creates the adapter and configures the web view before the list response uses
     * them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view_video)
        showTitle("视频学习")
        initData()
        initView()
        initSurfaceView()
        videoData(false)
    }

    /**
     * The camera is not opened here; SurfaceViewCallback opens it once the surface exists and
     * releases it when the surface goes away.
     */
    private fun initSurfaceView() {
        surfaceHolder = surfaceView.holder
        surfaceHolder!!.addCallback(SurfaceViewCallback())
        surfaceHolder!!.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)
    }

    /**
     * Each extra is optional; an absent one leaves the field at its declared default.
     */
    private fun initData() {
        if (intent.hasExtra("PLAN_ID")) {
            planId = intent.getStringExtra("PLAN_ID")
        }
        if (intent.hasExtra("COURSE_ID")) {
            courseId = intent.getStringExtra("COURSE_ID")
        }
        if (intent.hasExtra("PLAN_DURATION")) {
            planDuration = intent.getIntExtra("PLAN_DURATION", 0)
        }
    }

    /**
     * The timer starts first, so its one-second tasks may run before the list and the player are
     * ready. Tapping a row requests a token for that position, which makes it the current lesson
     * and loads it.
     */
    private fun initView() {
        startTimer()
        mAdapter = VideoAdapter(this, mData)
        mAdapter?.setOnItemClickListener(object : VideoAdapter.OnItemClickListener {
            override fun onItemClick(view: View?, pos: Int) {
                videoToken(pos)
            }

            override fun onItemLongClick(view: View?, pos: Int) {

            }

        })
        rv_video.adapter = mAdapter
        rv_video.layoutManager = LinearLayoutManager(this)
        // JavaScript must be on for the seek, play, pause and stop calls and for the nativePlayer
        // bridge. LOAD_NO_CACHE, together with clearCache(true) below, makes the player page load
        // from the network every time.
        webSettings = video_web.settings.apply {
            this.javaScriptEnabled = true
            this.pluginState = WebSettings.PluginState.ON
            this.javaScriptCanOpenWindowsAutomatically = true
            this.allowFileAccess = true//设置可以访问文件
            this.setSupportZoom(false)
            this.builtInZoomControls = false
            this.javaScriptCanOpenWindowsAutomatically = true //支持通过JS打开新窗口

            this.domStorageEnabled = true
            this.databaseEnabled = true
            cacheMode = WebSettings.LOAD_NO_CACHE//关闭webview中缓存
            // Since LOLLIPOP is later than KITKAT, only the LOLLIPOP check decides;
            // mixedContentMode can be set from API 21 on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            }
        }
        videoImpl = VideoImpl(this, video_web)
        client = BaseWebChromeClient(videoImpl)
        video_web.clearCache(true)
        video_web.webChromeClient = client
    }

    /**
     * Fetches page 1 of the plan's lessons with size 1000. On a non-empty result it replaces
     * mData, makes index 0 current, seeds each watchDuration from waCount, and on a first load
     * (isRefresh false) requests the play token for lesson 0. An empty result only shows a toast,
     * and a network failure is only logged. A null data, page or result throws through !!.
     */
    private fun videoData(isRefresh: Boolean) {
        val client = OkHttpClient()
        val url = StringUtils.jointStr(
            Api.API_TRAINING_LESSON,
            "?planId=", planId,
            "&id=", courseId,
            "&page=1&size=1000",
            HttpUtils.doGet()
        )
        Log.d(TAG, "videoData-------url=$url")
        val request = Request.Builder()
            .url(url)
            .get()
            .build()
        val call = client.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "videoData-------missed===")
            }

            override fun onResponse(call: Call, response: Response) {
                val string = response!!.body()!!.string()
                Log.d(TAG, "videoData---missed-------=$string")
                CastUtils.cast<VideoEntity?>(
                    JsonUtils.readValue(
                        string,
                        VideoEntity::class.java
                    )
                )?.apply {
                    Log.d(TAG, "videoData-------${this.data}")
                    if (this.data!!.page!!.result!!.isNotEmpty()) {
                        mData!!.clear()
                        mData!!.addAll(this.data!!.page!!.result!!)
                        // Views and the adapter are touched on the main thread, so this part is
                        // posted there.
                        runOnUiThread {
                            initCurrentVideo(0)
                            for (i in 0 until mData!!.size) {
                                // watchDuration is the working counter for a lesson's progress: it
                                // starts from the server's waCount and grows locally in
                                // uploadVideoTime.
                                mData!![i].watchDuration = mData!![i].waCount
                            }
                            mAdapter!!.notifyDataSetChanged()
                            if (!isRefresh) {
                                videoToken(0)
                            }
                        }
                    } else {
                        runOnUiThread {
                            Toast.makeText(applicationContext, "当前无视频", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        })
    }
    /**
     * Sets currentPosition and lessonId, which later token and upload requests read. A position
     * outside mData throws IndexOutOfBoundsException, and a null lessonId throws through !!.
     */
    private fun initCurrentVideo(position: Int) {
        currentPosition = position
        currentVideo(currentPosition)
        tv_video_title.text = currentVideo(currentPosition).title
        lessonId = currentVideo(currentPosition).lessonId!!
    }

    private fun currentVideo(position: Int): VideoEntity.Video {
        return mData!![position]
    }


    /**
     * Makes the lesson at the position current and shows the loading state, then asks the server
     * for its play token; a successful response loads the player on the main thread. On a network
     * failure nothing else runs, so the view stays in the loading state.
     */
    private fun videoToken(position: Int) {
        initCurrentVideo(position)
        ms_view_video?.setViewState(MultiStateView.ViewState.LOADING)
        val client = OkHttpClient()
        val request = Request.Builder()
            .url("${Api.API_TRAINING_TOKEN}?lessonId=${lessonId}${HttpUtils.doGet()}")
            .get()
            .build()
        Log.d(TAG, "videoUrl-------" + Api.API_TRAINING_TOKEN + "?lessonId=$lessonId")
        val call = client.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
            }

            override fun onResponse(call: Call, response: Response) {
                // A refused request holds no token: it is closed and left like a failed one.
                if (!response.isSuccessful) {
                    response.close()
                    return
                }
                val string = response!!.body()!!.string()
                Log.d(TAG, "videourl-------$string")
                // "data.token" is the play token, passed on as videoId and put into the play
                // URL.
                val token = JSONObject(string).getJSONObject("data").getString("token")
                runOnUiThread {
                    initVideo(token)
                }
            }
        })
    }

    /**
     * Both tasks share one Timer thread and run every 1000 ms from the start, one after the other.
     * The first shows the current planStudyDuration and then calls verifyTime, whose response
     * raises the counter later, so the shown value trails by about one tick.
     */
    private fun startTimer() {
        // A java.util.Timer that has been cancelled, as onDestroy does, throws
        // IllegalStateException when asked to schedule again.
        if (timer == null) timer = Timer()
        timer?.schedule(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    tv_exam_time?.text = TimeUtils.second2Time(planStudyDuration)
                    verifyTime()
                }
            }
        }, 0, 1000)
        // Scheduled on the same Timer, so a slow run of either task delays the other.
        timer?.schedule(CaptureTimerTask(this), 0, 1000)
    }

    /**
     * Loads the player page for a token. The WebViewClient seeks to 0 each time a page finishes;
     * then, because initVideo is set, the first qualifying updateTime seeks again to the stored
     * watchDuration. The path takes one of two forms depending on
     * VideoUtils.isVideoWatch(watchDuration, duration), and both carry the token, the current
     * user's id and hide=1.
     */
    private fun initVideo(videoId: String) {
        initVideo = true
        video_web.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)

            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                findViewById<NovaWebView>(R.id.video_web).loadUrl("javascript:seek('0')")
            }

        }
        // Both values must be non-null, or !! throws before any page is loaded.
        val watchDuration = currentVideo(currentPosition).watchDuration!!
        val duration = currentVideo(currentPosition).duration!!
        val videoPath =
            if (VideoUtils.isVideoWatch(watchDuration, duration)) {
                StringUtils.jointStr(
                    Constant.VIDEO_PLAY_PATH,
                    "token=",
                    videoId,
                    "&uid=",
                    UserManager.getInstance().currentUser.id,
                    "&hide=1"
                )
            } else {
                Constant.VIDEO_PLAY_PATH +
                        "token=" +
                        videoId +
                        "&uid=" +
                        UserManager.getInstance().currentUser.id +
                        "&hide=1"
            }
        video_web.loadUrl(
            videoPath
        )
        Log.d(TAG, "videoUrl-------$videoPath")
        // Exposes a JsInteration instance to page scripts as nativePlayer; updateTime and sign are
        // the methods marked for JavaScript, so they are how the page reports back.
        video_web.addJavascriptInterface(JsInteration(), "nativePlayer")
        ms_view_video?.viewState = MultiStateView.ViewState.CONTENT
        // Lets sign handle the end of playback once for this newly loaded lesson.
        videoPlaySuccess = 0
    }

    inner class JsInteration {
        @JavascriptInterface
        fun updateTime(currentPosition: String?) {
            if (state == 2) {
                return
            }
            if (currentVideo(this@WebViewVideoActivity.currentPosition).rzCount!! == 0) {
                return
            }
            if (currentVideo(this@WebViewVideoActivity.currentPosition).watchDuration!! >= currentVideo(
                    this@WebViewVideoActivity.currentPosition
                ).duration!!
            ) {
                return
            }
            if (initVideo) {
                initVideo = false
                Log.d(
                    TAG,
                    "加载历史时间-------" + currentVideo(this@WebViewVideoActivity.currentPosition).watchDuration!!
                )
                seek(currentVideo(this@WebViewVideoActivity.currentPosition).watchDuration!!)
            }
            // String.toInt() throws NumberFormatException for a value such as "12.5", and a null
            // position throws through !!.
            currentVideoTime = currentPosition?.toInt()!!

            // Example: planStudyDuration 100, position 250 and watchDuration 200 give 100 + 250 -
            // 200 + 5 = 155, which is then tested as a multiple of the interval derived from
            // rzCount.
            val allTime =
                planStudyDuration + currentVideoTime - currentVideo(this@WebViewVideoActivity.currentPosition).watchDuration!! + 5

            if (VideoUtils.isMultiple(
                    allTime,
                    VideoUtils.verifyTime(
                        currentVideo(this@WebViewVideoActivity.currentPosition).rzCount!!
                    )
                )
            ) {
                // Arms a capture: the next preview frame with a large enough face is saved and
                // uploaded. captureTime 0 marks a check in progress; it goes back to -1 when the
                // comparison answers or an upload succeeds.
                takePhoto = true
                isFaceSuccess = false
                captureTime = 0
            }
            Log.d(TAG, "总时长-------$allTime")
        }

        @JavascriptInterface
        fun sign(currentPosition: String?) {
            Log.d(
                TAG,
                "结束播放-------" + currentVideo(this@WebViewVideoActivity.currentPosition).id + currentPosition
            )
            if (videoPlaySuccess == 0) {
                videoPlaySuccess++
                if (planSign == 0 && captureTime == -1 && !isFaceShow){
                    uploadVideoTime(
                        time(
                            true,
                            currentVideo(this@WebViewVideoActivity.currentPosition).watchDuration!!,
                            currentVideo(this@WebViewVideoActivity.currentPosition).duration!!
                        )
                    )
                }
            }
        }

    }

    /**
     * Shows a signature pad. Submit works only once DrawView.drawState reports a drawing: it then
     * dismisses the dialog, saves the drawing and uploads its imageFile through signImage. Leave
     * only dismisses, and clear wipes the pad.
     */
    fun showSignDialog() {
        val signView = View.inflate(this, R.layout.dialog_draw_view, null)
        val mDialog =
            AlertDialog.Builder(this).setTitle(null).setView(signView).show()
        val saveSignBtn = signView.findViewById<Button>(R.id.btn_save_sign_img)
        val drawView = signView.findViewById<DrawView>(R.id.draw)
        val btnLeave = signView.findViewById<Button>(R.id.btn_leave)
        val btnClear = signView.findViewById<TextView>(R.id.btn_clear)
        btnLeave.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (mDialog != null) mDialog.dismiss()
            }
        })
        btnClear.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                drawView.clear()
            }
        })
        saveSignBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (drawView.drawState) {
                    if (mDialog != null) mDialog.dismiss()
                    drawView.saveBitmap()
                    signImage(drawView.imageFile)
                } else {
                    Toast.makeText(applicationContext, "请签名后再提交", Toast.LENGTH_SHORT).show()
                }
            }
        })

        // The dialog cannot be closed by tapping outside it, so it ends only through its buttons
        // or back.
        mDialog?.setCanceledOnTouchOutside(false)

        if (!this@WebViewVideoActivity.isFinishing && mDialog != null) {
            mDialog.show()
        }
    }

    /**
     * Refetches the lesson list and parses it on the main thread. If the current lessonId is still
     * listed, videoToken(currentPosition) runs first and reads the old entry at that index; after
     * that the list is swapped, the same index is made current again from the new data, and every
     * watchDuration is reseeded from waCount.
     */
    private fun refreshVideoData() {
        val client = OkHttpClient()
        val url = StringUtils.jointStr(
            Api.API_TRAINING_LESSON,
            "?planId=", planId,
            "&id=", courseId,
            "&page=1&size=1000",
            HttpUtils.doGet()
        )
        Log.d(TAG, "videourl-------url=$url")
        val request = Request.Builder()
            .url(url)
            .get()
            .build()
        val call = client.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
            }

            override fun onResponse(call: Call, response: Response) {
                val string = response!!.body()!!.string()
                runOnUiThread {
                    val videoBean: VideoEntity =
                        JsonUtils.readValue(string, VideoEntity::class.java)
                    // Only the first matching lessonId starts a reload, because the loop breaks
                    // there.
                    for (item in videoBean.data!!.page!!.result!!) {
                        if (item.lessonId.equals(lessonId)) {
                            videoToken(currentPosition)
                            break
                        } else {
                            continue
                        }
                    }
                    mData!!.clear()
                    mData!!.addAll(videoBean.data!!.page!!.result!!)


                    initCurrentVideo(currentPosition)
                    for (i in 0 until mData!!.size) {
                        mData!![i].watchDuration = mData!![i].waCount
                    }
                    mAdapter!!.notifyDataSetChanged()
                }
            }
        })
    }

    /**
     * Moves to the next lesson only if one exists: with 3 lessons and currentPosition 2, videoPos
     * is 3, which is not below 3, so nothing happens. The pre-increment updates currentPosition
     * before videoToken sets it again.
     */
    fun nextVideo() {
        var videoPos = currentPosition + 1
        Log.d(TAG, "videoPos-------=$videoPos")
        if (mData != null) {
            if (videoPos < mData!!.size) {
                videoToken(++currentPosition)
            }
        }
    }

    /**
     * Uploads the signature image as the multipart part "userSing", with planId in the query. On
     * any response it logs status and data, shows a toast, opens PaperInfoActivity with PLAN_ID
     * when isExam is set, and then refetches the list through refreshVideoData.
     * JSONObject.getString throws JSONException when a key is missing.
     */
    private fun signImage(imageFile: File) {
        val client = OkHttpClient()
        val builder = HttpUtils.doPost()
        val body = RequestBody.create(MediaType.parse("video/mpeg"), imageFile)
        builder.addFormDataPart("userSing", imageFile?.name, body)
        val url = StringUtils.jointStr(
            Api.API_TRAINING_VIDEO_SIGN,
            "?planId=", planId,
            HttpUtils.doGet()
        )
        val request = Request.Builder()
            .url(url)
            .post(builder.build())
            .build()
        val call = client.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(applicationContext, "签名失败", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                var json = JSONObject(response!!.body()!!.string())
                Log.d(TAG, "video签名 singvideo=${json.getString("status")}")
                Log.d(TAG, "video签名 singvideo=${json.getString("data")}")
                runOnUiThread {
                    Toast.makeText(applicationContext, "签名成功", Toast.LENGTH_SHORT).show()
                }
                if (isExam){
                    val intent = Intent(this@WebViewVideoActivity,PaperInfoActivity::class.java).putExtra("PLAN_ID", planId)
                    startActivity(intent)
                }
                refreshVideoData()
            }
        })
    }

    /**
     * Posts watched seconds as the query parameter watchTime with its sign dropped, so -11 is sent
     * as 11. When the reply's data.code is 0, the same amount is added to the current lesson's
     * watchDuration and captureTime goes back to idle.
     */
    private fun uploadVideoTime(watchTime: Int) {

        val client = OkHttpClient()
        val builder = HttpUtils.doPost()

        val url = StringUtils.jointStr(
            Api.API_TRAINING_UPDATE_VIDEO_TIME,
            "?planId=", planId,
            "&courseId=", courseId,
            "&lessonId=", lessonId,
            "&watchTime=", abs(watchTime).toString(),
            HttpUtils.doGet()
        )
        Log.d(TAG, "uploadVideoTime-------url=$url")
        val request = Request.Builder()
            .url(url)
            .post(builder.build())
            .build()
        val call = client.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
            }

            override fun onResponse(call: Call, response: Response) {
                val string = response!!.body()!!.string()
                Log.d(TAG, "uploadVideoTime-------课程id=$courseId")
                Log.d(TAG, "uploadVideoTime-------课时id=$lessonId")
                Log.d(TAG, "uploadVideoTime-------$string")
                Log.d(TAG, "uploadVideoTime-------${abs(watchTime)}")
                var data: JSONObject =
                    JSONObject(string)["data"] as JSONObject
                // Example: watchDuration 200 and watchTime 45 leave the local counter at 245.
                if (data["code"] == 0) {
                    Log.d(
                        TAG,
                        "uploadVideoTime-------更新成功${lessonId}=========${abs(watchTime)}"
                    )
                    currentVideo(currentPosition).watchDuration =
                        currentVideo(currentPosition).watchDuration!! + abs(watchTime)
                    captureTime = -1
                }
                // The list is fetched again whether or not code was 0, and RefreshVideoCallback
                // handles the reply.
                client.newCall(Request.Builder().url(StringUtils.jointStr(Api.API_TRAINING_LESSON, "?planId=", planId, "&id=", courseId, "&page=1&size=1000", HttpUtils.doGet())).build())
                    .enqueue(RefreshVideoCallback(this@WebViewVideoActivity))
            }
        })
    }


    /**
     * These four helpers call functions defined by the player page through javascript: URLs. They
     * post to the main thread because WebView calls must run on the thread that created it, and
     * callers include the bridge thread and OkHttp threads.
     */
    fun pause() {
        runOnUiThread {
            video_web.loadUrl("javascript:pause()")
        }
    }

    fun play() {
        runOnUiThread {
            video_web.loadUrl("javascript:play()")
        }
    }

    fun stop() {
        runOnUiThread {
            video_web.loadUrl("javascript:stop()")
        }
    }

    /**
     * The number is passed as a quoted string and is not clamped, so negative values from the
     * face-result handlers reach the page as they are.
     */
    private fun seek(second: Int) {
        runOnUiThread {
            video_web.loadUrl("javascript:seek('$second')")
        }
    }

    /**
     * Cancelling the timer stops both scheduled tasks. JavaScript is switched off before the web
     * view is destroyed. The camera only has its preview stopped here; surfaceDestroyed releases
     * it.
     */
    override fun onDestroy() {
        super.onDestroy()
        timer?.cancel()
        if (findViewById<NovaWebView>(R.id.video_web) != null) {
            video_web.apply {
                this.settings.javaScriptEnabled = false
                video_web.removeAllViews()
                video_web.destroy()
            }
        }
        mCamera?.apply {
            stopPreview()
        }

    }

    /**
     * mCamera is null once the surface has been destroyed, so the preview restarts here only while
     * the camera is still held; otherwise surfaceChanged starts it again.
     */
    override fun onResume() {
        super.onResume()
        if (findViewById<NovaWebView>(R.id.video_web) != null) {
            video_web.onResume()
        }
        mCamera?.apply {
            startPreview()
        }
    }

    override fun onPause() {
        super.onPause()
        if (findViewById<NovaWebView>(R.id.video_web) != null) {
            video_web.onPause()
        }
    }

    /**
     * Request code 1 matches the one faceVerify passes to navigation, and result 100 counts as a
     * passed check. Every other combination, including a cancelled screen, takes the failure path.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1 && resultCode == 100) {
            verifyStatus = 1
            checkVerify(1)
        } else {
            verifyStatus = 0
            checkVerify(0)
        }
    }

    /**
     * Uploads the seconds watched since the stored counter, plus one. Example: position 250 and
     * watchDuration 200 give 51; with duration 600 that is 51 or less, so 51 is sent. With
     * duration 40 the else branch sends 40 - 51 = -11, which uploadVideoTime turns into 11.
     */
    private fun faceVerifySuccess() {
        val watchDuration = currentVideoTime - currentVideo(currentPosition).watchDuration!! + 1
        if (watchDuration <= currentVideo(currentPosition).duration!!) {
            uploadVideoTime(
                watchDuration
            )
        } else {
            uploadVideoTime(
                currentVideo(currentPosition).duration!! - watchDuration
            )
        }
        play()
        tv_video_content.text = "请在观看视频过程中保持在线完成人脸认证"
        Toast.makeText(applicationContext, "认证成功", Toast.LENGTH_SHORT).show()
    }

    /**
     * Seeks to position minus watchDuration minus 13, e.g. 250 - 200 - 13 = 37.
     */
    private fun faceVerifyFail() {
        runOnUiThread {
            seek(
                currentVideoTime -
                        currentVideo(currentPosition).watchDuration!! - 13
            )
            Toast.makeText(applicationContext, "认证不通过", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Same as the failure case but 3 seconds back, e.g. 250 - 200 - 3 = 47.
     */
    private fun faceVerifyCancel() {
        runOnUiThread {
            seek(
                currentVideoTime -
                        currentVideo(currentPosition).watchDuration!! - 3
            )
            Toast.makeText(applicationContext, "取消认证", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Clears isFaceShow first so that sign can upload again. Since onActivityResult passes only 1
     * or 0, only those two branches run from there.
     */
    private fun checkVerify(i: Int) {
        isFaceShow = false
        when (i) {
            1 -> {
                isFaceSuccess = true
                faceVerifySuccess()
            }
            0 -> {
                isFaceSuccess = false
                faceVerifyFail()
            }
            else -> {
                isFaceSuccess = false
                faceVerifyCancel()
            }
        }
    }

    /**
     * Opened in surfaceCreated and released and set to null in surfaceDestroyed; onResume and
     * onDestroy reach it through safe calls for that reason.
     */
    var mCamera: Camera? = null
    var surfaceHolder: SurfaceHolder? = null
    /**
     * Lets surfaceChanged stop a running preview before binding the new surface.
     */
    var previewing = false
    var mCurrentCamIndex = 0

    /**
     * Ties the camera's lifetime to the surface: open and attach a frame callback when the surface
     * is created, rebind and restart the preview when it changes, and release it when it is
     * destroyed.
     */
    inner class SurfaceViewCallback : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {
            // mParams is read once here, and its preview size is used to interpret every later
            // frame, so the frames must keep that size.
            mCamera = CameraUtil.openFrontCamera()
            val mParams: Camera.Parameters = mCamera!!.parameters
            val parameters: Camera.Parameters = mCamera!!.parameters

            //auto 自动聚焦
            val supportedFocusModes: List<String> = parameters.getSupportedFocusModes()
            if (supportedFocusModes.contains("auto")) {

            }

            // Every preview frame goes through JPEG encoding, decoding, rotation and face
            // detection.
            mCamera!!.setPreviewCallback(object : Camera.PreviewCallback {
                override fun onPreviewFrame(data: ByteArray, camera: Camera) {
                    getSurfacePic(data, mParams)
                }
            })
        }

        /**
         * The preview must stop before setPreviewDisplay is given the changed surface; the
         * orientation is set after the preview restarts.
         */
        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            if (previewing) {
                mCamera!!.stopPreview()
                previewing = false
            }
            mCamera!!.setPreviewDisplay(holder)
            mCamera!!.startPreview()
            previewing = true
            setCameraDisplayOrientation(this@WebViewVideoActivity, mCurrentCamIndex, mCamera!!)
        }

        /**
         * The frame callback is removed before stopPreview and release, so no frame arrives for a
         * released camera.
         */
        override fun surfaceDestroyed(holder: SurfaceHolder?) {
            previewing = false
            holder!!.removeCallback(this)
            mCamera!!.setPreviewCallback(null)
            mCamera!!.stopPreview()
            mCamera!!.lock()
            mCamera!!.release()
            mCamera = null
        }
    }
    /**
     * -1 means no face check is pending. updateTime sets it to 0 when it arms a photo, and
     * compareImage and a successful uploadVideoTime set it back to -1.
     */
    var captureTime = -1

    /**
     * The preview bytes are NV21, so they are wrapped in a YuvImage, compressed to JPEG at quality
     * 80 and decoded again to get a Bitmap.
     */
    private fun getSurfacePic(data: ByteArray, mParams: Camera.Parameters) {
        val size: Camera.Size = mParams.previewSize
        val image = YuvImage(
            data, ImageFormat.NV21, size.width, size.height, null
        )
        val stream = ByteArrayOutputStream()
        image.compressToJpeg(Rect(0, 0, size.width, size.height), 80, stream)
        //人脸检测只支持RGB_565格式的图片
        val options = BitmapFactory.Options()
        options.inPreferredConfig = Bitmap.Config.RGB_565
        val bmp: Bitmap = BitmapFactory.decodeByteArray(stream.toByteArray(), 0, stream.size(), options)
        rotateBitmap(bmp)
    }

    /**
     * A 270-degree rotation swaps the sides: a 640x480 frame becomes 480x640 before detection.
     */
    private fun rotateBitmap(bmp: Bitmap) {
        val m = Matrix()
        //旋转的角度
        m.postRotate(270f)
        val bitmap: Bitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true)
        detectFace(bitmap)
    }

    /**
     * Looks for at most one face. The face box is a square centred on the eye midpoint with
     * half-side eyesDistance: a midpoint of (240, 300) and a distance of 60 give Rect(180, 240,
     * 300, 360), 120x120 = 14400, which passes checkFace.
     */
    private fun detectFace(bmp: Bitmap) {
        //最多只检测1张脸
        val faces = arrayOfNulls<FaceDetector.Face>(1)
        val faceDetector = FaceDetector(
            bmp.getWidth(),
            bmp.getHeight(),
            1
        )
        //开始检测并返回结果
        val findFacesResult = faceDetector.findFaces(bmp, faces)
        if (findFacesResult > 0) {
            val eyesMidPoint = PointF()
            val eyesDistance = faces[0]!!.eyesDistance()
            faces[0]!!.getMidPoint(eyesMidPoint)
            //获取左眼坐标
            val rectLeftEye = Point(
                (eyesMidPoint.x.toInt() - eyesDistance / 2).toInt(),
                eyesMidPoint.y.toInt()
            )
            //获取右眼坐标
            val rectRightEye = Point(
                (eyesMidPoint.x.toInt() + eyesDistance / 2).toInt(),
                eyesMidPoint.y.toInt()
            )
            //人脸所在的矩形区域
            val myRect = Rect(
                (eyesMidPoint.x - eyesDistance.toInt()).toInt(),
                (eyesMidPoint.y - eyesDistance.toInt()).toInt(),
                (eyesMidPoint.x + eyesDistance.toInt()).toInt(),
                (eyesMidPoint.y + eyesDistance.toInt()).toInt()
            )
            Log.i(TAG, "左眼坐标 x = " + rectLeftEye.x + "y = " + rectLeftEye.y)
            if (checkFace(myRect)) {
                // Consuming takePhoto here means that once a photo has been taken, frames are
                // ignored until updateTime arms the next one.
                if (takePhoto!!) {
                    takePhoto = false
                    count++
                    Log.d(
                        TAG,
                        "surfaceDestroyed-------${count}"
                    )
                    // The millisecond timestamp gives each capture its own file name.
                    val fileName = "face" + System.currentTimeMillis()
                    val filePath = Constant.SD_CARD + File.separator + fileName + ".jpg"
                    saveBitmap(bmp, filePath)
                    val options = BitmapFactory.Options()
                    val outHeight =
                        options.outHeight
                    val outWidth = options.outWidth
                    options.inJustDecodeBounds = false
                    // inSampleSize 2 halves each side, so a 480x640 photo is decoded as 240x320
                    // and then written over the same path before upload.
                    options.inSampleSize = 2
                    // Nothing to decode when the photo could not be saved; the cycle's timeout
                    // then takes over.
                    val sampledBitmap: Bitmap = BitmapFactory.decodeFile(filePath, options) ?: return
                    saveBitmap(sampledBitmap, filePath)
                    compareImage(filePath)

                }

            }
        }
    }

    /**
     * Accepts a face whose box covers at least 10000 pixels. Since the box is square with side 2 *
     * eyesDistance, that means an eye distance of about 50 or more: 100x100 passes and 98x98 =
     * 9604 shows the align-your-face toast. The toast appears on every frame that falls short.
     */
    private fun checkFace(rect: Rect): Boolean {
        var isValid = false
        var w = rect.width()
        var h = rect.height()
        var s = w * h
        Log.i(TAG, "人脸 宽w = " + w + "高h = " + h + "人脸面积 s = " + s)
        if (s < 10000) {
            Log.i(TAG, "无效人脸，舍弃.")
            Toast.makeText(this,"请将人脸对准屏幕", Toast.LENGTH_SHORT).show()
        } else {
            Log.i(TAG, "有效人脸，保存.")
            isValid = true
        }
        return isValid
    }

    /**
     * Crops the largest rectangle centred on the eye midpoint that fits in the bitmap by mirroring
     * the nearer edge, then recycles the source and saves the crop. Example: 480x640 with midpoint
     * (200, 400): x gives left 0 and width 400; y is past the middle, so top = 400 - 240 = 160 and
     * height 480.
     */
    private fun cropBitmap(bitmap: Bitmap, mFaces: Array<FaceDetector.Face?>) {
        val width = bitmap.width
        val height = bitmap.height
        val eyesMidPoint = PointF()
        mFaces[0]!!.getMidPoint(eyesMidPoint)

        val midPointX = eyesMidPoint.x.toInt()
        val midPointY = eyesMidPoint.y.toInt()
        var bitmap1: Bitmap
        if (midPointX <= (width - midPointX) && midPointY <= (height - midPointY)) {
            bitmap1 = Bitmap.createBitmap(bitmap, 0, 0, midPointX * 2, midPointY * 2)
            bitmap.recycle()
        } else if (midPointX <= (width - midPointX) && midPointY > (height - midPointY)) {
            bitmap1 = Bitmap.createBitmap(
                bitmap,
                0,
                midPointY - (height - midPointY),
                midPointX * 2,
                (height - midPointY) * 2
            )
            bitmap.recycle()
        } else if (midPointX > (width - midPointX) && midPointY <= (height - midPointY)) {
            bitmap1 = Bitmap.createBitmap(
                bitmap,
                midPointX - (width - midPointX),
                0,
                (width - midPointX) * 2,
                midPointY * 2
            )
            bitmap.recycle()
        } else {
            bitmap1 = Bitmap.createBitmap(
                bitmap,
                midPointX - (width - midPointX),
                midPointY - (height - midPointY),
                (width - midPointX) * 2,
                (height - midPointY) * 2
            )
            bitmap.recycle()
        }
        val fileName = "face" + System.currentTimeMillis()
        val filePath = Constant.SD_CARD + File.separator + fileName + ".jpg"

        saveBitmap(bitmap1, filePath)
    }

    /**
     * 保存图片到sd卡里
     *
     * @param mBitmap  图片源
     * @param fileName 文件名
     */
    private fun saveBitmap(mBitmap: Bitmap, fileName: String) {
        // Writes a JPEG at quality 100. If the stream cannot be opened, the error is printed and
        // nothing is written, so no file may exist at the path afterwards.
        val f = File(fileName)
        // mkdirs creates any missing folders on the way.
        if (!f.getParentFile().exists()) {
            f.getParentFile().mkdirs()
        }
        var out: FileOutputStream? = null
        try {
            out = FileOutputStream(f)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }
        if (out != null) {
            try {
                mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                out.flush()
                out.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Front camera example: sensor orientation 270 and display rotation 0 give (270 + 0) % 360 =
     * 270, which is mirrored to (360 - 270) % 360 = 90. Back camera with orientation 90 and
     * rotation 90: (90 - 90 + 360) % 360 = 0.
     */
    private fun setCameraDisplayOrientation(
        activity: Activity,
        cameraId: Int, camera: Camera
    ) {
        val info: Camera.CameraInfo = Camera.CameraInfo()
        Camera.getCameraInfo(CameraUtil.openFrontCameraId()!!, info)
        val rotation: Int = activity.windowManager.defaultDisplay
            .rotation
        var degrees = 0
        when (rotation) {
            Surface.ROTATION_0 -> {
                degrees = 0
            }
            Surface.ROTATION_90 -> {
                degrees = 90
            }
            Surface.ROTATION_180 -> {
                degrees = 180
            }
            Surface.ROTATION_270 -> {
                degrees = 270
            }
        }
        var result: Int
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360
            result = (360 - result) % 360 // compensate the mirror
        } else {
            // back-facing
            result = (info.orientation - degrees + 360) % 360
        }
        camera.setDisplayOrientation(result)
    }

    /**
     * Posts the photo as "file" together with planId to the server's faceVerify endpoint. Whether
     * the reply says pass or fail, the file is deleted, captureTime is reset and the player
     * resumes; only isFaceSuccess and the toast differ. A network failure also deletes the file
     * and resets captureTime but leaves the player as it is. A path that is not a file only shows
     * a toast.
     */
    private fun compareImage(imageUrl: String) {
        val client = OkHttpClient()
        val builder = HttpUtils.doPost()
        val file = File(imageUrl)
        if (file.isFile) {
            val body = RequestBody.create(MediaType.parse("video/mpeg4"), file)
            //给Builder添加参数
            builder.addFormDataPart("file", file.name, body)
            builder.addFormDataPart("planId", planId)
            Log.d(TAG, "compare------------------------$captureCount")
            val request =
                Request.Builder()
                    .url("${Constant.getServerPath()}/user/faceVerify?${HttpUtils.doGet()}")
                    .post(builder.build())
                    .build()
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    captureTime = -1
                    file.delete()
                    runOnUiThread {
                        Toast.makeText(applicationContext, "验证失败", Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    // A reply that does not parse into a Sign throws through sign!! before any
                    // branch runs.
                    val sign =
                        CastUtils.cast<Sign>(JsonUtils.readValue(response!!.body()!!.string(),Sign::class.java))
                    when {
                        sign!!.status == Constant.VERIFY_SUCCESS -> {
                            file.delete()
                            captureTime = -1
                            isFaceSuccess = true
                            // play() posts to the main thread itself, so calling it from this
                            // OkHttp thread is fine.
                            play()
                            runOnUiThread {
                                tv_video_content.text = "请在观看视频过程中保持在线完成人脸认证"
                                Toast.makeText(
                                    applicationContext,
                                    "认证成功",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                        else -> {
                            file.delete()
                            isFaceSuccess = false
                            captureTime = -1
                            play()
                            runOnUiThread {
                                Toast.makeText(
                                    applicationContext,
                                    "认证失败",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }

                }
            })
        } else {
            Toast.makeText(
                this,
                "获取文件失败",
                Toast.LENGTH_SHORT
            ).show()
        }
    }


    /**
     * Pauses the player and opens the camera route with request code 1, so its result comes back
     * to onActivityResult. The planId comes from the current lesson entry, not from the intent.
     * CLEAR_TOP together with SINGLE_TOP reuses an instance of the target that is already on the
     * stack.
     */
    fun faceVerify() {
        pause()
        ARouter.getInstance().build("/tool/camera")
            .withString("planId", currentVideo(currentPosition).planId!!)
            .withFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP.or(Intent.FLAG_ACTIVITY_SINGLE_TOP))
            .navigation(this, 1)
    }

    /**
     * Called every second by the timer. Each response whose data.isValidTime is 1 adds one second
     * to planStudyDuration, and failures are ignored, so that counter holds the seconds the server
     * has confirmed. The response is handled on an OkHttp thread.
     */
    private fun verifyTime() {
        val client = OkHttpClient()
        val url = StringUtils.jointStr(
            Api.API_TRAINING_PLAN_STUDY_DURATION,
            "?planId=", planId,
            "&id=", courseId,
            HttpUtils.doGet()
        )
        Log.d("video", "verifyTime-------url=$url")
        val request = Request.Builder()
            .url(url)
            .get()
            .build()
        val call = client.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
            }

            override fun onResponse(call: Call, response: Response) {
                val body = response!!.body()!!
                val string = body.string()

                CastUtils.cast<VideoTime?>(JsonUtils.readValue(string, VideoTime::class.java))
                    ?.let {
                        planTime = it
                        if (it.data!!.isValidTime == 1) {
                            planStudyDuration++
                        }
                    }
            }
        })
    }
    /**
     * With end true it returns the remaining seconds, e.g. 600 - 540 = 60; otherwise it returns
     * watchTime unchanged.
     */
    fun time(end: Boolean, watchTime: Int, videoDuration: Int): Int {
        return if (end) {
            videoDuration - watchTime
        } else {
            watchTime
        }
    }
}
