/*
 * Runs a training lesson screen that lists the lessons of a plan and course, plays video lessons
 * in the GSY player or hands other lesson types to NovaFileActivity, and reports watch time to the
 * server. A front-camera preview runs alongside: each preview frame is converted to a rotated
 * bitmap and scanned for a face. When the progress listener reaches a verification point it sets
 * takePhoto, and the next large enough face is saved, downscaled and posted for comparison. Lesson
 * data lives in mData and is addressed through currentPosition, which every callback reads through
 * currentVideo. Network replies go to separate callback classes, and a FaceTimerTask ticks once a
 * second from onCreate until onDestroy.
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
import android.os.Bundle
import android.util.Log
import android.view.Surface
import android.view.SurfaceHolder
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager

import com.alibaba.android.arouter.launcher.ARouter
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack
import com.shuyu.gsyvideoplayer.utils.OrientationUtils
import com.gallaria.logistics.R
import com.gallaria.logistics.adapter.VideoAdapter
import com.gallaria.logistics.api.Api
import com.gallaria.logistics.base.BaseActivity
import com.gallaria.logistics.config.Constant
import com.gallaria.logistics.entity.VideoEntity
import com.gallaria.logistics.event.FileEvent
import com.gallaria.logistics.util.CameraUtil
import com.gallaria.logistics.util.HttpUtils
import com.gallaria.logistics.util.StringUtils
import com.gallaria.logistics.util.VideoUtils
import com.gallaria.logistics.widget.DrawView
import com.gallaria.logistics.widget.MultiStateView

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.ArrayList
import java.util.Timer

import kotlinx.android.synthetic.main.activity_nova_video.*

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Registered under this ARouter path so the screen can be opened by route as well as by explicit
 * Intent.
 */
@Route(path = ARouterImpl.ACTIVITY_TRAIN_NOVA_VIDEO)
class NovaVideoActivity : BaseActivity() {

    /**
     * Set in surfaceCreated and cleared by surfaceDestroyed or releaseCamera; onResume and
     * onDestroy touch the camera only while it is non-null.
     */
    var mCamera: Camera? = null
    var mCurrentCamIndex = 0

    /**
     * Verification points are computed only while this is not 2.
     */
    var state = 0
    /**
     * True between startPreview and stopPreview, so surfaceChanged knows whether it must stop the
     * running preview before restarting it.
     */
    var previewing = false
    private var courseId = ""
    private var lessonId = ""
    var planId = ""
    private var currentPauseTime: Int = 0
    var planStudyDuration = 0
    private var planDuration = 0
    private var currentVideoTime: Int = 0
    /**
     * Raised by the progress listener at a verification point and lowered by detectFace once a
     * face is captured, so each point yields at most one photo; detectFace reads it with !!.
     */
    var takePhoto:Boolean? = false

    private var surfaceHolder: SurfaceHolder? = null
    var timer: Timer? = null



    /**
     * Lesson list shared with the adapter; currentVideo, videoToken and the progress listener all
     * index it by position and throw if the index is out of range.
     */
    var mData: MutableList<VideoEntity.Video>? = ArrayList()
    var isExam: Boolean = false
    var isPassed: Boolean = false
    var mAdapter: VideoAdapter? = null

    var isFaceSuccess = false
    var captureTime = -1
    var captureCount: Int = 0
    var TAG: String = "videoAct"
    var count: Int = 0
    private var isSuccess:Boolean = false
    var currentPosition:Int = 0
    var isFaceShow = false
    var planSign:Int= 0

