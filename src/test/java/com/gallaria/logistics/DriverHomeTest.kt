package com.gallaria.logistics

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.gallaria.logistics.activitves.LoginActivity
import com.gallaria.logistics.activitves.MainActivity
import com.gallaria.logistics.activitves.SearchActivity
import com.gallaria.logistics.activitves.SetActivity
import com.gallaria.logistics.activitves.SplashActivity
import com.gallaria.logistics.activitves.UserCardInfoActivity
import com.gallaria.logistics.activitves.UserInfoActivity
import com.gallaria.logistics.activitves.UserRecordActivity
import com.gallaria.logistics.manager.UserManager
import com.gallaria.logistics.util.SharedPreferencesUtils
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(AppTestRunner::class)
class DriverHomeTest : DriverSteps() {
    private val db get() = Backend.server.db

    /** The driver home, storage access granted (else it asks first). */
    private fun home(): MainActivity {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun homeShowsProfileBannerVehicleChecksAndTraining() {
        driverSession()
        val photo = Backend.server.base + "/files/seed/u1.png"
        user("13800000001").getAsJsonArray("attachments").add(JsonParser.parseString("""{"code":"5","path":"$photo"}"""))
        val home = home()
        val checks = home.findViewById<RecyclerView>(R.id.rv_vehicle_check)
        until { home.text(R.id.tv_main_vehicle_vin) == "浙A12345" && checks.adapter?.itemCount == 2 && home.shown(R.id.ll_main_study) && home.shown(R.id.tv_message) && home.text(R.id.tv_main_user_name).isNotEmpty() }
        assertEquals("华运物流", home.text(R.id.tv_main_user_company))
        assertEquals("您的驾驶证信息已过期，请即时更新信息！", home.text(R.id.tv_message))
        assertTrue(home.shown(R.id.ll_vehicle_info) && !home.shown(R.id.ll_vehicle_bind) && home.shown(R.id.main_vehicle_check))
        assertEquals("2026年第四季度安全教育培训", home.text(R.id.tv_study_title))
        assertEquals("20分钟", home.text(R.id.tv_play_time))
        until { home.findViewById<ImageView>(R.id.iv_main_user_photo).drawable.intrinsicWidth != 48 }
        assertNull(ShadowDialog.getLatestDialog()) // the server's version is the app's: no update

        user("13800000001").addProperty("name", "张建军")
        home.onRefresh()
        until { home.text(R.id.tv_main_user_name) == "张建军" }

        val menu = listOf(R.id.ll_user_info to UserInfoActivity::class, R.id.ll_user_card to UserCardInfoActivity::class,
            R.id.tv_message to UserCardInfoActivity::class, R.id.ll_user_record to UserRecordActivity::class,
            R.id.tv_update_vehicle to SearchActivity::class)
        for ((id, screen) in menu) {
            home.click(id)
            assertEquals(screen.java.name, started().component!!.className)
        }
    }

    @Test
    fun driverWithoutVehicleIsAskedToBindOne() {
        driverSession("u2", "driver-token-2")
        val home = home()
        until { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("绑定车辆", dialog.findViewById<TextView>(R.id.tv_title).text.toString())
        assertTrue(home.shown(R.id.ll_vehicle_bind) && !home.shown(R.id.ll_vehicle_info) && !home.shown(R.id.main_vehicle_check))
        dialog.findViewById<View>(R.id.btn_verify).performClick()
        assertEquals(SearchActivity::class.java.name, started().component!!.className)
    }

    @Test
    fun anEndedSessionGoesBackToLogin() {
        driverSession("u1", "stale-token")
        val home = home()
        assertEquals(LoginActivity::class.java.name, started().component!!.className)
        until { home.isFinishing }
    }

    @Test
    fun newerServerVersionOffersTheDownload() {
        driverSession()
        db.getAsJsonObject("appVersion").apply {
            addProperty("code", 2); addProperty("version", "1.1.0"); addProperty("modification", "修复已知问题"); addProperty("forceUpdate", true)
        }
        home()
        until { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("版本更新-v1.1.0", dialog.findViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals("修复已知问题", dialog.findViewById<TextView>(R.id.tv_message).text.toString())
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.btn_cancel).visibility)
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.findViewById<View>(R.id.btn_verify).performClick()
        val downloads = RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        assertEquals(1, shadowOf(downloads).requestCount)
        assertEquals(Backend.server.base + "/app/logistics.apk", shadowOf(shadowOf(downloads).getRequest(0)).uri.toString())
    }

    @Test
    fun logoutClosesDriverScreensAndTheNextStartOpensLogin() {
        driverSession()
        SharedPreferencesUtils("nova").put("show", true)
        val home = home()
        val set = Robolectric.buildActivity(SetActivity::class.java).setup().get()
        assertEquals("v1.0.0release", set.text(R.id.tv_version))
        set.click(R.id.btn_exit)
        until { home.isFinishing && set.isFinishing }
        assertEquals(LoginActivity::class.java.name, started().component!!.className)
        assertNull(UserManager.getInstance().token)
        assertFalse(user("13800000001").has("token"))
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        assertEquals(LoginActivity::class.java.name, started().component!!.className)
    }
}
