/*
 * Drives the driver app's vehicle screens under Robolectric against an in-process fake backend,
 * covering binding a vehicle by plate, registering one, photographing and uploading its documents,
 * daily and monthly vehicle checks, and how each screen reports network or empty-body failures.
 * Each test starts signed in as a driver, works the real activities through their views, then
 * reads the backend's tables to confirm what was stored. Navigation is followed with open, which
 * takes the intent the last screen started and builds the matching activity, so tests go from
 * screen to screen the way a user would. Camera captures are played by shoot, which writes a small
 * JPEG where the screen asked and delivers the result. Network faults come from offline and
 * answering blocks, and waiting is done by polling helpers rather than fixed sleeps.
 */
package com.gallaria.logistics

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.gallaria.logistics.activitves.*
import com.gallaria.logistics.config.Constant
import com.gallaria.logistics.entity.Vehicle
import com.gallaria.logistics.event.VehicleEvent
import com.gallaria.logistics.widget.MultiStateView
import com.google.gson.Gson
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.greenrobot.eventbus.EventBus
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

@RunWith(AppTestRunner::class)
class VehicleTest {
    /**
     * A getter, not a stored value, so each access takes the shadow of the application that
     * Robolectric has at that moment.
     */
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    /**
     * Runs before every test, so each one starts with a driver session and never from the sign-in
     * flow.
     */
    @Before
    fun signIn() = driverSession()

    /** Opens the screen the app started last, as Android would, after checking which one it is. */
    private fun <T : Activity> open(cls: Class<T>): T {
        // Taking the intent that was really started, extras included, means the new screen sees
        // exactly what the previous screen sent.
        val intent = started()
        // Checking the class first makes a wrong navigation fail here, naming the class that was
        // started, and not later at some view lookup.
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /**
     * Only the most recent toast is returned, so a check on it can read an older message if the
     * expected one has not been shown yet.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Returns the view text as a String so it compares directly with expected plates, dates and
     * labels.
     */
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * RecyclerView only builds holders for positions on screen, so the list is scrolled first and
     * then polled until the holder for i exists.
     */
    private fun row(list: RecyclerView, i: Int): View {
        list.scrollToPosition(i)
        until { list.findViewHolderForAdapterPosition(i) != null }
        // The non-null assertion cannot throw, since the wait above has already seen this holder.
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** Waits for an app thread without running the main looper, so what that thread posts stays queued. */
    private fun meanwhile(done: () -> Boolean) {
        // The deadline is 10,000 ms and the loop sleeps 10 ms between checks, so done is polled
        // roughly a thousand times before check fails.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            // check throws IllegalStateException carrying the message, which fails the test and
            // names the cause.
            check(System.currentTimeMillis() < end) { "condition not reached in 10s" }
            Thread.sleep(10)
        }
    }

    /**
     * Reads the live JSON object in the fake backend's vehicles table, so changes made to it here
     * act as server-side edits for the screens that load later.
     */
    private fun vehicle(number: String) = Backend.server.find("vehicles", "vehicleNumber", number)!!
    /**
     * Lists the code of each stored attachment, such as "1", "2" and "8" after the three vehicle
     * photos are uploaded.
     */
    private fun codes(number: String) = vehicle(number)["attachments"].asJsonArray.map { it.asJsonObject["code"].asString }
    /**
     * Starting MainActivity directly gives the home screen with the bound vehicle and its check
     * list.
     */
    private fun home() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Grants camera and storage. */
    private fun grant() =
        app.grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /**
     * Compresses an 8 by 8 ARGB bitmap at quality 90, so the bytes form a real JPEG that image
     * loaders and uploads accept while staying tiny.
     */
    private fun jpeg() = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()

    /** An image view shows a loaded picture once Glide replaced the placeholder. */
    private fun loaded(v: ImageView) = v.drawable.constantState != ContextCompat.getDrawable(v.context, R.drawable.ic_default_image)!!.constantState

    /** A check photo slot still shows its add icon. */
    private fun unshot(v: ImageView) = v.drawable.constantState == ContextCompat.getDrawable(v.context, R.drawable.item_add)!!.constantState

    /** Plays the camera the screen started: writes a JPEG where it asked (nothing when cancelled) and answers. */
    private fun shoot(a: Activity, ok: Boolean = true) {
        // Takes the pending startActivityForResult call, the camera intent the screen fired, off
        // the shadow's queue.
        val asked = shadowOf(a).nextStartedActivityForResult
        val out = asked.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        if (ok) File(Constant.SD_CARD, out.lastPathSegment!!).writeBytes(jpeg()) // FileProvider's "nova/" root is SD_CARD
        // The result intent is null, as a camera that wrote to EXTRA_OUTPUT would return, so the
        // screen has to read its photo from the file it chose.
        shadowOf(a).receiveResult(asked.intent, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5)) // the next shot gets its own file name
    }