    /**
     * initData must run before initView, because initView immediately requests the lesson list
     * using planId and courseId.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nova_video)

        EventBus.getDefault().register(this)
        showTitle("视频学习")
        initData()
        initView()
    }

    /**
     * Each id is overwritten only when its extra is non-empty, so a missing id stays as the empty
     * string and goes into request URLs that way.
     */
    private fun initData() {
        if (!StringUtils.empty(intent.getStringExtra("PLAN_ID"))) {
            planId = intent.getStringExtra("PLAN_ID")!!
        }
        if (!StringUtils.empty(intent.getStringExtra("COURSE_ID"))) {
            courseId = intent.getStringExtra("COURSE_ID")!!
        }
        if (intent.hasExtra("PLAN_DURATION")){
            planDuration = intent.getIntExtra("PLAN_DURATION",0)
        }
        if (intent.hasExtra("planStudyDuration")){
            planStudyDuration = intent.getIntExtra("planStudyDuration",0)
        }

    }
    /**
     * The tick timer starts before the list, player and camera surface are set up, and it keeps
     * running for the life of the screen.
     */
    private fun initView() {
        //开始计时
        startTimer()

        mAdapter = VideoAdapter(this, mData)
        mAdapter?.setOnItemClickListener(object : VideoAdapter.OnItemClickListener {

            override fun onItemClick(v: View?, pos: Int) {
                // currentPosition is updated first because the token callback, the progress
                // listener and uploadVideoTime all resolve the lesson through
                // currentVideo(currentPosition).
                currentPosition = pos
                // videoToken then overwrites this with the item's lessonId field, so that value is
                // the one sent to the server.
                lessonId = currentVideo(currentPosition)?.id!!
                videoToken(currentPosition)
            }

            override fun onItemLongClick(v: View?, pos: Int) {

            }
        })

        rv_video.adapter = mAdapter
        rv_video.layoutManager = LinearLayoutManager(this)

        initVideoPlayer()
        videoData(false)

        initSurfaceView()
    }

