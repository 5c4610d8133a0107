/*
 * Drives the driver's profile screen and the identity card, licence and qualification screens end
 * to end under Robolectric, checking what each screen shows and what the backend stores. Each test
 * opens a driver session, reaches screens by clicks, by ARouter paths or by starting them
 * directly, and answers the camera with `shoot` or `cancel`. It then types fields, clicks buttons
 * and asserts on toasts, view state and the user record read back through `user` and `card`. Every
 * activity built through `start` is recorded in `made` and destroyed after the test. `opened`
 * turns the intent the application started last into a real activity, so the click or route that
 * starts it must come just before.
 */
package com.gallaria.logistics

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.Parcel
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import com.alibaba.android.arouter.launcher.ARouter
import com.gallaria.logistics.activitves.*
import com.gallaria.logistics.config.Constant
import com.gallaria.logistics.event.UserEvent
import com.gallaria.logistics.manager.UserManager
import com.gallaria.logistics.widget.MultiStateView
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * A session opened with no arguments is read back as user u1; the tests pass u2 or u3 with their
 * own token to get records that are missing or differ.
 */
@RunWith(AppTestRunner::class)
class DriverProfileTest {
    /**
     * A getter, so each use reads the application of the test now running rather than one captured
     * when the class was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Spread as varargs into both the grant before each test and the denial in the permission
     * test, so the two always cover the same three permissions.
     */
    private val camera = arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    @Before
    fun device() {
        // Granted up front so that a tap on a photo view reaches the camera intent instead of the
        // permission toast.
        shadowOf(app).grantPermissions(*camera)
    }

    /**
     * Holds the controllers of every activity built through `start`, plus the profile screen built
     * by hand, so `closeScreens` can destroy each of them after the test.
     */
    private val made = ArrayList<ActivityController<*>>()

    /** Screens left open would still take events in later tests. */
    @After
    fun closeScreens() = made.forEach { it.pause().stop().destroy() }

    /**
     * `setup` takes the activity through create, start, resume and visible before it is returned.
     * The controller is registered before setup, so a screen whose setup throws is still torn down
     * afterwards.
     */
    private fun <T : Activity> start(c: Class<T>, i: Intent? = null): T = Robolectric.buildActivity(c, i).also { made += it }.setup().get()

    /** The screen of type [T] that was just started (by ARouter, from the application). */
    private inline fun <reified T : Activity> opened(): T {
        // The class check catches a click that started some other screen. Clearing the queue
        // afterwards keeps the next `opened` or `nextStartedActivity` from seeing this intent
        // again.
        val intent = started()
        shadowOf(app).clearNextStartedActivities()
        assertEquals(T::class.java.name, intent.component!!.className)
        return start(T::class.java, intent)
    }

    /**
     * ARouter is called without a context, so the start is recorded on the application, which is
     * where `opened` looks for it.
     */
    private inline fun <reified T : Activity> route(path: String): T {
        ARouter.getInstance().build(path).navigation()
        return opened()
    }

