/*
 * Robolectric tests that drive the driver app's order screens end to end against `Backend.server`,
 * whose JSON tables the tests seed beforehand and read back afterwards. The top-level helpers open
 * screens, follow the intents the app starts, fake camera results and read views. Every controller
 * that `open` builds is kept in the shared `opened` list, so `closeAll` must run after each test.
 * In each test, `driverSession` first signs in, then rows are seeded or edited, views are clicked,
 * and the test checks toasts, started intents and the stored rows.
 */
package com.gallaria.logistics

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.gallaria.logistics.activitves.*
import com.gallaria.logistics.config.Constant
import com.gallaria.logistics.entrty.Order
import com.gallaria.logistics.manager.LocationManager
import com.gallaria.logistics.service.UploadService
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * A getter, not a stored value, so each access reads the application of the test that is running.
 */
internal val shadowApp get() = shadowOf(RuntimeEnvironment.getApplication())

/**
 * Shared by every test in the process: each controller built by `open` stays here until `closeAll`
 * destroys it and clears the list.
 */
private val opened = mutableListOf<ActivityController<*>>()

/**
 * `setup()` takes the activity through create, start and resume before it is returned; the empty
 * default intent suits screens that need no extras.
 */
internal fun <T : Activity> open(cls: Class<T>, i: Intent = Intent()): T =
    Robolectric.buildActivity(cls, i).also { opened += it }.setup().get()

/** Destroys the screens a test opened, so none stays subscribed to the next test's events. */
internal fun closeAll() = opened.onEach { runCatching { it.pause().stop().destroy() } }.clear()

/** Opens the screen the app just started, with the intent it started it with. */
internal fun <T : Activity> follow(cls: Class<T>): T {
    val i = started()
    // Fails the test if the app started a different screen; an intent with no component throws
    // here instead.
    assertEquals(cls.name, i.component!!.className)
    return open(cls, i)
}

internal fun toasted(s: String) = ShadowToast.showedToast(s)
internal fun dialogButton(id: Int): Button = ShadowDialog.getLatestDialog().findViewById(id)
internal fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
internal fun Activity.click(id: Int) = findViewById<View>(id).performClick()
internal fun Activity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)
/**
 * Tests treat the returned object as the stored row, editing it in place to change what the app
 * will be served; the `!!` makes a missing id fail at once.
 */
internal fun row(table: String, id: String): JsonObject = Backend.server.find(table, "id", id)!!
internal fun RecyclerView.item(i: Int): View {
    // Measuring with zero (unspecified) specs, then laying out at 1080 by 5000, makes the list
    // bind enough rows for the holder lookup; a position that still has no holder fails on `!!`.
    measure(0, 0)
    layout(0, 0, 1080, 5000)
    return findViewHolderForAdapterPosition(i)!!.itemView
}

/** Plays the camera the screen just started: a small picture at [file], then RESULT_OK. */
internal fun Activity.shoot(file: File) {
    // Taking the next started intent consumes it, so a later check sees only intents started after
    // this one.
    val asked = shadowApp.nextStartedActivity
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.action)
    // Several tests delete `Constant.SD_CARD` first, so the folder may be gone.
    file.parentFile!!.mkdirs()
    // Writes a real 8 by 8 JPEG at quality 80, so whatever reads the photo back finds a decodable
    // image.
    file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 80, it) }
    // The result carries no data, so the screen has to find the picture at the path it chose
    // itself.
    shadowOf(this).receiveResult(asked, Activity.RESULT_OK, null)
}

/** Waits, without running the main looper, until an answer has handed the UI thread its work. */
internal fun posted() {
    // Sleeps in 10 ms steps while the main looper has nothing queued and gives up after 10 s; the
    // queued work is left unrun so the test can check state before and after it.
    val end = System.currentTimeMillis() + 10_000
    while (shadowOf(Looper.getMainLooper()).isIdle) {
        check(System.currentTimeMillis() < end) { "nothing posted in 10s" }
        Thread.sleep(10)
    }
}


/**
 * Every test starts signed in as a driver and ends with every screen it opened destroyed.
 */
@RunWith(AppTestRunner::class)
class OrdersTest {
    @Before
    fun signIn() {
        driverSession()
    }

    @After
    fun close() = closeAll()