    /**
     * The camera is not opened here; it opens only once the surface exists, in
     * SurfaceViewCallback.surfaceCreated.
     */
    private fun initSurfaceView() {
        //同理实现SurfaceHolder.Callback接口，并创建surfaceView的holder
        surfaceHolder = surfaceView.holder
        surfaceHolder!!.addCallback(SurfaceViewCallback())
        surfaceHolder!!.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)
    }

    /**
     * 视频数据
     */
    fun videoData(isRefresh: Boolean) {
        val client = OkHttpClient()
        val url = StringUtils.jointStr(Api.API_TRAINING_LESSON, "?planId=", planId, "&id=", courseId, "&page=1&size=1000", HttpUtils.doGet())
        Log.d(TAG, "videoData-------url=$url")
        val request = Request.Builder().url(url).get().build()
        client.newCall(request).enqueue(VideoDataCallback(this, isRefresh))
    }

    /**
     * 播放视频
     * @param videoEntity
     */
    private fun playVideo(videoEntity: VideoEntity.Video) {
        // The stream URL is built from the lesson token, so playVideo needs the token that
        // videoToken fetched.
        val path = Constant.serverPath + "vd/video/?path=" + videoEntity.token + HttpUtils.doGet()
        //判断能不能拖动
        if (videoEntity.watchDuration!! >= videoEntity.duration!!){
            video.setVisibleProgress(true)
            video.setIsTouchWigetFull(true)
            Log.d(TAG, "能拖动-------")
        }else{
            Log.d(TAG, "不能拖动-------")
            video.setVisibleProgress(false)
        }
        video.setUp(path,true,videoEntity.title)
        //直接播放
        video.startPlayLogic()
        // Playback resumes where the learner stopped: watchDuration is in seconds and seekTo takes
        // milliseconds, so 120 becomes 120000.
        if (!VideoUtils.isEnded(videoEntity.watchDuration!!, videoEntity.duration!!)) {
            video.seekTo((videoEntity.watchDuration!! * 1000).toLong())
        }
    }

    /**
     * 打开文件
     * @param video
     */
    private fun openFile(video: VideoEntity.Video) {
        // The file name gets an extension from lessonType: "pdf" gives .pdf, "word" gives .doc,
        // and any other type gives .jpeg.
        val title: String
        title = when (video.lessonType) {
            "pdf" -> video.title + ".pdf"
            "word" -> video.title + ".doc"
            else -> video.title + ".jpeg"
        }
        // The file screen gets the lesson's watch data and the verification count so it can track
        // its own study time.
        startActivity(Intent(this, NovaFileActivity::class.java)
                .putExtra("fileUrl", video.token)
                .putExtra("name", title)
                .putExtra("lessonId", video.lessonId)
                .putExtra("planId", video.planId)
                .putExtra("duration", video.duration)
                .putExtra("watchDuration", video.watchDuration)
                .putExtra("courseId", courseId)
                .putExtra("rzCount",currentVideo(currentPosition)?.rzCount))
    }

    private fun initVideoPlayer() {
        // 封面
        val overViewImage = ImageView(this)
        overViewImage.scaleType = ImageView.ScaleType.CENTER_CROP
        overViewImage.setImageResource(R.drawable.ic_default_image)
        video.setThumbImageView(overViewImage)

        //设置旋转
        val orientationUtils = OrientationUtils(this, video)

        //设置全屏按键功能,这是使用的是选择屏幕，而不是全屏
        video.fullscreenButton.setOnClickListener(OrientationClickListener(orientationUtils))
        // Fires as playback advances and decides when a face check is due; playPosition is in
        // milliseconds and is converted to seconds.
        video.setGSYVideoProgressListener { progress, secProgress, playPosition, duration ->
            Log.d("video_currentPosition", "" + VideoUtils.getSeconds(playPosition.toLong()))
            if (state != 2) {
                //认证次数
                val rzCount =currentVideo(currentPosition)?.rzCount
                //未播放完成时才计算验证时间
                if (rzCount!! != 0 && currentVideo(currentPosition)?.watchDuration!! < currentVideo(currentPosition)?.duration!!) {
                    currentVideoTime = VideoUtils.getSeconds(playPosition.toLong())
                    // Example: planStudyDuration 600, 130 s played, watchDuration 120 gives 600 +
                    // 130 − 120 + 10 = 620, which is tested as a multiple of the interval that
                    // VideoUtils.verifyTime derives from rzCount.
                    val currentTime = planStudyDuration + currentVideoTime - currentVideo(currentPosition)?.watchDuration!! + 10
                    val takePhoto = VideoUtils.isMultiple(currentTime, VideoUtils.verifyTime(currentVideo(currentPosition)?.rzCount!!))
                    Log.d(TAG, "总时长-------$currentTime")
                    if (takePhoto) {
                        Log.d(TAG, "开始验证-------$takePhoto")
                        // Qualified with this@NovaVideoActivity because the local val takePhoto
                        // shadows the field; without it only the local would change.
                        this@NovaVideoActivity.takePhoto = true
                        isFaceSuccess = false
                        captureTime = 0
                    }
                }
            }
        }
        video.setVideoAllCallBack(object : GSYSampleCallBack() {
            override fun onClickResume(url: String?, vararg objects: Any) {
                super.onClickResume(url, objects)
            }

            // On natural completion the full lesson duration is reported, so uploadVideoTime sends
            // duration minus the earlier watchDuration.
            override fun onAutoComplete(url: String?, vararg objects: Any) {
                super.onAutoComplete(url, objects)
                Log.d("video_onAutoComplete", video.currentPositionWhenPlaying.toString() + "")
                isSuccess = true
                uploadVideoTime(currentVideo(currentPosition)?.duration!!)
            }
        })
    }

    /**
     * Collects a handwritten signature; submit uploads it only if something was drawn (drawState),
     * otherwise it shows a toast and keeps the dialog open.
     */
    fun signDialog(){
        val dialogView = View.inflate(this@NovaVideoActivity, R.layout.dialog_draw_view, null)
        val dialog = AlertDialog.Builder(this@NovaVideoActivity)
                .setTitle(null)
                .setView(dialogView)
                .show()
        val btn_submit = dialogView.findViewById<Button>(R.id.btn_submit)
        val draw = dialogView.findViewById<DrawView>(R.id.draw)
        val btn_leave = dialogView.findViewById<Button>(R.id.btn_leave)
        val btn_clear = dialogView.findViewById<TextView>(R.id.btn_clear)
        draw?.reset()

        btn_leave.setOnClickListener(DismissClickListener(dialog)) //退出
        btn_clear.setOnClickListener(ResetClickListener(draw)) //清除画笔
        btn_submit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (draw!!.drawState) {
                    draw.saveBitmap()
                    signImage(draw.imageFile!!)
                    dialog?.dismiss()
                } else {
                    Toast.makeText(applicationContext, "请签名后再提交", Toast.LENGTH_SHORT).show()
                }
            }
        })

        // Touches outside the dialog do not close it, so it can only close through leave or a
        // successful submit.
        dialog.setCanceledOnTouchOutside(false)
        if (!isFinishing && dialog != null) {
            dialog.show()
        }
    }




    /**
     * Request code 1 comes from faceVerify and result code 100 means the check passed; every other
     * combination, including unrelated request codes, is handled as a failed check.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1 && resultCode == 100) {
            verifySuccess()
        } else {
            verifyFail()
        }
    }

    /**
     * 记录视频播放的时间
     * @param duration
     */
    private fun uploadVideoTime(duration: Int) {
        // The parameter is copied into a var so it can be clamped to the lesson duration; both
        // branches pick watchDuration as the baseline.
        var duration = duration
        //如果播放时长大于总时长,取总时长时间，否，自身播放时长
        val videoTime = if (duration > currentVideo(currentPosition)?.duration!!){
             duration = currentVideo(currentPosition)?.duration!!
             currentVideo(currentPosition)?.watchDuration!!
        }else{
            currentVideo(currentPosition)?.watchDuration!!
        }
        val time = duration - videoTime

        val client = OkHttpClient()
        val body = HttpUtils.doPost()
        // Math.abs keeps watchTime non-negative even when playback is behind the stored
        // watchDuration, e.g. 90 against 120 sends 30.
        val url = StringUtils.jointStr(Api.API_TRAINING_UPDATE_VIDEO_TIME, "?planId=", planId, "&courseId=", courseId, "&lessonId=", lessonId, "&watchTime=", Math.abs(time).toString(), HttpUtils.doGet())
        Log.d(TAG, "VideoTime-------url=$url")
        Log.d(TAG, "videoTimeData-------$time.toString()")
        val request = Request.Builder().url(url).post(body.build()).build()
        client.newCall(request).enqueue(UploadVideoTimeCallback(this))
    }

    /**
     * Never returns null in practice: a null list or a bad index throws instead of yielding null.
     */
    fun currentVideo(pos: Int): VideoEntity.Video? {
        return mData?.get(pos)!!
    }

    /**
     * 获取视频token
     * @param position
     */
    private fun videoToken(position: Int) {
        tv_video_title.text = mData?.get(position)?.title
        lessonId = mData?.get(position)?.lessonId!!
        if (ms_view_video != null) {
            ms_view_video.viewState = MultiStateView.ViewState.LOADING
        }
        val client = OkHttpClient()
        val request = Request.Builder()
                .url(Api.API_TRAINING_TOKEN + "?lessonId=" + lessonId + HttpUtils.doGet())
                .get()
                .build()
        client.newCall(request).enqueue(VideoTokenCallback(this, position))
    }

    /**
     * 播放视频或打开文件
     * @param result
     */
    fun initVideo(result: VideoEntity.Video) {
        if ("video" == result.lessonType) {
            playVideo(result)
        } else {
            openFile(result)
        }
    }

    /**
     * The player is paused on both onPause and onStop; it is resumed only in onResume.
     */
    override fun onPause() {
        super.onPause()
        GSYVideoManager.onPause()
    }

    /**
     * Restarts the camera preview if a camera is still open, alongside resuming the player.
     */
    override fun onResume() {
        super.onResume()
        if (mCamera != null) {
            mCamera!!.startPreview()
        }
        GSYVideoManager.onResume()
    }

    override fun onStop() {
        super.onStop()
        GSYVideoManager.onPause()
    }

    /**
     * A FileEvent, delivered on the main thread, reloads the lesson list as a refresh so updated
     * watch data shows.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: FileEvent) {
        videoData(true)
    }

    /**
     * The tick timer stops here; the camera is stopped and released if the surface callback has
     * not done so already.
     */
    override fun onDestroy() {
        super.onDestroy()
        timer?.cancel()
        if (mCamera != null) {
            mCamera!!.stopPreview()
            releaseCamera()
        }
        // Unregistering here pairs with the registration in onCreate, so no events reach the
        // screen after it is destroyed.
        GSYVideoManager.releaseAllVideos()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Nulling the field after release makes later null checks skip the released camera.
     */
    private fun releaseCamera() {
        if (mCamera != null) {
            mCamera!!.release()
            mCamera = null
        }
    }
    /**
     * Runs for every preview frame: the NV21 frame is encoded to JPEG at quality 80 and decoded as
     * RGB_565, the format android.media.FaceDetector requires.
     */
    fun getSurfacePic(data: ByteArray, params: Camera.Parameters) {
        val size = params.previewSize
        val image = YuvImage(data, ImageFormat.NV21, size.width, size.height, null)
        val stream = ByteArrayOutputStream()
        image.compressToJpeg(Rect(0, 0, size.width, size.height), 80, stream)
        val options = BitmapFactory.Options()
        options.inPreferredConfig = Bitmap.Config.RGB_565
        val bitmap = BitmapFactory.decodeByteArray(stream.toByteArray(), 0, stream.size(), options)

        rotateBitmap(bitmap)
    }
    /**
     * Rotating by 270 degrees swaps the sides, e.g. a 640×480 frame becomes 480×640, before face
     * detection.
     */
    private fun rotateBitmap(bmp: Bitmap) {
        var newBM: Bitmap? = null
        val m = Matrix()
        m.postRotate(270f)
        newBM = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
        detectFace(newBM)

    }

    /**
     * Looks for at most one face; with none found the frame is simply dropped.
     */
    private fun detectFace(picBitmap: Bitmap) {
        val maxFaceCount = 1
        val faceDetector = FaceDetector(picBitmap.getWidth(), picBitmap.getHeight(), maxFaceCount)
        val faces = arrayOfNulls<FaceDetector.Face>(maxFaceCount)
        var faceCount = faceDetector.findFaces(picBitmap, faces)
        if (faceCount > 0) {
            val myFace: FaceDetector.Face? = faces[0]
            val pointF: PointF = PointF()
            val eyeDistance = myFace?.eyesDistance()
            myFace?.getMidPoint(pointF)

            // The eye points are computed only for the log line below.
            val leftEyeX = pointF.x.toInt() - (eyeDistance?.div(2))!!
            val leftEyeY = pointF.y
            val leftEyePoint: Point = Point(leftEyeX.toInt(), pointF.y.toInt())
            val rightEyePoint: Point = Point((pointF.x.toInt() + eyeDistance!!.div(2)).toInt(), pointF.y.toInt())

            // A square of side twice the eye distance centred on the midpoint between the eyes
            // serves as the face area.
            val rect = Rect((pointF.x - eyeDistance.toInt()).toInt(), (pointF.y - eyeDistance.toInt()).toInt(), (pointF.x + eyeDistance.toInt()).toInt(), (pointF.y + eyeDistance.toInt()).toInt())
            Log.i(TAG, "左眼坐标 x = " + leftEyePoint.x.toString() + "y = " + leftEyePoint.y)
            //判断人脸面积，大于一定区域才截取人脸图片保存
            if (checkFace(rect) && takePhoto!!) {
                // Lowered before saving so later frames do not capture again for the same
                // verification point.
                takePhoto = false
                count++
                Log.d(TAG, "surfaceDestroyed-------$count")
                val currentTime:Long = System.currentTimeMillis()
                // Each capture gets a unique name from the current time in milliseconds, saved
                // under Constant.SD_CARD.
                val fileName:String = "face$currentTime"
                val filePath:String = Constant.SD_CARD + File.separator + fileName + ".jpg"
                //保存原人脸图片

                saveBitmap(picBitmap, filePath)

                //修改图片大小，并重新保存
                val options:BitmapFactory.Options
                options = BitmapFactory.Options()
                val height = options.outHeight
                val width = options.outWidth
                options.inJustDecodeBounds = false
                // A sample size of 2 halves each side, e.g. 480×640 is re-decoded as 240×320 and
                // written back over the same file.
                options.inSampleSize = 2
                // Nothing to decode when the photo could not be saved; the cycle's timeout then
                // takes over.
                val newBitmap = BitmapFactory.decodeFile(filePath, options) ?: return

                saveBitmap(newBitmap, filePath)
                // The downscaled file at the same path is what gets uploaded.
                compareImage(filePath)
            }
        }
    }

    /**
     * The square side is twice the eye distance, so an area of at least 10000 needs an eye
     * distance of about 50 px or more (100×100 = 10000).
     */
    private fun checkFace(rect: Rect): Boolean {
        val w = rect.width()
        val h = rect.height()
        val s = w * h
        Log.i(TAG, "人脸 宽w = " + w + "高h = " + h + "人脸面积 s = " + s)
        if (s < 10000) {
            Log.i(TAG, "无效人脸，舍弃.")
            Toast.makeText(this, "请将人脸对准屏幕", Toast.LENGTH_SHORT).show()
            return false
        }
        Log.i(TAG, "有效人脸，保存.")

        return true
    }

    /**
     * Ties the camera to the surface's life: it is opened on create, previewed on change and
     * released on destroy.
     */
    inner class SurfaceViewCallback : SurfaceHolder.Callback {
        val activity get() = this@NovaVideoActivity

        /**
         * The parameters are read once here, so getSurfacePic decodes every frame with this
         * preview size.
         */
        override fun surfaceCreated(holder: SurfaceHolder?) {
            mCamera = CameraUtil.openFrontCamera()
            val previewParams = mCamera!!.parameters
            val parameters = mCamera!!.parameters
            val focusModes = parameters.supportedFocusModes
            focusModes.contains("auto")
            //只在此处调用一次,或者也能够在surfaceChanged中调
            mCamera!!.setPreviewCallback(object : Camera.PreviewCallback {
                override fun onPreviewFrame(data: ByteArray, previewCamera: Camera) {
                    getSurfacePic(data,previewParams)

                }

            })
        }

        /**
         * Stopping before setPreviewDisplay avoids resetting the display on a running preview; the
         * display orientation is reapplied on every change.
         */
        override fun surfaceChanged(holder: SurfaceHolder?, format: Int, width: Int, height: Int) {
            if (previewing) {
                mCamera!!.stopPreview()
                previewing = false
            }
            mCamera!!.setPreviewDisplay(holder)
            mCamera!!.startPreview()
            previewing = true
            setCameraDisplayOrientation(this@NovaVideoActivity, mCurrentCamIndex, mCamera!!)
                }

        /**
         * After the release mCamera is null, so onDestroy and onResume skip the camera.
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
     * Example: a front camera with orientation 270 on an unrotated display gives (270 + 0) % 360 =
     * 270, then (360 − 270) % 360 = 90; a back camera at 90 with the display at 90 gives 0.
     */
    private fun setCameraDisplayOrientation(activity: Activity,
                                            cameraId: Int, camera: Camera) {
        var info = Camera.CameraInfo()
        Camera.getCameraInfo(CameraUtil.openFrontCameraId()!!, info);
        val rotation = activity.windowManager.defaultDisplay
                .rotation
        var degrees = 0
        when (rotation) {
            Surface.ROTATION_0 -> degrees = 0
            Surface.ROTATION_90 -> degrees = 90
            Surface.ROTATION_180 -> degrees = 180
            Surface.ROTATION_270 -> degrees = 270
        }

        var result: Int
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360
            result = (360 - result) % 360  // compensate the mirror
        } else {  // back-facing
            result = (info.orientation - degrees + 360) % 360
        }

        camera.setDisplayOrientation(result)
    }

     /*=============================================== 人脸比对 ================================================ **/

    private fun compareImage(imageUrl: String) {
        val client = OkHttpClient()
        val builder = HttpUtils.doPost()
        val file = File(imageUrl)
        if (file.isFile) {
            val body = RequestBody.create(MediaType.parse("video/mpeg4"), file)
            builder.addFormDataPart("file", file.getName(), body)
            builder.addFormDataPart("planId", planId)
            Log.d(TAG, "compare------------------------$captureCount")
            val request = Request.Builder()
                    .url(Constant.serverPath + "/user/faceVerify?" + HttpUtils.doGet())
                    .post(builder.build())
                    .build()
            client.newCall(request).enqueue(CompareImageCallback(this,file))
        } else {
            Toast.makeText(this, "获取文件失败", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Reports the current play position in seconds as watched time once a check passes.
     */
    fun verifySuccess() {
        //验证成功
        Toast.makeText(applicationContext, "认证成功", Toast.LENGTH_SHORT).show()
        uploadVideoTime(VideoUtils.getSeconds(video.currentPositionWhenPlaying.toLong()))
    }

    /**
     * Wrapped in runOnUiThread so the player and toast are touched on the main thread; it rewinds
     * 22000 ms, e.g. 30000 becomes 8000, and does not seek when the result is 0 or less.
     */
    private fun verifyFail() {
        runOnUiThread(Runnable {
            var currentPauseTime = video.currentPositionWhenPlaying - 22000
            Log.d(TAG, "currentPauseTime-------url=$currentPauseTime")
            Toast.makeText(applicationContext, "认证不通过", Toast.LENGTH_SHORT).show()
            if (currentPauseTime > 0) {
                video.seekTo(currentPauseTime.toLong())
            }
            video.startPlayLogic()
        })
    }


    /**
     * Pauses and remembers the position, then opens the camera route with request code 1 so the
     * outcome comes back through onActivityResult.
     */
    fun faceVerify() {
        video.onVideoPause()
        currentPauseTime = video.currentPositionWhenPlaying
        ARouter.getInstance()
                .build("/tool/camera")
                .withString("planId",currentVideo(currentPosition)?.planId!!)
                .withFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .navigation(this, 1)
    }

    /**
     * Writes the bitmap as JPEG at quality 100; if the stream cannot be opened, nothing is written
     * and only a stack trace is printed.
     */
    private fun saveBitmap(mBitmap: Bitmap, fileName: String) {
        val file = File(fileName)
        // mkdirs creates any missing folders on the way.
        if (!file.parentFile.exists()) {
            file.parentFile.mkdirs()
        }
        var fos: FileOutputStream? = null
        try {
            fos = FileOutputStream(file)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }

        if (null != fos) {
            try {
                mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                fos.flush()
                fos.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Schedules FaceTimerTask to run at once and then every 1000 ms on the Timer's own background
     * thread; onDestroy cancels it.
     */
    private fun startTimer() {
        if (null == timer) {
            timer = Timer()
        }
        if (timer != null) {
            timer!!.schedule(FaceTimerTask(this), 0, (1000 ).toLong())
        }
    }


    /**
     * Fetches the plan's study duration for the current plan and course; VerifyTimeCallback
     * handles the reply.
     */
    private fun verifyTime() {
        val client = OkHttpClient()
        val url = StringUtils.jointStr(Api.API_TRAINING_PLAN_STUDY_DURATION, "?planId=", planId, "&id=", courseId, HttpUtils.doGet())
        Log.d("video", "videourl-------url=$url")
        val request = Request.Builder().url(url).get().build()
        client.newCall(request).enqueue(VerifyTimeCallback(this))
    }

    /**
     * Uploads the saved signature image as the "userSing" multipart part for the current plan, and
     * passes the file on to SignImageCallback.
     */
    private fun signImage(imageFile: File) {
        val client = OkHttpClient()
        val body = HttpUtils.doPost()
        val image = RequestBody.create(MediaType.parse("video/mpeg"), imageFile)
        body.addFormDataPart("userSing", imageFile.name, image)
        val url = StringUtils.jointStr(Api.API_TRAINING_VIDEO_SIGN, "?planId=", planId, HttpUtils.doGet())
        val request = Request.Builder()
                .url(url)
                .post(body.build())
                .build()
        client.newCall(request).enqueue(SignImageCallback(this, imageFile))
    }
}