    @Test
    fun bindAnotherVehicleFromSearch() {
        // The home screen must show the bound plate before the tests switch, so the later change
        // to the second plate is a real update.
        val home = home()
        until { text(home, R.id.tv_main_vehicle_vin) == "浙A12345" }
        home.findViewById<View>(R.id.tv_update_vehicle).performClick()
        val search = open(SearchActivity::class.java)
        val list = search.findViewById<RecyclerView>(R.id.mRecyclerView)
        // The initial list holds two vehicles before any search is made.
        until { list.adapter!!.itemCount == 2 }
        // Row 0 has no bind button, so the vehicle already bound to this driver cannot be bound a
        // second time.
        assertEquals(View.GONE, row(list, 0).findViewById<View>(R.id.btn_search_bind).visibility)
        search.findViewById<EditText>(R.id.et_search_info).setText("浙A67890")
        search.findViewById<View>(R.id.btn_search).performClick()
        until { list.adapter!!.itemCount == 1 }
        assertEquals("浙A67890", row(list, 0).findViewById<TextView>(R.id.tv_vehicle_name).text.toString())
        row(list, 0).findViewById<View>(R.id.btn_search_bind).performClick()
        // Binding closes the search screen; the home screen then has to show the new plate, and
        // the server has to record driver u1 for that vehicle.
        until { search.isFinishing }
        until { text(home, R.id.tv_main_vehicle_vin) == "浙A67890" }
        assertEquals("u1", vehicle("浙A67890")["driverId"].asString)
    }

    @Test
    fun searchRefusesBlankUnknownAndTakenPlates() {
        // Built without an intent, since the search screen needs no extras.
        val search = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        val list = search.findViewById<RecyclerView>(R.id.mRecyclerView)
        val plate = search.findViewById<EditText>(R.id.et_search_info)
        until { list.adapter!!.itemCount == 2 }
        // A blank plate is refused with a toast at once, with no wait, so no request runs for it.
        search.findViewById<View>(R.id.btn_search).performClick()
        assertEquals("请输入车牌号", toast())
        plate.setText("浙Z99999")
        search.findViewById<View>(R.id.btn_search).performClick()
        until { toast() == "未查询到该车辆" } // the list is cleared before the toast is posted
        // An unknown plate leaves an empty list rather than the two rows it showed before.
        assertEquals(0, list.adapter!!.itemCount)
        plate.setText("浙B33333")
        search.findViewById<View>(R.id.btn_search).performClick()
        until { list.adapter!!.itemCount == 1 }
        row(list, 0).findViewById<View>(R.id.btn_search_bind).performClick()
        // A vehicle bound to another driver gets a toast; the server still holds driver u3 for it
        // and the search screen stays open.
        until { toast() == "该车辆已被其他司机绑定" }
        assertEquals("u3", vehicle("浙B33333")["driverId"].asString)
        assertTrue(!search.isFinishing)
    }