    /**
     * The screen gets a copy of the row as it stood when opened, decoded into `Order.Data`; later
     * edits to the row do not reach that copy.
     */
    private fun waybill(id: String) = open(OrderInfoActivity::class.java,
        Intent().putExtra("order", Gson().fromJson(row("orders", id), Order.Data::class.java)))

    /** O104 accepted, its task T9 in [state]. */
    private fun task(state: String): JsonObject {
        // Marks O104 accepted, links it to task T9 and sets `taskState`; each call also adds
        // another T9 row, so a test calls this once.
        row("orders", "O104").apply { addProperty("state", "accepted"); addProperty("taskState", state); addProperty("deliveryTaskId", "T9") }
        Backend.server.table("deliveryTasks").add(JsonParser.parseString("""{"id":"T9","orderId":"O104","dispatchOrderId":"DO104",
            "driverId":"u1","vin":"浙A12345","state":"$state","pickAmount":"12","pickTime":"D+0 14:30"}"""))
        return row("deliveryTasks", "T9")
    }

    /**
     * Reads `taskCosts` while holding the server's monitor, so the list is not walked while
     * another holder of that lock changes it.
     */
    private fun costs(task: String) = synchronized(Backend.server) {
        Backend.server.table("taskCosts").map { it.asJsonObject }.filter { it["deliveryTaskId"].asString == task }
    }

    /**
     * Leaving `type` as null still puts a "type" extra, holding null.
     */
    private fun costReport(task: String, state: String, type: String? = null) = open(ReportCostActivity::class.java,
        Intent().putExtra("deliveryTaskId", task).putExtra("dispatchOrderId", "DO104").putExtra("state", state).putExtra("type", type))

