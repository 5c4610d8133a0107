package com.gallaria.logistics

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.webkit.WebView
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.gallaria.logistics.activitves.*
import com.gallaria.logistics.manager.LocationManager
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Every test starts signed in as a driver, and closeAll() runs after each one, so no screen
 * outlives its test.
 */
@RunWith(AppTestRunner::class)
class RecordsTest {
    @Before
    fun signIn() {
        driverSession()
    }

    @After
    fun close() = closeAll()

    @Test
    fun tripsShowTheDaysFiguresThenATripsEventsAndTheirDetails() {
        // Wraps the server's own handler and clears endTime on the second trip of its reply, so
        // that row shows a trip with no stop time.
        val stillDriving = { req: stubserver.StubServer.Req, own: stubserver.StubServer.Handler ->
            (own.handle(req) as JsonObject).apply { getAsJsonObject("data").getAsJsonArray("result")[1].asJsonObject.add("endTime", JsonNull.INSTANCE) }
        }
        // The altered reply applies only inside this block, so the list is opened and awaited
        // here, before the block ends.
        val trips = answering("/travel/newlist", answer = stillDriving) {
            open(RouteListActivity::class.java).also { until { it.findViewById<RecyclerView>(R.id.mRecyclerView).adapter!!.itemCount == 2 } }
        }
        val list = trips.findViewById<RecyclerView>(R.id.mRecyclerView)
        // Waiting on the day's total time ensures the figures row has been filled before anything
        // is read.
        until { trips.text(R.id.tv_route_time) == "3小时0分" }
        assertEquals("", list.item(1).findViewById<TextView>(R.id.tv_route_item_end).text.toString()) // no stop time yet
        // Only a positive mileage is checked, because its exact figure is not fixed by this test.
        assertTrue(trips.text(R.id.tv_route_mileage).toDouble() > 0)
        trips.click(R.id.tv_route_right) // already today: no later day
        assertFalse(trips.findViewById<TextView>(R.id.tv_route_right).isEnabled)
        // Holding the server's lock keeps the previous day's reply from being served while the
        // click and the idle run.
        synchronized(Backend.server) { trips.click(R.id.tv_route_left); shadowOf(Looper.getMainLooper()).idle() }
        posted() // the day before has come
        assertEquals(2, trips.mData!!.size) // the list the adapter reads changes only on the UI thread
        until { list.adapter!!.itemCount == 1 }
        // The long press comes first so the test checks that it does not block the plain click
        // from opening the trip.
        list.item(0).performLongClick()
        list.item(0).performClick()
        val trip = follow(RouteActivity::class.java)
        assertEquals("宁波市北仑区新碶街道明州路500号", trip.text(R.id.tv_route_info_end_address))
        val events = trip.findViewById<RecyclerView>(R.id.mRecyclerView)
        until { events.adapter!!.itemCount == 2 }
        // The first event row is read as its name and count joined by a space.
        assertEquals("超速 2次", events.item(0).let { "${it.findViewById<TextView>(R.id.tv_event_name).text} ${it.findViewById<TextView>(R.id.tv_event_count).text}" })
        events.item(0).performClick()
        val happenings = follow(RouteInfoActivity::class.java).findViewById<RecyclerView>(R.id.mRecyclerView)
        until { happenings.adapter!!.itemCount == 2 }
    }

    @Test
    fun tripsSayWhenTheServerCannotBeReached() = offline {
        open(RouteListActivity::class.java)
        // On an unreachable server, a toast must appear and the loading dialog must be dismissed.
        until { ShadowToast.showedToast("网络出错啦") && !ShadowDialog.getLatestDialog().isShowing }
    }

    @Test
    fun theDriverHomeStartsReportingEachFix() {
        // Counts are taken relative to the current size, because the table may already hold rows.
        val reported = Backend.server.table("driverPositions")
        val before = reported.size()
        LocationManager.getInstance().clear() // a new process: nothing started yet
        open(MainActivity::class.java)
        // This fix fails (code 12), so it must add no row; only the next fix is reported.
        AMapLocationClient.deliver(AMapLocation(12, "定位失败"))
        AMapLocationClient.deliver(AMapLocation(30.25, 120.17, "杭州市西湖区文三路"))
        until { reported.size() == before + 1 }
        assertEquals("30.25", reported.last().asJsonObject["latitude"].asString)
        assertEquals(30.25, LocationManager.getInstance().latitude, 0.0)
        // Cleared again so the singleton's state does not leak into later tests.
        LocationManager.getInstance().clear()
    }