    @Test
    fun registerNewVehicleThenOpenItsPhotos() {
        // The add button on the search screen leads to the vehicle details form.
        Robolectric.buildActivity(SearchActivity::class.java).setup().get().findViewById<View>(R.id.btn_add_vehicle).performClick()
        val form = open(VehicleAddInfoActivity::class.java)
        val fields = mapOf(
            R.id.et_vehicleNumber to "浙C55555", R.id.et_vin to "LZZ1CLVB0JW100005", R.id.et_vehicle_type to "重型厢式货车",
            R.id.et_vehicle_model to "陕汽德龙", R.id.et_motor_number to "WP10-2021005", R.id.et_initial_certificate to "2021-03-15",
            R.id.et_purpose to "货运", R.id.et_owner_name to "华运物流", R.id.et_capacity to "2",
            R.id.et_all_curb_weight to "25000", R.id.et_curb_weight to "9800", R.id.et_outside_dimensions to "9600x2550x3900"
        )
        fields.forEach { (id, value) -> form.findViewById<EditText>(id).setText(value) }
        // Spinner indexes are zero-based: index 2 of the operate types is stored as id "3", name
        // 大型物件运输, and index 1 of the fuels as energyType "B", as checked at the end.
        form.findViewById<Spinner>(R.id.sp_operate_type).setSelection(2)
        form.findViewById<Spinner>(R.id.sp_oil).setSelection(1)
        // Spinners deliver onItemSelected by posting to the main looper, so idling here lets the
        // form take both choices before it is submitted.
        shadowOf(Looper.getMainLooper()).idle()
        form.findViewById<View>(R.id.btn_upload).performClick()
        val photos = open(VehicleAddActivity::class.java)
        // The photo screen receives the new plate, so its uploads are tied to the vehicle just
        // stored.
        assertEquals("浙C55555", photos.intent.getStringExtra("vehicleNumber"))
        assertTrue(form.isFinishing)
        val v = vehicle("浙C55555")
        assertEquals(listOf("LZZ1CLVB0JW100005", "3", "大型物件运输", "B", "9800"),
            listOf("vin", "operateTypeId", "operateTypeName", "energyType", "curbWeight").map { v[it].asString })
    }

    @Test
    fun vehicleFormIsPrefilledAndRefusesMissingFields() {
        // as UserCenterActivity sends the bound vehicle
        val bound = Gson().fromJson(vehicle("浙A12345"), Vehicle.Data::class.java)
        // The change is made after the extra is built, so the model shown in the form proves it
        // loads the vehicle from the server and does not take it from the intent.
        vehicle("浙A12345").addProperty("model", "东风天龙KL") // changed on the server since
        val form = Robolectric.buildActivity(VehicleAddInfoActivity::class.java, Intent().putExtra("Vehicle", bound)).setup().get()
        until { text(form, R.id.et_vehicleNumber) == "浙A12345" }
        assertEquals("东风天龙KL", text(form, R.id.et_vehicle_model))
        assertEquals("2018-04-10", text(form, R.id.et_initial_certificate))
        assertEquals("柴油", form.findViewById<Spinner>(R.id.sp_oil).selectedItem)
        // Only inside this block does reportVehicle answer with an empty body, and the form
        // reports it with a toast.
        answering("/vehicle/reportVehicle", answer = { _, _ -> "" }) { // a success status with an empty body
            form.findViewById<View>(R.id.btn_upload).performClick()
            until { toast() == "服务出错" }
        }
        // A date written with slashes is refused, while the loaded 2018-04-10 form passes.
        form.findViewById<EditText>(R.id.et_initial_certificate).setText("2018/04/10")
        form.findViewById<View>(R.id.btn_upload).performClick()
        assertEquals("请检查发证日期", toast())
        form.findViewById<EditText>(R.id.et_vin).setText("")
        form.findViewById<View>(R.id.btn_upload).performClick()
        assertEquals("请输入车辆识别代码", toast())
        // None of the refused submissions started another screen.
        assertNull(app.nextStartedActivity)
    }

    @Test
    fun vehiclePhotosAreTakenAndUploaded() {
        grant()
        // The plate is passed as an extra, just as the details form sends it after a save.
        val a = Robolectric.buildActivity(VehicleAddActivity::class.java, Intent().putExtra("vehicleNumber", "浙A67890")).setup().get()
        // Each of the three slots opens the camera and is filled by one shot, in order: car front,
        // licence front, licence back.
        for (id in listOf(R.id.iv_vehicle_face, R.id.iv_vehicle_card_face, R.id.iv_vehicle_card_back)) {
            a.findViewById<View>(id).performClick()
            shoot(a)
        }
        a.findViewById<View>(R.id.btn_upload).performClick()
        // Waits for both the screen to close and all three attachments to be stored, since either
        // one alone can happen first.
        until { a.isFinishing && codes("浙A67890").size == 3 }
        assertEquals(setOf("1", "2", "8"), codes("浙A67890").toSet())
        // One file stored per photo: three shots give three files.
        assertEquals(3, Backend.server.files.size)
    }