    @Test
    fun acceptingTheWaybillOpensThePickReport() {
        val screen = waybill("O104")
        assertEquals("订单编号：O104", screen.text(R.id.tv_order_id))
        screen.click(R.id.btn_order_start)
        // Acceptance is confirmed by its toast; the order's state is then checked on the server.
        until { toasted("接单成功") }
        assertEquals("accepted", row("orders", "O104")["state"].asString)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.btn_order_end).visibility)
        // After acceptance a dialog offers to start the pickup, and its button opens the pick
        // report for this order's dispatch id.
        assertEquals("开始取货", dialogButton(R.id.btn_yes).text)
        dialogButton(R.id.btn_yes).performClick()
        val pick = shadowApp.nextStartedActivity
        assertEquals(PickGoodsActivity::class.java.name, pick.component!!.className)
        assertEquals("DO104", pick.getStringExtra("dispatchOrderId"))
    }

    @Test
    fun navigationHandsOffToTheMapAppOrSaysItIsMissing() {
        val screen = waybill("O104")
        screen.click(R.id.btn_navigation_start)
        // With no map app installed the click only toasts; once the package is installed, the same
        // click starts an intent aimed at that package.
        assertTrue(toasted("未发现高德地图"))
        shadowOf(screen.packageManager).installPackage(PackageInfo().apply { packageName = "com.autonavi.minimap" })
        screen.click(R.id.btn_navigation_start)
        val nav = shadowApp.nextStartedActivity
        assertEquals("com.autonavi.minimap", nav.`package`)
        assertEquals("androidamap://navi?sourceApplication=amap&lat=30.2900&lon=119.9900&dev=1&style=0", nav.dataString)
    }

    @Test
    fun finishingEndsTheTaskOnceUnloadedThenTheNextOrderLoads() {
        task("picked")
        // Clearing and restarting the manager means the location delivered next is the only one it
        // knows.
        LocationManager.getInstance().apply { clear(); startLocation() }
        // This location is the delivery point, so the distance shown once the goods are picked up
        // is 0.0.
        AMapLocationClient.deliver(AMapLocation(31.2950, 121.1600, "上海市嘉定区安亭镇墨玉路185号"))
        until { LocationManager.getInstance().latitude == 31.2950 }
        val screen = waybill("O104")
        assertTrue(toasted("距离目的地0.0")) // picked up: the distance is to the delivery point
        LocationManager.getInstance().clear()
        screen.click(R.id.btn_order_end)
        // Finishing is refused while `taskState` is still "picked".
        until { toasted("当前任务尚未卸货") }
        row("orders", "O104").addProperty("taskState", "delivered")
        val next = row("orders", "O104").deepCopy().apply { addProperty("id", "O105"); addProperty("dispatchOrderId", "DO105") }
        // O105 is added as a distributed order with no task state: the next order the screen
        // should load.
        Backend.server.table("orders").add(next.apply { addProperty("state", "distributed"); remove("taskState") })
        screen.click(R.id.btn_order_end)
        // Each step lets exactly one stage happen: the end call's answer, then the request for the
        // next order while the server's monitor is held, then that order's arrival.
        posted() // ended
        synchronized(Backend.server) { shadowOf(Looper.getMainLooper()).idle() } // the next order is asked for
        posted() // and has come
        assertEquals("O104", screen.order!!.id) // the order the buttons act on changes only with the views
        until { screen.text(R.id.tv_order_id) == "订单编号：O105" }
        assertEquals("complete", row("orders", "O104")["state"].asString)
        assertTrue(toasted("订单已结束"))
        // The waybill stays open to show O105 instead of closing.
        assertFalse(screen.isFinishing)
    }

    @Test
    fun refusingNeedsAReasonThenTheWaybillCloses() {
        val screen = waybill("O104")
        screen.click(R.id.btn_order_refuse)
        val refuse = follow(RefuseReasonActivity::class.java)
        // Submitting with no reason is refused with a toast.
        refuse.click(R.id.btn_sure)
        assertTrue(toasted("请输入拒绝原因"))
        // Permissions are granted before the photo click, so the camera is asked for instead of
        // the permission.
        shadowApp.grantPermissions(CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        refuse.click(R.id.iv_refuse_photo)
        refuse.shoot(refuse.cameraSavePath!!)
        refuse.type(R.id.et_refuse_reason, "车辆故障")
        refuse.click(R.id.btn_sure)
        until { screen.isFinishing }
        val o = row("orders", "O104")
        assertEquals("rejected", o["state"].asString)
        assertEquals("车辆故障", o["rejectReason"].asString)
        // The photo is stored as `rejectImage`, both screens close, and the toast says no new
        // order is waiting.
        assertTrue(o.has("rejectImage") && refuse.isFinishing && toasted("暂无新的订单"))
    }

    @Test
    fun pickupSendsWeightAndPhotoThenOpensTheCostReport() {
        // Pickup is reported on an order that has already been accepted.
        row("orders", "O104").addProperty("state", "accepted")
        val pick = open(PickGoodsActivity::class.java, Intent().putExtra("dispatchOrderId", "DO104"))
        pick.click(R.id.btn_sure)
        assertTrue(toasted("请输入货物重量"))
        // Deleting the storage folder checks that the photo click creates it again before the
        // camera writes there.
        File(Constant.SD_CARD).deleteRecursively()
        pick.click(R.id.iv_weight_photo)
        assertTrue(pick.cameraSavePath!!.parentFile!!.isDirectory)
        pick.shoot(pick.cameraSavePath!!)
        pick.type(R.id.et_goods_weight, "11.5")
        pick.click(R.id.btn_sure)
        val cost = started()
        // The cost report's task id must match the task that the pickup linked to O104.
        val task = row("deliveryTasks", row("orders", "O104")["deliveryTaskId"].asString)
        assertEquals(ReportCostActivity::class.java.name, cost.component!!.className)
        assertEquals(task["id"].asString, cost.getStringExtra("deliveryTaskId"))
        assertEquals("pick", cost.getStringExtra("state"))
        assertEquals("11.5", task["pickAmount"].asString)
        assertTrue(task.has("pickImage") && pick.isFinishing)
    }

    @Test
    fun unloadingSendsAmountAndPhotoThenOffersTheCostReport() {
        val task = task("picked")
        val unload = open(DeliveryGoodsActivity::class.java, Intent().putExtra("dispatchOrderId", "DO104")
            .putExtra("deliveryTaskId", "T9").putExtra("state", "picked").putExtra("type", "duanbo"))
        File(Constant.SD_CARD).deleteRecursively() // not made at start, as without the storage permission then
        unload.click(R.id.iv_weight_photo)
        assertTrue(unload.cameraSavePath!!.parentFile!!.isDirectory) // where the camera writes
        unload.shoot(unload.cameraSavePath!!)
        unload.type(R.id.et_goods_weight, "12")
        // Submitting offline gives the network error toast, and a server failure gives the service
        // error toast; only the third, plain attempt stores the amount.
        offline {
            unload.click(R.id.btn_sure)
            until { toasted("网络出错啦") }
        }
        answering("/order/delivery", answer = { _, _ -> error("down") }) { // a 500
            unload.click(R.id.btn_sure)
            until { toasted("服务出错啦") }
        }
        unload.click(R.id.btn_sure)
        until { toasted("提交成功") }
        assertEquals("12", task["deliveryAmount"].asString)
        assertTrue(task.has("deliveryImage"))
        // After a successful unload, the dialog offers the cost report for the delivery stage.
        assertEquals("费用上报", dialogButton(R.id.btn_sure).text)
        dialogButton(R.id.btn_sure).performClick()
        val cost = shadowApp.nextStartedActivity
        assertEquals(ReportCostActivity::class.java.name, cost.component!!.className)
        assertEquals("T9", cost.getStringExtra("deliveryTaskId"))
        assertEquals("delivery", cost.getStringExtra("state"))
    }

    @Test
    fun costReportStoresTheFeeAndItsPhotosUnderThePickStage() {
        val report = costReport("T103", "pick")
        report.click(R.id.btn_sure)
        // With no fee typed the report is refused; with a fee but no photo it is refused again.
        assertTrue(toasted("请输入至少一项费用"))
        report.type(R.id.et_road_fee, "50")
        report.click(R.id.btn_sure)
        assertTrue(toasted("请至少上传一张图片"))
        for (slot in listOf(R.id.iv_photo_1, R.id.iv_photo_2)) {
            report.click(slot)
            report.shoot(report.cameraSavePath!!)
        }
        report.click(R.id.btn_sure)
        // The service is built by hand from the intent the screen sent, and one start command is
        // run so the photos are uploaded.
        Robolectric.buildService(UploadService::class.java, shadowApp.nextStartedService).create().startCommand(0, 1)
        until { report.isFinishing && costs("T103").any { it["attachments"].asJsonArray.size() == 2 } }
        val fee = costs("T103").last()
        // The stored fee keeps the stage it was opened for, "pick", with type 过路费 and cost 50.
        assertEquals(listOf("pick", "过路费", "50"), listOf("stage", "type", "cost").map { fee[it].asString })

        val details = open(CostInfoActivity::class.java, Intent().putExtra("id", "T103"))
        // The details screen joins stage and type into one label, giving 取货过路费.
        until { details.text(R.id.tv_fee2) == "取货过路费" }
        assertEquals("50元", details.text(R.id.et_fee2))
        assertEquals(2, details.findViewById<RecyclerView>(R.id.mRecyclerView2).adapter!!.itemCount)
    }

    @Test
    fun costPhotoUploadsSkipAMissingPhotoGoOnAfterAFailureAndSurviveARestart() {
        val report = costReport("T103", "pick")
        report.type(R.id.et_road_fee, "50")
        for (slot in listOf(R.id.iv_photo_1, R.id.iv_photo_2, R.id.iv_photo_3)) {
            report.click(slot)
            report.shoot(report.cameraSavePath!!)
        }
        // The list is copied before submitting, so the test keeps the photo entries after the
        // screen is gone.
        val photos = ArrayList(report.fileList)
        File(photos[0].path!!).delete() // the camera answered OK without writing the first photo
        report.click(R.id.btn_sure)
        val upload = Robolectric.buildService(UploadService::class.java, shadowApp.nextStartedService).create().startCommand(0, 1).get()
        // Three photos were taken, but only two attachments are stored, because the first file is
        // missing.
        until { report.isFinishing && costs("T103").any { it["attachments"].asJsonArray.size() == 2 } }
        upload.onStartCommand(null, 0, 2) // the system restarting the service after its process died
        offline {
            val shown = ShadowToast.shownToastCount()
            // Resending the two remaining photos while offline must yield two toasts, one per
            // photo: a failed upload does not stop the next one.
            upload.onStartCommand(Intent().putParcelableArrayListExtra("fileList", ArrayList(photos.drop(1))), 0, 3)
            until { ShadowToast.shownToastCount() == shown + 2 }
            assertEquals("图片上传失败", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun aFuelCostAloneIsReportedButAFuelQuantityAloneIsNot() {
        val report = costReport("T103", "pick")
        // A fuel quantity alone does not count as a fee, so it is cleared before the fuel cost is
        // typed.
        report.type(R.id.et_oil, "85")
        report.click(R.id.btn_sure)
        assertTrue(toasted("请输入至少一项费用"))
        report.type(R.id.et_oil, "")
        report.type(R.id.et_oil_cost, "300")
        // The folder is deleted again, so the seventh photo slot must also create it.
        File(Constant.SD_CARD).deleteRecursively()
        report.click(R.id.iv_photo_7)
        assertTrue(report.cameraSavePath!!.parentFile!!.isDirectory)
        report.shoot(report.cameraSavePath!!)
        report.click(R.id.btn_sure)
        until { report.isFinishing }
        assertEquals("300", costs("T103").single { it["type"].asString == "加油费" }["cost"].asString)
    }

    @Test
    fun unloadingCostsOfferEndingTheTripWhichClosesTheWaybill() {
        task("delivered")
        // A "ganxian" order with a delivered task makes the cost report offer to end the trip
        // instead of closing quietly.
        row("orders", "O104").addProperty("type", "ganxian")
        val screen = waybill("O104")
        val report = costReport("T9", "delivery", "ganxian")
        report.type(R.id.et_other_fee, "20")
        report.click(R.id.iv_photo_4)
        report.shoot(report.cameraSavePath!!)
        // The first submit fails offline, and the second stores exactly one cost, at the delivery
        // stage.
        offline {
            report.click(R.id.btn_sure)
            until { toasted("网络出错啦") }
        }
        report.click(R.id.btn_sure)
        until { toasted("提交成功") }
        assertEquals("delivery", costs("T9").single()["stage"].asString)
        assertEquals("结束行程", dialogButton(R.id.btn_yes).text)
        // Ending the trip is the only choice, since the dialog hides its "no" button.
        assertEquals(View.GONE, dialogButton(R.id.btn_no).visibility)
        offline {
            // Resetting the toasts means the wait below can only be met by a toast from this
            // click.
            ShadowToast.reset()
            dialogButton(R.id.btn_yes).performClick()
            until { toasted("网络出错啦") }
        }
        dialogButton(R.id.btn_yes).performClick()
        // Ending the trip closes the cost report and the waybill and completes O104; afterwards
        // another waybill still opens and stays open.
        until { screen.isFinishing && report.isFinishing }
        assertEquals("complete", row("orders", "O104")["state"].asString)
        assertFalse(waybill("O102").isFinishing)
    }

    @Test
    fun historyLeadsToOrderCostsAndTaskCostImages() {
        val history = open(OrderHistoryActivity::class.java)
        val orders = history.findViewById<RecyclerView>(R.id.mRecyclerView)
        // The history list has three seeded orders, and row 1 is O101.
        until { orders.adapter!!.itemCount == 3 }
        assertEquals("单号:O101", orders.item(1).findViewById<TextView>(R.id.tv_order_id).text)
        orders.item(1).performClick()
        val info = follow(OrderHistoryInfoActivity::class.java)
        val tasks = info.findViewById<RecyclerView>(R.id.mRecyclerView)
        // The order details show one task and a total paid of 825 yuan before the task's cost
        // images are opened.
        until { tasks.adapter!!.itemCount == 1 && info.text(R.id.tv_total_cost) == "实际缴费：825元" }
        assertEquals("1辆", info.text(R.id.tv_number))
        assertEquals("32吨", info.text(R.id.tv_pick_weight))
        tasks.item(0).performClick()
        val cost = follow(CostInfoActivity::class.java)
        val images = cost.findViewById<RecyclerView>(R.id.mRecyclerView1)
        until { images.adapter!!.itemCount == 2 }
        assertEquals("取货过路费", cost.text(R.id.tv_fee1))
        assertEquals("85元", cost.text(R.id.et_fee1))
        val image = images.item(0).findViewById<ImageView>(R.id.iv_image)
        image.viewTreeObserver.dispatchOnPreDraw() // drawn: Glide learns the size and loads
        // the 48px placeholder gives way to the server's picture, fitted to the view
        until { (image.drawable as BitmapDrawable).bitmap.height == image.height }
    }

    @Test
    fun historyRowsShowTheirOwnOrdersStateWhileScrolling() {
        // Ten copies alternate between O101 and O103 with ids O21 to O210; for example, n = 1
        // gives O21 starting at D-3, and n = 10 gives O210 at D-12, making 13 rows in all.
        for (n in 1..10) Backend.server.table("orders").add(row("orders", if (n % 2 == 1) "O101" else "O103").deepCopy().apply {
            addProperty("id", "O2$n"); addProperty("dispatchOrderId", "DO2$n"); addProperty("startTime", "D-${n + 2} 08:00")
        })
        val history = open(OrderHistoryActivity::class.java)
        val orders = history.findViewById<RecyclerView>(R.id.mRecyclerView)
        until { orders.adapter!!.itemCount == 13 }
        val h = orders.item(0).height
        // With only two rows on screen, scrolling has to recycle row views, so each rebound row
        // must show its own order's state.
        orders.layout(0, 0, 1080, 2 * h) // two rows on screen
        while (true) {
            for (i in 0 until orders.childCount) {
                val shown = orders.getChildAt(i)
                val id = shown.findViewById<TextView>(R.id.tv_order_id).text.removePrefix("单号:").toString()
                // Only a complete order shows 已完成; any other state must leave the label empty, and
                // the message names the failing id.
                val label = if (row("orders", id)["state"].asString == "complete") "已完成" else ""
                assertEquals(id, label, shown.findViewById<TextView>(R.id.tv_order_state).text.toString())
            }
            if (!orders.canScrollVertically(1)) break
            // Scrolling moves half a row at a time until the list cannot scroll further down.
            orders.scrollBy(0, h / 2)
        }
    }

    @Test
    fun historyAndCostsSayWhenTheServerCannotBeReached() = offline {
        open(OrderHistoryActivity::class.java)
        // Offline, each screen toasts the network error and closes its loading dialog; the second
        // screen brings the toast count to two.
        until { toasted("网络出错啦") && !ShadowDialog.getLatestDialog().isShowing }
        open(CostInfoActivity::class.java, Intent().putExtra("id", "T101"))
        until { ShadowToast.shownToastCount() == 2 && !ShadowDialog.getLatestDialog().isShowing }
    }

    @Test
    fun ratingGoesToTheOrderAndSideItWasOpenedFor() {
        val history = open(OrderHistoryActivity::class.java)
        val orders = history.findViewById<RecyclerView>(R.id.mRecyclerView)
        until { orders.adapter!!.itemCount == 3 }
        orders.item(1).findViewById<View>(R.id.tv_deliver_evaluate).performClick()
        // Wraps the server's own handler and replaces `data` with an empty object, so the order
        // seems to have no rating yet.
        val noRating = { req: stubserver.StubServer.Req, own: stubserver.StubServer.Handler -> (own.handle(req) as JsonObject).apply { add("data", JsonObject()) } }
        // `answering` returns the block's value: the rating screen, once its loading dialog has
        // closed.
        val rate = answering("/order/findjudge", answer = noRating) { // findjudge answers a record without a rating yet
            follow(EvaluateActivity::class.java).also { until { !ShadowDialog.getLatestDialog().isShowing } }
        }
        assertFalse(rate.isFinishing)
        rate.findViewById<RatingBar>(R.id.ratingBar).rating = 4f
        rate.type(R.id.et_session, "收货及时")
        rate.click(R.id.btn_sure)
        until { toasted("提交成功") }
        val judge = row("judges", "J101")
        // The grade and text are stored on the receiver side of J101, the side the row's deliver
        // link was opened for.
        assertEquals(4, judge["receiverGrade"].asInt)
        assertEquals("收货及时", judge["receiverJudgement"].asString)
        assertTrue(rate.isFinishing)
    }

    @Test
    fun ratedOrUnfinishedOrdersCannotBeRated() {
        val history = open(OrderHistoryActivity::class.java)
        val orders = history.findViewById<RecyclerView>(R.id.mRecyclerView)
        until { orders.adapter!!.itemCount == 3 }
        // Row 1's pick side is already rated, so that screen closes with a toast.
        orders.item(1).findViewById<View>(R.id.tv_pick_evaluate).performClick()
        val rated = follow(EvaluateActivity::class.java)
        until { rated.isFinishing }
        assertTrue(toasted("该订单已评价"))
        // Row 2's order is not finished, so a submit is refused and the screen stays open.
        orders.item(2).findViewById<View>(R.id.tv_deliver_evaluate).performClick()
        val refused = follow(EvaluateActivity::class.java)
        refused.click(R.id.btn_sure)
        until { toasted("订单未完成，不能评价") }
        assertFalse(refused.isFinishing)
    }
}