    @Test
    fun aPickedPdfIsUploaded() {
        // Opened through the router path, with the vehicle number passed as an extra.
        ARouter.getInstance().build("/driver/user/pdf").withString("vehicleNumber", "浙A12345").navigation()
        val upload = follow(UploadPDFActivity::class.java)
        // With nothing picked, upload only shows a toast and sends nothing.
        upload.click(R.id.btn_pdf_upload)
        assertTrue(ShadowToast.showedToast("获取文件失败"))
        upload.click(R.id.iv_file)
        val pick = shadowApp.nextStartedActivity
        assertEquals("application/pdf", pick.type)
        // This file becomes the picked document; the activity result hands back its file Uri.
        val pdf = File(upload.cacheDir, "体检.pdf").apply { writeText("%PDF-1.4") }
        shadowOf(upload).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pdf)))
        assertEquals("体检.pdf", upload.text(R.id.tv_file_name))
        offline {
            upload.click(R.id.btn_pdf_upload)
            until { ShadowToast.showedToast("网络出错啦") }
        }
        answering("/driver/reportFile", answer = { _, _ -> "" }) { // a success status with an empty body
            // Reset so the earlier network toast cannot satisfy the wait below.
            ShadowToast.reset()
            upload.click(R.id.btn_pdf_upload)
            until { ShadowToast.showedToast("服务出错啦") }
        }
        // Neither failure closes the screen; only a successful upload finishes it.
        assertFalse(upload.isFinishing)
        upload.click(R.id.btn_pdf_upload)
        until { upload.isFinishing }
        // The upload is stored on user u1 as the attachment with code "9"; its path is a full URL,
        // so the server base is stripped to find the stored bytes.
        val stored = row("users", "u1")["attachments"].asJsonArray.map { it.asJsonObject }.single { it["code"].asString == "9" }
        assertEquals("%PDF-1.4", String(Backend.server.files[stored["path"].asString.removePrefix(Backend.server.base)]!!))
    }

    @Test
    fun theFileViewerDownloadsThePdfAndOpensItInTheViewer() {
        Backend.server.files["/files/7-rules.pdf"] = "%PDF-1.4 rules".toByteArray()
        val viewer = open(PDFActivity::class.java, Intent().putExtra("fileUrl", Backend.server.base + "/files/7-rules.pdf").putExtra("name", "rules.pdf"))
        val web = shadowOf(viewer.findViewById<WebView>(R.id.webview))
        // The download is saved under external storage with the name extra as its file name.
        val file = File(Environment.getExternalStorageDirectory(), "rules.pdf")
        until { web.lastLoadedUrl != null }
        assertEquals("file:///android_asset/pdfjs/web/viewer.html?file=${file.absolutePath}", web.lastLoadedUrl)
        // the viewer page and the worker it loads are assets the app holds
        for (asset in listOf("pdfjs/web/viewer.html", "pdfjs/build/pdf.worker.js")) viewer.assets.open(asset).close()
        assertEquals("%PDF-1.4 rules", file.readText())
        // A missing file shows a toast and loads nothing into the web view.
        val missing = open(PDFActivity::class.java, Intent().putExtra("fileUrl", Backend.server.base + "/files/none.pdf").putExtra("name", "none.pdf"))
        until { ShadowToast.showedToast("打开文件失败") }
        assertNull(shadowOf(missing.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
    }

    @Test
    fun aWordFileOpensInAnotherApp() {
        Backend.server.files["/files/8-plan.doc"] = "doc".toByteArray()
        val viewer = synchronized(Backend.server) { // the download waits for the server meanwhile
            open(PDFActivity::class.java, Intent().putExtra("fileUrl", Backend.server.base + "/files/8-plan.doc").putExtra("name", "plan.doc")).also {
                assertNull(shadowApp.peekNextStartedActivity()) // nothing is handed on before the file is there
                assertFalse(it.isFinishing)
            }
        }
        val view = started()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/msword", view.type)
        assertEquals("doc", File(Environment.getExternalStorageDirectory(), "plan.doc").readText())
        assertTrue(viewer.isFinishing)
    }

    private fun Activity.title() = ((this as AppCompatActivity).supportActionBar!!.customView as ViewGroup).getChildAt(0).let { (it as TextView).text.toString() }

    @Test
    fun personalDocumentsOpenWithTheirImage() {
        for ((cls, title) in listOf(MedicalActivity::class.java to "体检报告",
                LaborContractActivity::class.java to "劳动合同", SafetyResponsibilityActivity::class.java to "安全责任书")) {
            val doc = open(cls)
            assertEquals(title, doc.title())
            assertTrue(doc.findViewById<ViewGroup>(android.R.id.content).getChildAt(0).let { it is ViewGroup && it.getChildAt(0) is ImageView })
        }
    }

    @Test
    fun salaryScreenShowsItsContent() {
        val salary = open(SalaryActivity::class.java)
        assertEquals("工资详细", salary.title())
        assertEquals("暂无工资明细", ((salary.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as TextView).text)
    }

    @Test
    fun noPaymentEverSucceeds() {
        val pay = open(PayActivity::class.java)
        pay.findViewById<android.widget.RadioButton>(R.id.cb_pay_weixin).isChecked = true
        pay.click(R.id.btn_pay)
        assertNull(ShadowToast.getLatestToast())
        assertNull(shadowApp.nextStartedActivity)
        pay.findViewById<android.widget.RadioButton>(R.id.cb_pay_alipay).isChecked = true
        pay.click(R.id.btn_pay)
        until { ShadowToast.getTextOfLatestToast()?.contains("resultStatus=6001") == true }
    }
}