    @Test
    fun vehiclePhotosNeedPermissionAndEveryShot() {
        val a = Robolectric.buildActivity(VehicleAddActivity::class.java, Intent().putExtra("vehicleNumber", "浙A67890")).setup().get()
        // Without a camera permission the tap gives a toast and does not open the camera, which is
        // why grant comes after it.
        a.findViewById<View>(R.id.iv_vehicle_face).performClick()
        assertEquals("请开启相机权限", toast())
        grant()
        // Uploading with no photos asks for the car front first.
        a.findViewById<View>(R.id.btn_upload).performClick()
        assertEquals("请上传车辆正面照", toast())
        // the licence is shot, the car-front capture is cancelled: the upload asks for that photo
        for ((id, ok) in listOf(R.id.iv_vehicle_card_face to true, R.id.iv_vehicle_card_back to true, R.id.iv_vehicle_face to false)) {
            a.findViewById<View>(id).performClick()
            shoot(a, ok)
        }
        a.findViewById<View>(R.id.btn_upload).performClick()
        assertEquals("请上传车辆正面照", toast())
        // the car front is shot, a retake of the licence back is cancelled: the earlier licence photo stays
        for ((id, ok) in listOf(R.id.iv_vehicle_face to true, R.id.iv_vehicle_card_back to false)) {
            a.findViewById<View>(id).performClick()
            shoot(a, ok)
        }
        // The upload sends two requests, so two toasts are counted and the newest must be the
        // network message.
        offline { // both uploads say so
            val before = ShadowToast.shownToastCount()
            a.findViewById<View>(R.id.btn_upload).performClick()
            until { ShadowToast.shownToastCount() == before + 2 && toast() == "网络出错啦" }
        }
        // Only the certificate report answers with an empty body here, which gives the same
        // two-toast count with the service-error text.
        answering("/vehicle/reportCertificate", answer = { _, _ -> "" }) { // a success status with an empty body
            val before = ShadowToast.shownToastCount()
            a.findViewById<View>(R.id.btn_upload).performClick()
            until { ShadowToast.shownToastCount() == before + 2 && toast() == "服务出错啦" }
        }
        // After both failures nothing is attached on the server and the screen stays open, so the
        // photos are still there for a retry.
        assertTrue(!a.isFinishing && codes("浙A67890").isEmpty())
        a.findViewById<View>(R.id.btn_upload).performClick()
        // The retry needs no new shots: the three photos taken earlier, including the first
        // licence-back one, are uploaded as codes 1, 2 and 8.
        until { a.isFinishing && codes("浙A67890").size == 3 }
        assertEquals(setOf("1", "2", "8"), codes("浙A67890").toSet())
    }

    @Test
    fun vehiclePhotosAndDetailsShowTheStoredVehicle() {
        // Serves a JPEG at the path the added attachment points to, so the image loader can fetch
        // it from the fake backend.
        Backend.server.files["/files/car.jpg"] = jpeg()
        // Attachment code "1" is given a picture, so only the car-front slot should load while the
        // licence slots keep the placeholder.
        vehicle("浙A12345")["attachments"].asJsonArray.add(JsonParser.parseString("""{"code":"1","path":"${Backend.server.base}/files/car.jpg"}"""))
        // as UserCenterActivity's vehicle card routes
        ARouter.getInstance().build("/driver/vehicle").withString("vehicleNumber", "浙A12345").navigation()
        // The router starts the activity through the application, and open picks up that intent.
        val photos = open(VehicleActivity::class.java)
        until { loaded(photos.findViewById(R.id.iv_vehicle_face)) }
        assertTrue(!loaded(photos.findViewById(R.id.iv_vehicle_card_face)))
        // Edited after the photo screen has loaded, so the details screen must fetch the vehicle
        // again to show these dimensions.
        vehicle("浙A12345").addProperty("outsideDimensions", "7000x2500x3850") // changed on the server since
        photos.findViewById<View>(R.id.tv_update_vehicle).performClick()
        val info = open(VehicleInfoActivity::class.java)
        until { text(info, R.id.et_vehicleNumber) == "浙A12345" }
        // Codes stored on the server are shown as names: the operate type as 道路普通货物运输 and the
        // energy type as 柴油.
        assertEquals(listOf("LZZ1CLVB0JW100001", "道路普通货物运输", "2018-04-10", "柴油", "7000x2500x3850"),
            listOf(R.id.et_vin, R.id.et_operate_type, R.id.et_initial_certificate, R.id.et_energy_type, R.id.et_outside_dimensions).map { text(info, it) })
    }