    /** Plays the camera the screen started: a small JPEG where it asked, then RESULT_OK. */
    private fun shoot(a: Activity) {
        // Reads the next activity the screen started for a result, so it must be called right
        // after the click that opened the camera and before any other such start.
        val asked = shadowOf(a).nextStartedActivityForResult.intent
        // Screens ask for the photo in one of two ways: a plain path in the "outputFilePath"
        // extra, or a FileProvider uri in MediaStore.EXTRA_OUTPUT that `fileOf` turns into a file.
        val path = asked.getStringExtra("outputFilePath") ?: fileOf(asked.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!).path
        // An 8 by 8 bitmap compressed as a JPEG at quality 90 gives the screen a real, decodable
        // image at the path it asked for.
        FileOutputStream(path).use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The result is delivered against the very intent the screen asked with, so Robolectric
        // can match it to the request code the screen used.
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, Intent())
        until { true }
    }

    /** The file behind a FileProvider uri, as the provider itself resolves it (its paths are private). */
    private fun fileOf(uri: Uri): File {
        // Reflection on FileProvider's private static path strategy for the uri's authority; the
        // strategy maps uris to files using the roots the app configured.
        val paths = FileProvider::class.java.getDeclaredMethod("getPathStrategy", Context::class.java, String::class.java)
            .apply { isAccessible = true }.invoke(null, app, uri.authority)!!
        // The strategy's getFileForUri maps the uri's path onto those roots, giving the file the
        // screen will read after the result arrives.
        return paths.javaClass.getMethod("getFileForUri", Uri::class.java).apply { isAccessible = true }.invoke(paths, uri) as File
    }

    /** The user leaves the camera the screen started without taking a picture. */
    private fun cancel(a: Activity) {
        // A cancelled result with an empty intent; the screens under test have to treat it as no
        // photo at all.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, Intent())
        until { true }
    }

    /**
     * Sets each (view id, text) pair in the order given; any id that is not an EditText on this
     * screen makes the cast fail.
     */
    private fun Activity.type(vararg idText: Pair<Int, String>) =
        idText.forEach { findViewById<EditText>(it.first).setText(it.second) }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Reads the live user record from the backend's "users" collection, so asserts see what the
     * screens actually saved.
     */
    private fun user(id: String) = Backend.server.find("users", "id", id)
    private fun card(uid: String, key: String): JsonObject = user(uid).getAsJsonObject(key)
    /**
     * The codes of a record's attachments as a set, so order and repeats do not matter:
     * attachments with codes "3" and "6" give {"3", "6"}.
     */
    private fun codes(o: JsonObject) = o.getAsJsonArray("attachments").map { it.asJsonObject["code"].asString }.toSet()

    private fun home(): MainActivity {
        val home = start(MainActivity::class.java)
        // A telephone on the current user marks the profile as loaded; clicks before that could
        // open screens that read an empty user.
        until { UserManager.getInstance().currentUser.telephone != null }
        return home
    }

    @Test
    fun profilePhotoIsTakenUploadedAndThenLocked() {
        driverSession()
        val home = home()
        home.click(R.id.ll_user_info)
        // Built by hand rather than through `opened` so the controller stays at hand for the
        // `recreate` below.
        val screen = Robolectric.buildActivity(UserInfoActivity::class.java, started()).also { made += it }.setup()
        shadowOf(app).clearNextStartedActivities()
        // The first upload runs without the network: it has to end in the network error toast,
        // with nothing stored.
        offline {
            screen.get().click(R.id.iv_head)
            shoot(screen.get())
            until { ShadowToast.showedToast("网络出错啦") }
        }
        screen.get().click(R.id.iv_head)
        // the system recreates the screen while the camera is in front (rotation, low memory)
        val asked = shadowOf(screen.get()).nextStartedActivityForResult.intent
        screen.recreate()
        // The photo goes to the uri the old instance asked for, so the new instance has to find
        // the same target after being rebuilt.
        FileOutputStream(fileOf(asked.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!))
            .use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The result goes straight to the rebuilt instance with request code 1, as the system
        // would deliver it after a recreate.
        shadowOf(screen.get()).callOnActivityResult(1, Activity.RESULT_OK, Intent())
        until { screen.get().isFinishing }
        // Exactly one attachment, with code "5", is stored; the failed offline attempt added
        // nothing.
        assertEquals(setOf("5"), codes(user("u1")))
        until { UserManager.getInstance().currentUser.attachments!!.any { it.code == "5" } } // the home reloaded it
        home.click(R.id.ll_user_info)
        val again = opened<UserInfoActivity>()
        // Once a code "5" photo is on file, a tap on the head shows the contact-the-admin toast
        // and opens no camera.
        again.click(R.id.iv_head)
        assertEquals("请联系管理员修改照片", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(again).nextStartedActivityForResult)
    }

    @Test
    fun emergencyContactIsEditedSavedAndShownAgain() {
        driverSession()
        val home = home()
        home.click(R.id.ll_user_info)
        val info = opened<UserInfoActivity>()
        assertEquals("李梅", info.text(R.id.et_company_leader))
        // One click switches the screen to editing: the button reads "保存" and the fields become
        // focusable.
        info.click(R.id.tv_update_info)
        assertEquals("保存", info.text(R.id.tv_update_info))
        assertTrue(info.findViewById<View>(R.id.et_company_leader).isFocusableInTouchMode)
        info.type(R.id.et_company_leader to "王芳", R.id.et_company_leader_tel to "13900000009")
        // A save without the network has to show the error toast and leave the new values unsaved.
        offline {
            info.click(R.id.tv_update_info)
            until { ShadowToast.showedToast("网络出错啦") }
        }
        // After the offline failure, two more clicks on the same button are needed before the save
        // succeeds.
        info.click(R.id.tv_update_info)
        info.click(R.id.tv_update_info)
        until { ShadowToast.showedToast("保存成功") }
        assertEquals("修改", info.text(R.id.tv_update_info))
        assertFalse(info.findViewById<View>(R.id.et_company_leader_tel).isFocusableInTouchMode)
        // The server stores the contact name as "relativesName", and the reloaded current user
        // carries the new phone number.
        assertEquals("王芳", user("u1")["relativesName"].asString)
        until { UserManager.getInstance().currentUser.relativesPhone == "13900000009" }
        home.click(R.id.ll_user_info)
        val again = opened<UserInfoActivity>()
        assertEquals("王芳", again.text(R.id.et_company_leader))
        assertEquals("13900000009", again.text(R.id.et_company_leader_tel))
    }

    @Test
    fun profileWithoutCameraPermissionOrSessionRefuses() {
        driverSession()
        home().click(R.id.ll_user_info)
        // Permissions are denied after the home is open but before the profile screen is created,
        // so the screen sees them missing.
        shadowOf(app).denyPermissions(*camera)
        val info = opened<UserInfoActivity>()
        info.click(R.id.iv_head)
        assertEquals("请开启相机权限", ShadowToast.getTextOfLatestToast())
        // Something is started for a result after the tap, but it is not the image capture.
        assertNotEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(info).nextStartedActivityForResult.intent.action)
        // Changing the token on the server makes the next call refused; the profile then shows the
        // re-login toast and finishes.
        user("u1").addProperty("token", "expired")
        info.click(R.id.tv_update_info)
        info.click(R.id.tv_update_info)
        until { info.isFinishing }
        assertEquals("请重新登录", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun overviewShowsCardsEmptyStatesAndOpensEditors() {
        driverSession()
        val cards = route<UserCardInfoActivity>("/driver/user/card")
        // User u1 has no qualification, so the work section settles on EMPTY while the other cards
        // fill in.
        until { cards.findViewById<MultiStateView>(R.id.layout_load_work).viewState == MultiStateView.ViewState.EMPTY }
        until { cards.text(R.id.tv_drive_card_type) == "准驾车型：A2" }
        assertEquals("姓名：张建国", cards.text(R.id.tv_identity_card_name))
        assertEquals("身份证号码：330106198503121234", cards.text(R.id.tv_identity_card_number))
        assertEquals("有效日期：2016-06-15到2022-06-15", cards.text(R.id.tv_drive_start_time))
        cards.click(R.id.tv_update_identity_card)
        opened<IdentityCardActivity>()
        cards.click(R.id.tv_update_drive_card)
        opened<DriveCardActivity>()
        cards.click(R.id.tv_update_word_card)
        opened<WorkCardActivity>()
        // The image inside the EMPTY view is a second way into the qualification editor.
        cards.findViewById<MultiStateView>(R.id.layout_load_work).getView(MultiStateView.ViewState.EMPTY)!!
            .findViewById<View>(R.id.iv_empty).performClick()
        opened<WorkCardActivity>()
    }

    @Test
    fun overviewShowsEmptyStatesForAnswersWithoutAnErrorObjectOrBody() {
        driverSession()
        // Wraps the stub's own licence answer and sets its "error" field to JSON null; the
        // qualification answer is an empty body. Both sections must end in EMPTY.
        val noError = { req: stubserver.StubServer.Req, own: stubserver.StubServer.Handler -> (own.handle(req) as JsonObject).apply { add("error", JsonNull.INSTANCE) } }
        answering("/driver/queryLicense", answer = noError) {
            // `answering` hands back the value of its block, so the screen made inside can still
            // be used after it.
            val cards = answering("/driver/queryQualification", answer = { _, _ -> "" }) {
                route<UserCardInfoActivity>("/driver/user/card").also { cards ->
                    until { listOf(R.id.layout_load_drive, R.id.layout_load_work).all { cards.findViewById<MultiStateView>(it).viewState == MultiStateView.ViewState.EMPTY } }
                }
            }
            cards.click(R.id.tv_update_drive_card) // the licence editor reads the same answer
            opened<DriveCardActivity>()
            until { ShadowToast.showedToast("未获取到信息") }
        }
    }

    @Test
    fun idCardIsPhotographedTypedAndSubmitted() {
        driverSession("u2", "driver-token-2")
        val cards = route<UserCardInfoActivity>("/driver/user/card")
        // Waiting for the update button to show means the overview has loaded before it is
        // clicked.
        until { cards.findViewById<View>(R.id.tv_update_identity_card).visibility == View.VISIBLE }
        cards.click(R.id.tv_update_identity_card)
        val id = opened<IdentityCardActivity>()
        // User u2 has no identity record, so the editor opens empty with this toast.
        until { ShadowToast.showedToast("未获取到信息") }
        id.click(R.id.iv_report_identity_face)
        shoot(id) // the OCR recognises nothing offline: the fields are typed
        id.click(R.id.iv_report_identity_back)
        shoot(id)
        id.type(R.id.et_identity_name to "李明", R.id.et_identity_number to "330106199208150026",
            R.id.et_identity_race to "汉", R.id.et_identity_home_address to "浙江省杭州市上城区")
        id.click(R.id.btn_upload)
        until { id.isFinishing }
        val stored = card("u2", "identity")
        // The birth date comes from digits 7 to 14 of the number: 330106199208150026 gives
        // 19920815, stored as "1992-08-15".
        assertEquals("1992-08-15", stored["birthDate"].asString)
        assertEquals(setOf("3", "6"), codes(stored))
        until { cards.text(R.id.tv_identity_card_number) == "身份证号码：330106199208150026" }
        assertEquals("出生日期：1992-08-15", cards.text(R.id.tv_identity_card_birthday))
        assertEquals("住址：浙江省杭州市上城区", cards.text(R.id.tv_identity_card_address))
    }

    @Test
    fun missingFieldsOrPhotosAreRefusedAndARecordOnFileIsLocked() {
        driverSession("u2", "driver-token-2")
        val id = route<IdentityCardActivity>("/driver/user/card/identity")
        until { ShadowToast.showedToast("未获取到信息") }
        // The checks run in a fixed order, each stopping the upload: name, number format (a
        // 10-digit number is refused), front photo, back photo.
        id.click(R.id.btn_upload)
        assertEquals("请输入姓名", ShadowToast.getTextOfLatestToast())
        id.type(R.id.et_identity_name to "李明", R.id.et_identity_number to "3301061992")
        id.click(R.id.btn_upload)
        assertEquals("请输入正确的身份证号", ShadowToast.getTextOfLatestToast())
        id.type(R.id.et_identity_number to "330106199208150026")
        id.click(R.id.btn_upload)
        assertEquals("请上传身份证正面照片", ShadowToast.getTextOfLatestToast())
        id.click(R.id.iv_report_identity_face)
        shoot(id)
        id.click(R.id.btn_upload)
        assertEquals("请上传身份证反面照片", ShadowToast.getTextOfLatestToast())
        // None of the refused attempts created an identity record.
        assertFalse(user("u2").has("identity"))

        // Switching to u1, whose identity is on file: the editor fills in the number, hides the
        // upload button and locks the fields.
        driverSession()
        val locked = route<IdentityCardActivity>("/driver/user/card/identity")
        until { locked.text(R.id.et_identity_number) == "330106198503121234" }
        assertEquals(View.GONE, locked.findViewById<View>(R.id.btn_upload).visibility)
        assertFalse(locked.findViewById<View>(R.id.et_identity_name).isFocusableInTouchMode)
    }

    @Test
    fun licenceIsPrefilledRenewedAndShown() {
        driverSession()
        val cards = route<UserCardInfoActivity>("/driver/user/card")
        until { cards.findViewById<View>(R.id.tv_update_drive_card).visibility == View.VISIBLE }
        cards.click(R.id.tv_update_drive_card)
        val drive = opened<DriveCardActivity>()
        // The licence editor is prefilled from the record on file before anything is typed.
        until { drive.text(R.id.et_report_drive_card_end_time) == "2022-06-15" }
        assertEquals("A2", drive.text(R.id.et_report_drive_card_vehicle_type))
        drive.type(R.id.et_report_drive_card_start_time to "2022-06-15", R.id.et_report_drive_card_end_time to "2028-06-15")
        drive.click(R.id.iv_report_drive_face)
        shoot(drive)
        drive.click(R.id.iv_report_drive_back)
        shoot(drive)
        drive.click(R.id.btn_upload)
        until { drive.isFinishing }
        // Both photos were uploaded: the licence record carries attachment codes "2" and "10".
        assertEquals(setOf("2", "10"), codes(card("u1", "license")))
        until { cards.text(R.id.tv_drive_start_time) == "有效日期：2022-06-15到2028-06-15" }
    }

    @Test
    fun wrongDatesMissingPhotosAndServerRefusalsAreShown() {
        driverSession()
        val drive = route<DriveCardActivity>("/driver/user/card/drive")
        until { drive.text(R.id.et_report_drive_card_number).isNotEmpty() }
        // February 30 is no real date, so the end date is refused; February 28 of the same year
        // passes the date check.
        drive.type(R.id.et_report_drive_card_end_time to "2028-02-30")
        drive.click(R.id.btn_upload)
        assertEquals("请检查到期日期输入内容", ShadowToast.getTextOfLatestToast())
        drive.type(R.id.et_report_drive_card_end_time to "2028-02-28")
        drive.click(R.id.btn_upload)
        assertEquals("请上传驾驶证正面照", ShadowToast.getTextOfLatestToast())
        drive.click(R.id.iv_report_drive_face)
        shoot(drive)
        drive.click(R.id.iv_report_drive_back)
        shoot(drive)
        // An expired token gives the re-login toast, but unlike the profile screen this editor
        // stays open.
        user("u1").addProperty("token", "expired")
        drive.click(R.id.btn_upload)
        until { ShadowToast.showedToast("请重新登录") }
        assertFalse(drive.isFinishing)
    }

    @Test
    fun qualificationIsPrefilledUpdatedAndShown() {
        driverSession("u3", "driver-token-3")
        val cards = route<UserCardInfoActivity>("/driver/user/card")
        // User u3 has a qualification on file, so the overview shows its issuing authority.
        until { cards.text(R.id.tv_work_card_issuing_authority) == "发证机关：宁波市道路运输管理局" }
        cards.click(R.id.tv_update_word_card)
        val work = opened<WorkCardActivity>()
        until { work.text(R.id.et_report_work_card_office) == "宁波市道路运输管理局" }
        assertEquals("2030-09-01", work.text(R.id.et_report_work_card_end))
        work.type(R.id.et_report_work_card_office to "浙江省交通运输厅", R.id.et_report_work_card_end to "2031-09-01")
        work.click(R.id.iv_report_work_card_face)
        shoot(work)
        work.click(R.id.iv_report_work_card_back)
        shoot(work)
        work.click(R.id.btn_upload)
        until { work.isFinishing }
        assertEquals(setOf("1", "11"), codes(card("u3", "qualification")))
        until { cards.text(R.id.tv_work_card_issuing_authority) == "发证机关：浙江省交通运输厅" }
        // The start date kept from the record, with the newly typed end date.
        assertEquals("有效日期：2021-09-01到2031-09-01", cards.text(R.id.tv_work_start_time))
    }

    @Test
    fun olderIdCardScreenTakesTheSexFromThe17thDigit() {
        driverSession("u2", "driver-token-2")
        val id = start(ReportIdentityCardActivity::class.java)
        id.type(R.id.et_identity_name to "李明", R.id.et_identity_number to "330106198503121234",
            R.id.et_identity_race to "汉", R.id.et_identity_home_address to "浙江省杭州市")
        id.click(R.id.iv_report_identity_face)
        shoot(id)
        id.click(R.id.iv_report_identity_back)
        shoot(id)
        id.click(R.id.btn_upload)
        until { id.isFinishing }
        val stored = card("u2", "identity")
        // The sex comes from the 17th digit, which is odd here: in 330106198503121234 that digit
        // is 3, giving "男".
        assertEquals("男", stored["sex"].asString)
        assertEquals(setOf("3", "6"), codes(stored))
    }

    @Test
    fun olderLicenceAndQualificationScreensSubmit() {
        driverSession()
        val drive = start(ReportDriveCardActivity::class.java)
        // A filled licence number means the older screen has loaded the record on file, so only
        // photos are needed.
        until { drive.text(R.id.et_report_drive_card_number).isNotEmpty() }
        drive.click(R.id.iv_report_drive_face)
        shoot(drive)
        drive.click(R.id.iv_report_drive_back)
        shoot(drive)
        drive.click(R.id.btn_upload)
        until { drive.isFinishing }
        assertEquals(setOf("2", "10"), codes(card("u1", "license")))

        val work = start(ReportWorkCardActivity::class.java)
        work.type(R.id.et_report_work_card_number to "330106198503121234", R.id.et_report_work_card_type to "道路货物运输驾驶员",
            R.id.et_report_work_card_office to "杭州市道路运输管理局", R.id.et_report_work_card_register to "2012-09-01",
            R.id.et_report_work_card_start to "2021-09-01", R.id.et_report_work_card_end to "2027-09-01")
        work.click(R.id.iv_report_work_card_face)
        shoot(work)
        work.click(R.id.iv_report_work_card_back)
        shoot(work)
        work.click(R.id.btn_upload)
        until { work.isFinishing }
        // The older qualification screen saves the typed issuing authority unchanged.
        assertEquals("杭州市道路运输管理局", card("u1", "qualification")["issuingAuthority"].asString)
    }

    /**
     * On a device where the shared "nova" folder was never made: the face side is shot into the app's own pictures
     * folder, a retake of it is cancelled, the back side is cancelled and so asked for, then shot; the record then
     * goes up with both photos.
     */
    private fun shootCancelAndSubmit(a: Activity, shot: () -> File?, face: Int, back: Int, askBack: String, key: String, both: Set<String>) {
        // Removing the shared folder forces each screen to fall back to the app's own external
        // pictures folder.
        File(Constant.SD_CARD).deleteRecursively()
        a.click(face)
        shoot(a)
        // `shot` reads the screen's cameraSavePath; the photo's folder must be the app's pictures
        // folder, compared in canonical form so symlinks and relative parts do not matter.
        assertEquals(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.canonicalFile, shot()!!.canonicalFile.parentFile)
        // Cancelling a retake must keep the first face photo, since the upload below complains
        // only about the back side.
        a.click(face)
        cancel(a)
        a.click(back)
        cancel(a)
        a.click(R.id.btn_upload)
        assertEquals(askBack, ShadowToast.getTextOfLatestToast())
        a.click(back)
        shoot(a)
        a.click(R.id.btn_upload)
        until { a.isFinishing }
        assertEquals(both, codes(card("u2", key)))
        // Removing the record means the next screen in the same test starts with no record on
        // file, which would otherwise lock its fields.
        user("u2").remove(key)
    }

    @Test
    fun cardPhotosStayInTheAppAndACancelledCameraIsNoPhoto() {
        driverSession("u2", "driver-token-2")
        val identity = arrayOf(R.id.et_identity_name to "李明", R.id.et_identity_number to "330106199208150026",
            R.id.et_identity_race to "汉", R.id.et_identity_home_address to "浙江省杭州市上城区")
        val licence = arrayOf(R.id.et_report_drive_card_number to "330106199208150026", R.id.et_report_drive_card_record_number to "330100123456",
            R.id.et_report_drive_card_vehicle_type to "C1", R.id.et_report_drive_card_first_time to "2012-03-01",
            R.id.et_report_drive_card_start_time to "2022-03-01", R.id.et_report_drive_card_end_time to "2028-03-01")
        val work = arrayOf(R.id.et_report_work_card_number to "330106199208150026", R.id.et_report_work_card_type to "道路货物运输驾驶员",
            R.id.et_report_work_card_office to "杭州市道路运输管理局", R.id.et_report_work_card_register to "2012-09-01",
            R.id.et_report_work_card_start to "2021-09-01", R.id.et_report_work_card_end to "2027-09-01")
        // Each older and newer screen runs the same scenario with its own view ids, toast text,
        // record key and expected attachment codes.
        start(ReportIdentityCardActivity::class.java).run { type(*identity); shootCancelAndSubmit(this, { cameraSavePath }, R.id.iv_report_identity_face, R.id.iv_report_identity_back, "请上传身份证反面照片", "identity", setOf("3", "6")) }
        start(IdentityCardActivity::class.java).run { type(*identity); shootCancelAndSubmit(this, { cameraSavePath }, R.id.iv_report_identity_face, R.id.iv_report_identity_back, "请上传身份证反面照片", "identity", setOf("3", "6")) }
        start(DriveCardActivity::class.java).run { type(*licence); shootCancelAndSubmit(this, { cameraSavePath }, R.id.iv_report_drive_face, R.id.iv_report_drive_back, "请上传驾驶证反面照", "license", setOf("2", "10")) }
        start(ReportDriveCardActivity::class.java).run { type(*licence); shootCancelAndSubmit(this, { cameraSavePath }, R.id.iv_report_drive_face, R.id.iv_report_drive_back, "请上传驾驶证反面照", "license", setOf("2", "10")) }
        start(WorkCardActivity::class.java).run { type(*work); shootCancelAndSubmit(this, { cameraSavePath }, R.id.iv_report_work_card_face, R.id.iv_report_work_card_back, "请上传从业资格证反面照", "qualification", setOf("1", "11")) }
        start(ReportWorkCardActivity::class.java).run { type(*work); shootCancelAndSubmit(this, { cameraSavePath }, R.id.iv_report_work_card_face, R.id.iv_report_work_card_back, "请上传从业资格证反面照", "qualification", setOf("1", "11")) }
    }

    @Test
    fun olderCardScreensOpenedOfflineLetGoOfTheirDialog() {
        driverSession()
        offline {
            start(ReportDriveCardActivity::class.java)
            until { ShadowToast.showedToast("网络出错啦") }
            // After the network error, the loading dialog must no longer be showing.
            assertFalse(ShadowDialog.getLatestDialog().isShowing)
            // Clearing the recorded toasts makes the next wait succeed only on the second screen's
            // own toast.
            ShadowToast.reset()
            start(ReportWorkCardActivity::class.java)
            until { ShadowToast.showedToast("网络出错啦") }
            assertFalse(ShadowDialog.getLatestDialog().isShowing)
        }
    }

    @Test
    fun overviewReloadsTheQualificationAfterAnOfflineStart() {
        driverSession()
        val cards = offline {
            route<UserCardInfoActivity>("/driver/user/card").also {
                until { it.findViewById<MultiStateView>(R.id.layout_load_work).viewState == MultiStateView.ViewState.ERROR }
            }
        }
        // After the failed offline load, the qualification's update button stays hidden.
        assertEquals(View.GONE, cards.findViewById<View>(R.id.tv_update_word_card).visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // a frame lays the screen out
        EventBus.getDefault().post(UserEvent(3)) // as a saved qualification announces itself
        // The event makes the overview load the qualification again; now online, it settles on
        // EMPTY and shows the update button.
        until { cards.findViewById<MultiStateView>(R.id.layout_load_work).viewState == MultiStateView.ViewState.EMPTY }
        assertEquals(View.VISIBLE, cards.findViewById<View>(R.id.tv_update_word_card).visibility)
    }

    @Test
    fun olderScreensRecordsPassAsSerializableExtras() {
        driverSession()
        for (key in listOf("identity", "license")) {
            // An attachment with code "9" is added to both records, so the attachment lists travel
            // through the parcel too.
            card("u1", key).getAsJsonArray("attachments").add(JsonObject().apply { addProperty("code", "9"); addProperty("path", "http://127.0.0.1/a.jpg") })
        }
        val id = start(ReportIdentityCardActivity::class.java)
        val drive = start(ReportDriveCardActivity::class.java)
        until { id.cardIdentity != null && drive.cardLicense != null }
        val parcel = Parcel.obtain()
        // Both records go into one Intent, which is written to a parcel and read back, as they
        // would be when passed between screens.
        Intent().putExtra("identity", id.cardIdentity).putExtra("licence", drive.cardLicense).writeToParcel(parcel, 0)
        // The parcel must be rewound before reading, or CREATOR would start at the end of what was
        // written.
        parcel.setDataPosition(0)
        val passed = Intent.CREATOR.createFromParcel(parcel)
        parcel.recycle()
        val identity = passed.getSerializableExtra("identity") as com.gallaria.logistics.entrty.CardIdentity
        assertEquals("330106198503121234", identity.data!!.identitifier)
        assertEquals("http://127.0.0.1/a.jpg", identity.data!!.attachments!![0].path)
        // The record's "error" object survives too, with code 0.
        assertEquals(0, identity.error!!.code)
        assertEquals("A2", (passed.getSerializableExtra("licence") as com.gallaria.logistics.entrty.CardLicense).data!!.model)
    }
}
