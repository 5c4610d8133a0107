/*
 * Exercises the driver training flow end to end under Robolectric, against the in-process
 * Backend.server, whose JSON db the tests read and edit to set up each case. The tests cover the
 * study entry and its face check, the plan tabs and plan detail, course and lesson screens
 * (in-house video, third-party web player, documents), signatures, and the exam with its result
 * screen. Small helpers open activities with extras, lay out RecyclerView rows, draw a stroke on a
 * DrawView and act as the camera by writing photo bytes where the screen asked. Screens that run a
 * timer have it cancelled at the end of each test.
 */
package com.gallaria.logistics

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.Log
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.gallaria.logistics.activitves.*
import com.gallaria.logistics.api.Api
import com.gallaria.logistics.config.Constant
import com.gallaria.logistics.event.ExamEvent
import com.gallaria.logistics.entity.Study
import com.gallaria.logistics.fragment.PlaceholderFragment
import com.gallaria.logistics.util.HttpUtils
import com.gallaria.logistics.util.SharedPreferencesUtils
import com.gallaria.logistics.video.NovaSampleVideo
import com.gallaria.logistics.widget.DrawView
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.TimerTask

@RunWith(AppTestRunner::class)
class TrainingTest {
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())
    /**
     * Returns the live JsonObject of plan `id` from user u1's list in the backend db, so
     * addProperty or remove on it changes what the server holds; first throws
     * NoSuchElementException if the id is missing.
     */
    private fun plan(id: String) = Backend.server.db["trainingPlans"].asJsonObject["u1"].asJsonArray.map { it.asJsonObject }.first { it["id"].asString == id }
    /**
     * Searches the lessons of every course in plan p and returns the live lesson object with that
     * id.
     */
    private fun lesson(p: String, id: String) = plan(p)["courses"].asJsonArray.flatMap { it.asJsonObject["lessons"].asJsonArray }.map { it.asJsonObject }.first { it["id"].asString == id }
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun <T : Activity> open(c: Class<T>, vararg extras: Pair<String, Any>): T =
        Robolectric.buildActivity(c, Intent(RuntimeEnvironment.getApplication(), c).apply {
            // Int values become int extras and everything else is stored as its string form, so
            // receivers that call getIntExtra only see the Int values; for example 1200 is sent as
            // an int, while a Boolean would arrive as the string "true".
            extras.forEach { (k, v) -> if (v is Int) putExtra(k, v) else putExtra(k, v.toString()) }
        }).setup().get()

    /** Lays the list out (the test has no frames) and returns row i. */
    private fun RecyclerView.row(i: Int): View {
        // The 1080 by 5000 exact size is enough to bind the rows the tests use; a row that is not
        // laid out has no holder, and the `!!` then fails the test.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 5000)
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * Advances the paused main looper's clock by ms and runs every task that falls due in that
     * window.
     */
    private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * A DOWN and then a MOVE at the same point (20, 20), each dispatched through the view's touch
     * handling, form the stroke the signing tests draw.
     */
    private fun sign(draw: DrawView) = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE).forEach { draw.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 20f, 20f, 0)) }

    /** The camera as a device: writes bytes where the screen asked and answers RESULT_OK. */
    private fun shoot(screen: Activity, bytes: ByteArray) {
        // The screen must start the camera for a result with an EXTRA_OUTPUT Uri; the bytes go to
        // the file of that Uri's last segment under Constant.SD_CARD, and RESULT_OK is sent with
        // no data intent, so the screen has to read the photo from that file.
        screen.findViewById<View>(R.id.btn_take_photo).performClick()
        val shot = shadowOf(screen).nextStartedActivityForResult.intent
        File(Constant.SD_CARD, shot.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment!!).writeBytes(bytes)
        shadowOf(screen).receiveResult(shot, Activity.RESULT_OK, null)
    }

    @Before
    fun signIn() {
        driverSession()
        // The leader user u1 starts with no attachments, which is why the first tap on study asks
        // for a profile photo.
        SharedPreferencesUtils("nova_leader").put("user", """{"data":{"id":"u1","attachments":[]}}""")
    }

    @Test
    fun studyNeedsProfilePhotoThenFaceMatch() {
        // Camera and storage permissions are granted up front so that permission checks do not
        // stop the camera flow.
        app.grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        var home = open(MainActivity::class.java)
        // The wait ends only once the home screen has stored the server's copy of u1, which
        // contains the phone number.
        until { SharedPreferencesUtils("nova_leader").getString("user")!!.contains("13800000001") }
        home.findViewById<View>(R.id.ll_main_study).performClick()
        assertEquals("请上传个人照片", toast())
        assertEquals(UserInfoActivity::class.java.name, started().component!!.className)

        // The face photo is uploaded straight to the backend as certificate type 3 with code 5,
        // bypassing the UI; the camera tests later compare shots against these bytes, all equal to
        // 7.
        val face = ByteArray(64) { 7 }
        OkHttpClient().newCall(Request.Builder().url(Constant.getServerPath() + "/driver/reportCertificate")
            .post(HttpUtils.doPost().addFormDataPart("type", "3").addFormDataPart("code", "5").addFormDataPart("file", "me.jpg", face.toRequestBody()).build()).build()).execute().close()
        home = open(MainActivity::class.java)
        // A reopened home must refresh the stored user until it includes the new certificate's
        // code.
        until { SharedPreferencesUtils("nova_leader").getString("user")!!.contains("\"5\"") }
        home.findViewById<View>(R.id.ll_main_study).performClick()
        val check = shadowOf(home).nextStartedActivityForResult
        assertEquals(1, check.requestCode)
        val camera = Robolectric.buildActivity(FaceCameraActivity::class.java, check.intent).setup().get()
        // A shot whose bytes differ from the uploaded face must fail: a toast, a retry status, and
        // the camera stays open.
        shoot(camera, ByteArray(64) { 1 })
        until { toast() == "认证失败" }
        assertEquals("验证失败，请重新拍照", camera.findViewById<TextView>(R.id.tv_status).text)
        assertFalse(camera.isFinishing)
        shoot(camera, face)
        until { camera.isFinishing }
        // A matching shot finishes the camera with result code 100, which is the code the home
        // then receives to open StudyActivity.
        assertEquals(100, shadowOf(camera).resultCode)
        // Clearing the earlier starts makes started() return the StudyActivity intent and not the
        // UserInfoActivity one.
        app.clearNextStartedActivities()
        shadowOf(home).receiveResult(check.intent, 100, null)
        assertEquals(StudyActivity::class.java.name, started().component!!.className)
    }

    private fun tabs(): Pair<StudyTabActivity, (Int) -> PlaceholderFragment> {
        val tabs = open(StudyTabActivity::class.java)
        // The function sets the pager page and then finds that page's fragment by
        // FragmentPagerAdapter's "android:switcher:<pager id>:<index>" tag, waiting until its list
        // has loaded.
        return tabs to { i ->
            tabs.findViewById<ViewPager>(R.id.view_pager).currentItem = i
            (tabs.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.view_pager}:$i") as PlaceholderFragment)
                .also { f -> until { f.mData!!.isNotEmpty() } }
        }
    }

    @Test
    fun planTabsKeepTheirFilterAfterAnEventAndTakeRepliesAfterTheirViewWent() {
        EventBus.getDefault().postSticky(ExamEvent(80)) // an exam was submitted before the tabs open
        val shown = mutableListOf<List<String?>>()
        lateinit var tabs: StudyTabActivity
        synchronized(Backend.server) { // the plan lists wait for the server meanwhile
            tabs = open(StudyTabActivity::class.java)
            val pager = tabs.findViewById<ViewPager>(R.id.view_pager)
            fun tab(i: Int) = tabs.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.view_pager}:$i") as PlaceholderFragment
            val inProgress = tab(1)
            // The observer records the in-progress tab's ids every time its adapter reports a full
            // change.
            inProgress.requireView().findViewById<RecyclerView>(R.id.rv_study).adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                override fun onChanged() { shown += inProgress.mData!!.map { it.id } }
            })
            pager.setCurrentItem(3, false) // the first two tabs lose their views
            // Tab 0 has lost its view before any plan reply has arrived, so its reply must still
            // be stored without a view.
            assertNull(tab(0).view)
        }
        val all = tabs.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.view_pager}:0") as PlaceholderFragment
        // Tab 0 must end up with all four plans, and the in-progress tab must have been notified
        // twice, each time showing only p1, so the sticky event did not drop its filter.
        until { all.mData!!.size == 4 && shown.size == 2 }
        assertEquals(listOf(listOf<String?>("p1"), listOf<String?>("p1")), shown)
    }

    private fun detail(row: Int): StartStudyActivity {
        // The tapped row of the All tab must start StartStudyActivity, which is then built from
        // that intent.
        tabs().second(0).requireView().findViewById<RecyclerView>(R.id.rv_study).row(row).performClick()
        return Robolectric.buildActivity(StartStudyActivity::class.java, started()).setup().get()
    }

    @Test
    fun plansByStateOpenTheirDetailUnlessExpired() {
        open(StudyActivity::class.java).findViewById<View>(R.id.iv_study).performClick()
        assertEquals(StudyTabActivity::class.java.name, started().component!!.className)
        val tab = tabs().second
        // Tabs 1 to 3 each hold one plan, and tab 0 holds all four in server order.
        assertEquals(listOf("p1"), tab(1).mData!!.map { it.id })
        assertEquals(listOf("p3"), tab(2).mData!!.map { it.id })
        assertEquals(listOf("p4"), tab(3).mData!!.map { it.id })
        val all = tab(0)
        assertEquals(listOf("p1", "p2", "p3", "p4"), all.mData!!.map { it.id })
        val list = all.requireView().findViewById<RecyclerView>(R.id.rv_study)
        // Row 3 is p4; tapping it only shows the expired toast, and the next start checked is the
        // one made by row 0.
        list.row(3).performClick()
        assertEquals("已过期", toast())
        list.row(0).performClick()
        val detail = started()
        assertEquals(StartStudyActivity::class.java.name, detail.component!!.className)
        assertEquals("p1", detail.getParcelableExtra<Study.Result>("study")!!.id)
    }

    @Test
    fun planDetailShowsProgressAndLeadsToExamOrCourses() {
        // 1200 seconds is shown as "20分钟0秒", 20 minutes and 0 seconds, for both the used time and
        // the plan time.
        plan("p1").addProperty("studyDuration", 1200)
        var detail = detail(0)
        fun text(id: Int) = detail.findViewById<TextView>(id).text.toString()
        assertEquals(listOf("20分钟0秒", "20分钟0秒", "是", "60分", "30分钟", "开始考试"),
            listOf(R.id.tv_study_use_time, R.id.tv_plan_time, R.id.tv_exam, R.id.tv_socre, R.id.tv_exam_time, R.id.btn_study_start).map(::text))
        detail.findViewById<View>(R.id.btn_study_start).performClick()
        var next = started()
        assertEquals(PaperInfoActivity::class.java.name, next.component!!.className)
        assertEquals("p1", next.getStringExtra("PLAN_ID"))

        // Row 2 is p3, which already has a passing score of 80, so its button leads to the course
        // list and not to the exam.
        detail = detail(2)
        assertEquals(listOf("15分钟0秒", "得分80,考试通过啦！", "继续学习"), listOf(R.id.tv_study_use_time, R.id.tv_pass, R.id.btn_study_start).map(::text))
        detail.findViewById<View>(R.id.btn_study_start).performClick()
        next = started()
        assertEquals(CourseActivity::class.java.name, next.component!!.className)
        assertEquals("p3", next.getStringExtra("PLAN_ID"))
    }

    @Test
    fun planDetailOpenedAfterAnExamKeepsItsOwnScore() {
        val exam = open(PaperInfoActivity::class.java, "PLAN_ID" to "p1")
        until { exam.findViewById<TextView>(R.id.tv_exam_count).text == "共5题" }
        // Backing out of an exam with no answers and confirming submits it, and the result intent
        // carries the score "0".
        exam.onBackPressed()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_yes).performClick()
        assertEquals("0", started().getStringExtra("score"))
        // The exam event for p1 must not overwrite p3's own score, and EventBus must log no error
        // while delivering it.
        assertEquals("得分80,考试通过啦！", detail(2).findViewById<TextView>(R.id.tv_pass).text)
        assertTrue(ShadowLog.getLogsForTag("EventBus").none { it.type == Log.ERROR })
    }

    @Test
    fun courseListOpensTheLessonScreenOfItsSource() {
        val courses = open(CourseActivity::class.java, "PLAN_ID" to "p1")
        val list = courses.findViewById<RecyclerView>(R.id.rv_course)
        // Row 0's time pairs the 1200-second plan duration with the 300 seconds studied, shown as
        // "20分钟0秒/5分钟0秒".
        until { courses.mData!!.size == 2 }
        assertEquals("20分钟0秒/5分钟0秒", list.row(0).findViewById<TextView>(R.id.tv_course_time).text)
        list.row(0).performClick()
        val nova = started()
        assertEquals(NovaVideoActivity::class.java.name, nova.component!!.className)
        assertEquals(listOf("p1", "c1", 1200, 300), listOf(nova.getStringExtra("PLAN_ID"), nova.getStringExtra("COURSE_ID"),
            nova.getIntExtra("PLAN_DURATION", 0), nova.getIntExtra("planStudyDuration", 0)))
        // Row 1 is course c2, which opens the web-player screen instead of the in-house video
        // screen.
        list.row(1).performClick()
        val web = started()
        assertEquals(WebViewVideoActivity::class.java.name, web.component!!.className)
        assertEquals("c2", web.getStringExtra("COURSE_ID"))
    }

    /** Opens the in-house lessons of p1/c1 and taps lesson row i. */
    private fun nova(plan: String = "p1", course: String = "c1", row: Int = 0): NovaVideoActivity {
        // The extras are the same values the course list sends for c1: a plan duration of 1200 and
        // 300 seconds studied.
        val screen = open(NovaVideoActivity::class.java, "PLAN_ID" to plan, "COURSE_ID" to course, "PLAN_DURATION" to 1200, "planStudyDuration" to 300)
        until { screen.mData!!.isNotEmpty() }
        // A row of -1 opens the lesson list without tapping any lesson.
        if (row >= 0) screen.findViewById<RecyclerView>(R.id.rv_video).row(row).performClick()
        return screen
    }

    @Test
    fun lessonVideoPlaysFromWatchedPositionAndCompletionCountsTime() {
        val detail = detail(0)
        val screen = nova()
        val video = screen.findViewById<NovaSampleVideo>(R.id.video)
        // The url is set only after a lesson token has come back from the server.
        until { video.url != null }
        val token = Backend.server.table("trainingTokens").last().asJsonObject["token"].asString
        // The url is built from the server path, "vd/video/?path=", the last token the backend
        // issued and the suffix from HttpUtils.doGet().
        assertEquals(Constant.serverPath + "vd/video/?path=" + token + HttpUtils.doGet(), video.url)
        later(600)
        // The video reports a 600,000 ms length; playback is then expected at 300,000 ms, which is
        // 300 seconds and equal to the planStudyDuration extra.
        video.reportPrepared(600_000)
        assertEquals(300_000, video.currentPositionWhenPlaying)
        // On completion the full 600 seconds are credited to both the plan and lesson l1, and the
        // detail screen opened earlier updates to "10分钟0秒".
        video.reportCompletion()
        until { toast() == "播放时间更新成功" }
        assertEquals(600, plan("p1")["studyDuration"].asInt)
        assertEquals(600, lesson("p1", "l1")["watchDuration"].asInt)
        until { detail.findViewById<TextView>(R.id.tv_study_use_time).text == "10分钟0秒" }
        // The timer is cancelled so that its ticks do not carry into other tests.
        screen.timer!!.cancel()
    }

    @Test
    fun faceCheckWithoutAFaceGoesToTheCameraScreenAndAMatchCredits() {
        val screen = nova()
        val video = screen.findViewById<NovaSampleVideo>(R.id.video)
        until { video.url != null }
        later(600)
        video.reportPrepared(600_000)
        // Reporting progress at 590,000 ms, 590 seconds, must trigger a face check; with no face
        // result at hand the screen starts FaceCameraActivity for a result.
        video.reportProgress(590_000)
        val check = until(15) { shadowOf(screen).peekNextStartedActivityForResult() != null }.let { shadowOf(screen).nextStartedActivityForResult }
        assertEquals(FaceCameraActivity::class.java.name, check.intent.component!!.className)
        assertEquals("p1", check.intent.getStringExtra("planId"))
        // Result 100 counts as a match, and the 590 seconds are then credited to lesson l1 and to
        // the plan.
        shadowOf(screen).receiveResult(check.intent, 100, null)
        until { lesson("p1", "l1")["watchDuration"].asInt == 590 }
        assertEquals(590, plan("p1")["studyDuration"].asInt)
        screen.timer!!.cancel()
    }

    private fun web(): Pair<WebViewVideoActivity, WebViewVideoActivity.JsInteration> {
        val screen = open(WebViewVideoActivity::class.java, "PLAN_ID" to "p1", "COURSE_ID" to "c2", "PLAN_DURATION" to 1200)
        val page = shadowOf(screen.findViewById<android.webkit.WebView>(R.id.video_web))
        until { page.lastLoadedUrl?.contains("player/index.html") == true }
        val token = Backend.server.table("trainingTokens").last().asJsonObject["token"].asString
        // The player page's url carries the latest token, uid u1 and hide=1; the page's JavaScript
        // bridge is registered as "nativePlayer".
        assertEquals(Constant.VIDEO_PLAY_PATH + "token=$token&uid=u1&hide=1", page.lastLoadedUrl)
        return screen to page.getJavascriptInterface("nativePlayer") as WebViewVideoActivity.JsInteration
    }

    @Test
    fun thirdPartyLessonSendsWatchedTimeAndAskForSignatureAtTheEnd() {
        // With a plan duration of 900 and no exam, the 600 seconds watched must fill the plan's
        // studyDuration to 900 and then bring up the signature dialog.
        plan("p1").addProperty("planDuration", 900)
        plan("p1").addProperty("isExam", false)
        val (screen, player) = web()
        player.updateTime("1")
        player.sign("600")
        until { ShadowDialog.getLatestDialog() != null }
        assertEquals(600, lesson("p1", "l4")["watchDuration"].asInt)
        assertEquals(900, plan("p1")["studyDuration"].asInt)
        val dialog = ShadowDialog.getLatestDialog()
        sign(dialog.findViewById(R.id.draw))
        dialog.findViewById<View>(R.id.btn_save_sign_img).performClick()
        until { toast() == "签名成功" }
        assertEquals(1, plan("p1")["issign"].asInt)
        screen.timer!!.cancel()
    }

    @Test
    fun thirdPartyFaceCheckTimesOutToTheCameraScreenAndAFailureRewinds() {
        val (screen, player) = web()
        (1..599).forEach { player.updateTime("$it") }
        val check = until(15) { shadowOf(screen).peekNextStartedActivityForResult() != null }.let { shadowOf(screen).nextStartedActivityForResult }
        assertEquals("p1", check.intent.getStringExtra("planId"))
        // A cancelled camera counts as a failed check: a toast, and then a seek to 586 in the
        // player.
        shadowOf(screen).receiveResult(check.intent, Activity.RESULT_CANCELED, null)
        assertEquals("认证不通过", toast())
        assertEquals("javascript:seek('586')", shadowOf(screen.findViewById<android.webkit.WebView>(R.id.video_web)).lastLoadedUrl)
        screen.timer!!.cancel()
    }

    /** Taps document lesson row i of p1/c1 and opens the file screen the app started. */
    private fun document(row: Int): Pair<NovaVideoActivity, NovaFileActivity> {
        val screen = nova(row = row)
        val open = started()
        shadowOf(screen).nextStartedActivityForResult // the same start, listed again for the camera's result
        assertEquals(NovaFileActivity::class.java.name, open.component!!.className)
        // The file screen is built from the intent that the lesson tap started.
        return screen to Robolectric.buildActivity(NovaFileActivity::class.java, open).setup().get()
    }

    @Test
    fun documentLessonCountsItsTimeChecksTheFaceAndCreditsIt() {
        // With 298 seconds already watched, the document screen shows a target of 300 seconds and
        // asks for a face check once it has counted up to it.
        lesson("p1", "l3").addProperty("watchDuration", 298)
        val (screen, file) = document(2)
        assertEquals("观看时长：300秒", file.findViewById<TextView>(R.id.tv_duration).text)
        val check = until(15) { shadowOf(file).peekNextStartedActivityForResult() != null }.let { shadowOf(file).nextStartedActivityForResult }
        // The document is saved under SD_CARD with the lesson's title and a .doc extension, and
        // the reader's first child shows that file name.
        assertTrue(File(Constant.SD_CARD, "驾驶员安全操作规程.doc").readText().startsWith("word l3"))
        val reader = file.findViewById<ViewGroup>(R.id.container).getChildAt(0) as ViewGroup
        assertEquals("驾驶员安全操作规程.doc", (reader.getChildAt(0) as TextView).text)
        assertEquals(FaceCameraActivity::class.java.name, check.intent.component!!.className)
        // Result 100 credits 300 seconds, first in the lesson list and then on the server.
        shadowOf(file).receiveResult(check.intent, 100, null)
        until { screen.mData!!.any { it.id == "l3" && it.watchDuration == 300 } }
        assertEquals(300, lesson("p1", "l3")["watchDuration"].asInt)
        file.timer!!.cancel()
        screen.timer!!.cancel()
    }

    @Test
    fun documentLessonSentToTheBackgroundNearItsTargetStillAsksForTheFace() {
        lesson("p1", "l3").addProperty("watchDuration", 296)
        val screen = nova(row = 2)
        val open = started()
        shadowOf(screen).nextStartedActivityForResult
        val controller = Robolectric.buildActivity(NovaFileActivity::class.java, open).setup()
        val file = controller.get()
        // Starting from 296, one tick shows 297.
        until { file.findViewById<TextView>(R.id.tv_time).text == "已观看时长：297秒" }
        controller.pause().stop()
        until { ShadowLog.getLogsForTag("nova_pause").count { it.msg == "true" } >= 5 } // five ticks in the background
        controller.restart().resume()
        val check = until(15) { shadowOf(file).peekNextStartedActivityForResult() != null }.let { shadowOf(file).nextStartedActivityForResult }
        assertEquals(FaceCameraActivity::class.java.name, check.intent.component!!.className)
        // Five background ticks from 297 would give 302, yet the counter shows 300, so it stops at
        // the target.
        assertEquals("已观看时长：300秒", file.findViewById<TextView>(R.id.tv_time).text)
        file.timer!!.cancel()
        screen.timer!!.cancel()
    }

    @Test
    fun documentOfATypeTheReaderCannotOpenCountsNoTime() {
        lesson("p1", "l2").addProperty("lessonType", "image") // opened as a .jpeg
        val (screen, file) = document(1)
        // A document the reader cannot open still gets one child in the container, but
        // mReaderOpened stays false and no timer is created, so no time is counted.
        until { file.findViewById<ViewGroup>(R.id.container).childCount == 1 }
        assertTrue(File(Constant.SD_CARD, "危险货物道路运输规则.jpeg").isFile)
        assertFalse(file.mReaderOpened)
        assertNull(file.timer)
        screen.timer!!.cancel()
    }

    @Test
    fun finishedPlanIsSignedOnThePadAndEmptySignatureIsRefused() {
        // With issign set to 0, the finished plan p3 shows the signing pad as soon as its lesson
        // list opens.
        plan("p3").addProperty("issign", 0)
        val screen = nova("p3", "c4", -1)
        until { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog()
        val draw = dialog.findViewById<DrawView>(R.id.draw)
        val submit = dialog.findViewById<Button>(R.id.btn_submit)
        // Submitting before drawing is refused with a toast.
        submit.performClick()
        assertEquals("请签名后再提交", toast())
        sign(draw)
        // Clearing the pad resets drawState, so the stroke has to be drawn again before
        // submitting.
        dialog.findViewById<View>(R.id.btn_clear).performClick()
        assertFalse(draw.drawState)
        sign(draw)
        submit.performClick()
        until { toast() == "签名成功" }
        assertEquals(1, plan("p3")["issign"].asInt)
        // A successful submit sets issign to 1 and leaves an uploaded file whose key ends in
        // sign.png.
        assertTrue(Backend.server.files.keys.any { it.endsWith("sign.png") })
        screen.timer!!.cancel()
    }

    @Test
    fun signatureAcceptedWithAnUnreadableReplyIsReportedAsFailed() {
        val screen = nova(row = -1)
        // A small file at sign.png is written for the callback to hold.
        val image = File(Constant.SD_CARD, "sign.png").apply { writeText("png") }
        val call = OkHttpClient().newCall(Request.Builder().url(Api.API_TRAINING_VIDEO_SIGN).build())
        val toasts = ShadowToast.shownToastCount()
        // Both replies are HTTP 200, but neither an empty body nor an HTML body can be read, so
        // each one must give a failure toast, two in all.
        for (body in listOf("", "<html>")) {
            SignImageCallback(screen, image).onResponse(call, Response.Builder().request(call.request()).protocol(Protocol.HTTP_1_1)
                .code(200).message("OK").body(body.toResponseBody()).build())
        }
        until { ShadowToast.shownToastCount() == toasts + 2 }
        assertEquals("签名失败", toast())
        // The signature image is kept on disk after both failures.
        assertTrue(image.isFile)
        screen.timer!!.cancel()
    }

    @Test
    fun lessonTokenRefusedByTheServerIsReported() {
        plan("p2").remove("courses") // the server then fails (500) every token request
        val screen = nova()
        // The failed token request must surface as the "服务出错啦" toast.
        until { toast() == "服务出错啦" }
        screen.timer!!.cancel()
    }

    @Test
    fun aRecycledLessonRowShowsItsOwnState() {
        val screen = nova(row = -1)
        val adapter = screen.mAdapter!!
        // Binding the same holder first to l2 and then to l1 checks that each bind sets the state
        // text again and does not keep the previous lesson's text.
        val row = adapter.createViewHolder(screen.findViewById<RecyclerView>(R.id.rv_video), 0)
        adapter.bindViewHolder(row, 1) // l2: no face checks
        assertEquals("未认证", row.tvVideoState!!.text.toString())
        adapter.bindViewHolder(row, 0) // l1: five face checks, not signed
        assertEquals("", row.tvVideoState!!.text.toString())
        screen.timer!!.cancel()
    }

    @Test
    fun lessonScreensStopTheirTimersWhenLeft() {
        for (cls in listOf(NovaVideoActivity::class.java, WebViewVideoActivity::class.java)) {
            val screen = Robolectric.buildActivity(cls, Intent(RuntimeEnvironment.getApplication(), cls)
                .putExtra("PLAN_ID", "p1").putExtra("COURSE_ID", if (cls == NovaVideoActivity::class.java) "c1" else "c2")).setup()
            val timer = screen.get().let { if (it is NovaVideoActivity) it.timer else (it as WebViewVideoActivity).timer }!!
            screen.pause().stop().destroy()
            // a cancelled timer takes no more tasks
            assertThrows(IllegalStateException::class.java) { timer.schedule(object : TimerTask() { override fun run() {} }, 0) }
        }
    }

    @Test
    fun examIsAnsweredScoredAndSubmitted() {
        val screen = Robolectric.buildActivity(PaperInfoActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), PaperInfoActivity::class.java).putExtra("PLAN_ID", "p1")).setup()
        val exam = screen.get()
        until { exam.findViewById<TextView>(R.id.tv_exam_count).text == "共5题" }
        // The countdown starts from a 30-minute exam time, so the first tick reads 29 minutes
        // remaining.
        until { exam.findViewById<TextView>(R.id.tv_time).text.startsWith("剩余时间：29分钟") }
        screen.pause().stop() // to the background and back: the countdown goes on
        shadowOf(Looper.getMainLooper()).idle()
        val used = exam.time
        screen.restart().resume()
        // Time spent in the background must not stop exam.time from growing after the screen
        // resumes.
        until { exam.time > used }
        exam.onBackPressed()
        val ask = ShadowDialog.getLatestDialog()
        assertEquals("提交试卷", ask.findViewById<TextView>(R.id.tv_title).text)
        // Declining the submit dialog keeps the exam open so it can still be answered.
        ask.findViewById<View>(R.id.btn_no).performClick()
        val next = exam.findViewById<Button>(R.id.btn_next)
        // Answers for the five questions: two single choices, a multiple choice of A, B and C, and
        // two true/false questions; after the last one the next button reads "提交试卷".
        listOf(listOf(R.id.option_c), listOf(R.id.option_b), listOf(R.id.cb_a, R.id.cb_b, R.id.cb_c), listOf(R.id.option_false), listOf(R.id.option_true))
            .forEach { q -> q.forEach { exam.findViewById<View>(it).performClick() }; next.performClick() }
        assertEquals("提交试卷", next.text)
        plan("p1").addProperty("records", 0) // the server fails (500) on this first submission
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_yes).performClick()
        // The test waits for the failed submission's dialog to close before retrying.
        until { !ShadowDialog.getLatestDialog().isShowing }
        plan("p1").remove("records")
        exam.onBackPressed() // submitted again
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_yes).performClick()
        val result = started()
        assertEquals(PaperResultActivity::class.java.name, result.component!!.className)
        // A score of 80 against a pass mark of 60 is passed to the result screen, and the server
        // stores 80 as the plan's points.
        assertEquals(listOf("p1", "80", "60"), listOf("planId", "score", "passPoints").map { result.getStringExtra(it) })
        assertEquals(80, plan("p1")["points"].asInt)
    }

    @Test
    fun examCopesWithAPlanWithoutPaperAndAShortMultipleChoice() {
        val none = open(PaperInfoActivity::class.java, "PLAN_ID" to "p2")
        // Plan p2 has no paper, so the exam screen closes itself.
        until { none.isFinishing }
        // Removing option index 3 from questions 1 and 2 leaves them with three options each.
        for (q in 1..2) plan("p1")["paper"].asJsonObject["questions"].asJsonArray[q].asJsonObject["options"].asJsonArray.remove(3)
        val exam = open(PaperInfoActivity::class.java, "PLAN_ID" to "p1")
        until { exam.findViewById<TextView>(R.id.tv_exam_count).text == "共5题" }
        exam.findViewById<View>(R.id.btn_next).performClick() // a single choice of three after one of four
        // After a question with four options, the three-option single choice must hide option D.
        assertEquals(View.GONE, exam.findViewById<View>(R.id.option_d).visibility)
        exam.findViewById<View>(R.id.btn_next).performClick()
        assertEquals("C:灯光信号", exam.findViewById<TextView>(R.id.cb_c).text)
        // The three-option multiple choice must relabel its third box "C:灯光信号" and hide box D.
        assertEquals(View.GONE, exam.findViewById<View>(R.id.cb_d).visibility)
    }

    /**
     * Opens the result screen for plan p1, passing every value as a string extra, the score
     * included.
     */
    private fun result(score: String) = open(PaperResultActivity::class.java, "planId" to "p1", "score" to score, "time" to "5分钟0秒", "name" to "考试", "passPoints" to "60")

    @Test
    fun examResultOffersSigningOnPassAndAnotherTryOnFail() {
        val failed = result("40")
        val retry = failed.findViewById<Button>(R.id.btn_exam_start)
        assertEquals(listOf("40", "60分", "继续考试"), listOf(R.id.tv_score, R.id.tv_pass_points, R.id.btn_exam_start).map { failed.findViewById<TextView>(it).text.toString() })
        retry.performClick()
        val again = started()
        assertEquals(PaperInfoActivity::class.java.name, again.component!!.className)
        assertEquals("p1", again.getStringExtra("PLAN_ID"))
        // A score of 40 against a pass mark of 60 offers another try; it restarts the exam for p1
        // and finishes the result screen.
        assertTrue(failed.isFinishing)

        result("80")
        // A score of 80 shows the signing dialog without any tap, and confirming it sets issign to
        // 1 on the server.
        val dialog = ShadowDialog.getLatestDialog()
        sign(dialog.findViewById(R.id.draw))
        dialog.findViewById<View>(R.id.btn_confirm).performClick()
        until { toast() == "签名成功" }
        assertEquals(1, plan("p1")["issign"].asInt)
    }
}