    @Test
    fun vehicleScreensSayWhenTheLookupFails() {
        // The vehicle as sent in an intent extra, for the two screens that take a Vehicle.Data
        // rather than a plate.
        val bound = Gson().fromJson(vehicle("浙A12345"), Vehicle.Data::class.java)
        // Each triple is a screen starter, the toast expected when the server is unreachable and
        // the one expected for an empty body; the details form shows 服务出错 in both cases.
        for ((start, unreachable, emptyBody) in listOf(
            Triple({ Robolectric.buildActivity(VehicleActivity::class.java, Intent().putExtra("vehicleNumber", "浙A12345")).setup() }, "网络出错啦", "服务出错啦"),
            Triple({ Robolectric.buildActivity(VehicleInfoActivity::class.java, Intent().putExtra("Vehicle", bound)).setup() }, "网络出错啦", "服务出错啦"),
            Triple({ Robolectric.buildActivity(VehicleAddActivity::class.java, Intent().putExtra("vehicleNumber", "浙A12345")).setup() }, "网络出错啦", "服务出错啦"),
            Triple({ Robolectric.buildActivity(VehicleAddInfoActivity::class.java, Intent().putExtra("Vehicle", bound)).setup() }, "服务出错", "服务出错")
        )) {
            // Clearing toasts first stops a message from the previous pass from satisfying this
            // pass's wait.
            ShadowToast.reset()
            offline {
                start()
                until { toast() == unreachable }
            }
            ShadowToast.reset()
            // Only queryVehicle is replaced, so each screen's first lookup is the request that
            // meets the empty body.
            answering("/vehicle/queryVehicle", answer = { _, _ -> "" }) { // a success status with an empty body
                start()
                until { toast() == emptyBody }
            }
        }
    }

    @Test
    fun overlappingVehicleReloadsShowTheBoundVehicle() {
        val center = Robolectric.buildActivity(UserCenterActivity::class.java).setup().get()
        until { text(center, R.id.tv_user_center_vin) == "浙A12345" }
        // Kept to tell by identity when the first reload has replaced the loaded vehicle.
        val loaded = center.vehicle
        EventBus.getDefault().post(VehicleEvent(100))
        // meanwhile leaves the main looper alone, so the first reload's screen update is still
        // queued when the second reload starts.
        meanwhile { center.vehicle !== loaded } // a reload's answer is read; its screen update waits on the main thread
        answering("/vehicle/queryVehicleByDriverId", answer = { _, _ -> "" }) { // the next one reads as nothing
            EventBus.getDefault().post(VehicleEvent(100))
            // The second reload has set the vehicle to null before either queued update has run.
            meanwhile { center.vehicle == null }
        }
        // Once the queued updates run, the update link is hidden and the screen still shows
        // 浙A12345, the vehicle bound on the server.
        until { center.findViewById<View>(R.id.tv_update_vehicle_info).visibility == View.GONE }
        assertEquals("浙A12345", text(center, R.id.tv_user_center_vin))
    }

    @Test
    fun preTripCheckIsPhotographedAndSubmitted() {
        grant()
        val home = home()
        val checks = home.findViewById<RecyclerView>(R.id.rv_vehicle_check)
        // Row 0 of the home check list is the pre-trip check that opens the check screen.
        row(checks, 0).performClick()
        val check = open(VehicleCheckActivity::class.java)
        assertEquals("浙A12345", text(check, R.id.tv_vehicleNumber))
        check.findViewById<View>(R.id.tv_check_content).performClick()
        // The check content screen is opened and its rule text is read; the check screen behind it
        // is used again afterwards.
        assertTrue(text(open(VehicleCheckContentActivity::class.java), R.id.tv_rule).startsWith("每日出车前检查"))
        val items = check.findViewById<RecyclerView>(R.id.rv_check)
        // The pre-trip check type has three items.
        until { items.adapter!!.itemCount == 3 }
        // Item 2 is shot twice, so the stored check must hold image counts 1, 1 and 2.
        for (i in listOf(0, 1, 2, 2)) {
            row(items, i).performClick()
            shoot(check)
        }
        check.findViewById<View>(R.id.btn_check_commit).performClick()
        until { check.isFinishing }
        assertEquals("上传成功", toast())
        val log = Backend.server.table("vehicleChecks")[0].asJsonObject
        assertEquals(listOf(1, 1, 2), log["checkItems"].asJsonArray.map { it.asJsonObject["images"].asJsonArray.size() })
        // After the upload the home row shows the result 合格 and its button becomes 查看.
        until { row(checks, 0).findViewById<TextView>(R.id.tv_check_result).text.toString() == "合格" }
        assertEquals("查看", row(checks, 0).findViewById<TextView>(R.id.btn_check).text.toString())
    }

    @Test
    fun checkNeedsPermissionsAndEveryItemPhotographed() {
        val checks = home().findViewById<RecyclerView>(R.id.rv_vehicle_check)
        // The first tap has no permissions granted and only gives a toast.
        row(checks, 0).performClick()
        assertEquals("请开启相关权限", toast())
        grant()
        row(checks, 0).performClick()
        val check = open(VehicleCheckActivity::class.java)
        val items = check.findViewById<RecyclerView>(R.id.rv_check)
        row(items, 0).performClick()
        shoot(check)
        check.findViewById<View>(R.id.btn_check_commit).performClick()
        // Only item 0 was shot; the screen closes after a toast naming the unshot item, and no
        // check is stored.
        until { check.isFinishing }
        assertEquals("请拍摄灯光与信号照片", toast())
        assertEquals(0, Backend.server.table("vehicleChecks").size())
    }

    @Test
    fun finishedCheckShowsItemsAndFullImages() {
        grant()
        Backend.server.files["/files/belt.jpg"] = jpeg()
        val url = Backend.server.base + "/files/belt.jpg"
        val time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        // A stored monthly check with one failed item, timed now, so it shows up as row 1 of the
        // home list.
        Backend.server.table("vehicleChecks").add(JsonParser.parseString("""{"id":"k1","driverId":"u1","vehicleNumber":"浙A12345",
            "checkType":"2","checkTypeName":"月度安全检查","checkTime":"$time","checkUserName":"张伟","qualified":false,"qualifiedName":"不合格",
            "checkItems":[{"checkItem":"300","checkItemName":"灭火器","qualified":true,"images":["$url"]},
            {"checkItem":"500","checkItemName":"安全带","qualified":false,"images":["$url","$url"]}]}"""))
        val checks = home().findViewById<RecyclerView>(R.id.rv_vehicle_check)
        // The failed check appears with 不合格.
        until { row(checks, 1).findViewById<TextView>(R.id.tv_check_result).text.toString() == "不合格" }
        row(checks, 1).performClick()
        val info = open(VehicleCheckInfoActivity::class.java)
        val items = info.findViewById<RecyclerView>(R.id.rv_check_info)
        until { items.adapter!!.itemCount == 2 }
        assertEquals(time, text(info, R.id.tv_now_time))
        assertEquals("不合格", row(items, 1).findViewById<TextView>(R.id.tv_check_qualified).text.toString())
        // image2 is the second photo of the seat-belt item, which has two.
        row(items, 1).findViewById<View>(R.id.image2).performClick()
        val full = open(FullImageActivity::class.java)
        // The full-size screen gets the stored URL as-is and must load the picture from it.
        assertEquals(url, full.intent.getStringExtra("image"))
        until { loaded(full.findViewById(R.id.iv_full_image)) }
    }

    @Test
    fun searchWithoutNetworkSaysSoAndClosesItsDialog() = offline {
        val search = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        until { ShadowToast.showedToast("服务出错啦") } // the bound history
        search.findViewById<EditText>(R.id.et_search_info).setText("浙A67890")
        // Counting toasts is needed because the search shows the same text as the first load, so
        // the latest text alone cannot tell the two apart.
        val shown = ShadowToast.shownToastCount()
        search.findViewById<View>(R.id.btn_search).performClick()
        until { ShadowToast.shownToastCount() > shown }
        assertEquals("服务出错啦", toast())
        // The progress dialog opened for the search is closed once it fails.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun checkWithoutNetworkSaysSoThenRetriesAndKeepsThePhotos() {
        grant()
        val checks = home().findViewById<RecyclerView>(R.id.rv_vehicle_check)
        // Done online first, so the home list has its rows before the network goes down.
        row(checks, 0)
        lateinit var check: VehicleCheckActivity
        offline {
            row(checks, 0).performClick()
            check = open(VehicleCheckActivity::class.java)
            val state = check.findViewById<MultiStateView>(R.id.layout_vehicle_check)
            // The item lookup fails and the screen shows its error state with a toast.
            until { state.viewState == MultiStateView.ViewState.ERROR }
            assertEquals("服务出错啦", toast())
        }
        // Tapping the error image, with the network back, loads the three items again.
        check.findViewById<View>(R.id.iv_error).performClick()
        val items = check.findViewById<RecyclerView>(R.id.rv_check)
        until { items.adapter!!.itemCount == 3 }
        for (i in listOf(0, 1, 2)) {
            row(items, i).performClick()
            shoot(check)
        }
        offline {
            // A commit without network gives a toast and leaves the screen open with its photos.
            check.findViewById<View>(R.id.btn_check_commit).performClick()
            until { toast() == "服务器错误，请稍后重试" }
            assertFalse(check.isFinishing)
        }
        // The second commit uploads without new shots, so the photos taken before the failure were
        // kept.
        check.findViewById<View>(R.id.btn_check_commit).performClick()
        until { check.isFinishing }
        assertEquals("上传成功", toast())
    }

    @Test
    fun checkRecreatedWhileTheCameraIsOpenKeepsItsPhotos() {
        grant()
        row(home().findViewById(R.id.rv_vehicle_check), 0).performClick()
        // Built straight from the started intent, keeping the controller so the screen can be
        // recreated.
        val screen = Robolectric.buildActivity(VehicleCheckActivity::class.java, started()).setup()
        val items = screen.get().findViewById<RecyclerView>(R.id.rv_check)
        until { items.adapter!!.itemCount == 3 }
        row(items, 0).performClick()
        shoot(screen.get())
        row(items, 1).performClick()
        // The camera request for item 1 is read before recreation, as its output file is where the
        // photo must be written.
        val asked = shadowOf(screen.get()).nextStartedActivityForResult.intent
        // recreate destroys the activity and builds a new one, so screen.get() returns the new
        // instance from here on.
        screen.recreate() // the system recreates the screen while the camera is in front (low memory)
        File(Constant.SD_CARD, asked.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment!!).writeBytes(jpeg())
        // Request code 1 goes to the new instance, which must know which item and which file the
        // pending capture was for.
        shadowOf(screen.get()).callOnActivityResult(1, Activity.RESULT_OK, Intent())
        val again = screen.get().findViewById<RecyclerView>(R.id.rv_check)
        // The new instance reloads its items; tapping before that could land on an empty list.
        until { screen.get().findViewById<TextView>(R.id.tv_date).text.isNotEmpty() } // the items' reload has come
        row(again, 2).performClick()
        shoot(screen.get())
        screen.get().findViewById<View>(R.id.btn_check_commit).performClick()
        until { screen.get().isFinishing }
        val log = Backend.server.table("vehicleChecks")[0].asJsonObject
        // One image per item shows that item 0's photo survived recreation and item 1's result
        // reached the right row.
        assertEquals(listOf(1, 1, 1), log["checkItems"].asJsonArray.map { it.asJsonObject["images"].asJsonArray.size() })
    }

    @Test
    fun recycledCheckRowsShowTheirOwnResultAndPhotos() {
        grant()
        // The pre-trip type starts with three items; adding nine, numbered 7 to 15, gives the
        // twelve waited for below, enough to push row 0 off screen.
        val type = Backend.server.find("checkTypes", "checkType", "1")!!.getAsJsonArray("items")
        for (n in 7..15) type.add(JsonParser.parseString("""{"checkItem":${n}00,"checkItemName":"检查项$n","exampleImage":""}"""))
        row(home().findViewById(R.id.rv_vehicle_check), 0).performClick()
        val check = open(VehicleCheckActivity::class.java)
        val items = check.findViewById<RecyclerView>(R.id.rv_check)
        until { items.adapter!!.itemCount == 12 }
        row(items, 0).performClick()
        shoot(check)
        // Waits until row 0's slot no longer shows the add icon, so the photo is bound before the
        // switch is flipped.
        until { items.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<ImageView>(R.id.image)?.let { !unshot(it) } == true }
        val first = items.findViewHolderForAdapterPosition(0)!!
        val result = first.itemView.findViewById<SwitchCompat>(R.id.sc_check)
        // Turns row 0 off, to 不合格.
        result.performClick() // 不合格
        // Scrolls 50 pixels a step until this holder is reused for another position, which is when
        // stale bindings would show.
        until { items.scrollBy(0, 50); first.adapterPosition > 0 }
        // The reused holder shows its new item's default, on with 合格, and the add icon, not row
        // 0's photo.
        assertEquals(true to "合格", result.isChecked to result.text.toString())
        assertTrue(unshot(first.itemView.findViewById(R.id.image)))
        val again = row(items, 0).findViewById<SwitchCompat>(R.id.sc_check)
        // Scrolling back, row 0 still holds its own failed result.
        assertEquals(false to "不合格", again.isChecked to again.text.toString())
    }

    @Test
    fun recycledCheckInfoRowsShowAndOpenOnlyTheirOwnImages() {
        grant()
        Backend.server.files["/files/belt.jpg"] = jpeg()
        val url = Backend.server.base + "/files/belt.jpg"
        val time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        // The first item has three images and the other eleven one each, so only row 0 uses the
        // third image slot.
        val items = (1..12).joinToString(",") { n -> // the first item with three images, the others with one
            val images = List(if (n == 1) 3 else 1) { "\"$url\"" }.joinToString(",")
            """{"checkItem":"${n}00","checkItemName":"检查项$n","qualified":true,"images":[$images]}"""
        }
        Backend.server.table("vehicleChecks").add(JsonParser.parseString("""{"id":"k1","driverId":"u1","vehicleNumber":"浙A12345",
            "checkType":"2","checkTypeName":"月度安全检查","checkTime":"$time","checkUserName":"张伟","qualified":true,"qualifiedName":"合格",
            "checkItems":[$items]}"""))
        val checks = home().findViewById<RecyclerView>(R.id.rv_vehicle_check)
        until { row(checks, 1).findViewById<TextView>(R.id.tv_check_result).text.toString() == "合格" }
        row(checks, 1).performClick()
        val info = open(VehicleCheckInfoActivity::class.java)
        val list = info.findViewById<RecyclerView>(R.id.rv_check_info)
        until { list.adapter!!.itemCount == 12 }
        // Scrolls to row 0 so its holder exists before it is read.
        row(list, 0)
        val first = list.findViewHolderForAdapterPosition(0)!!
        val third = first.itemView.findViewById<ImageView>(R.id.image3)
        until { loaded(third) }
        // Scrolls until the holder of row 0 is reused for an item with one image.
        until { list.scrollBy(0, 50); first.adapterPosition > 0 }
        assertFalse(loaded(third))
        // Its third slot shows no picture, and tapping it starts no activity.
        third.performClick()
        assertNull(app.peekNextStartedActivity())
    }
}
