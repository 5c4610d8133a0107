package com.gallaria.logistics

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import com.gallaria.logistics.activitves.LoginActivity
import com.gallaria.logistics.activitves.MainActivity
import com.gallaria.logistics.activitves.ProtocolActivity
import com.gallaria.logistics.activitves.RegisterActivity
import com.gallaria.logistics.activitves.SetActivity
import com.gallaria.logistics.activitves.TelBindActivity
import com.gallaria.logistics.config.Constant
import com.gallaria.logistics.manager.UserManager
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.URL

/** Steps of the driver tests: what the user does and reads (members, so other areas' helpers don't clash). */
abstract class DriverSteps {
    fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Waits for the latest toast to match, so a toast that has not shown yet still passes once it
     * does.
     */
    fun toastSays(text: String) = until { ShadowToast.getTextOfLatestToast() == text }

    /** The code the stub server texted to [phone], read as the user reads the SMS. */
    fun sms(phone: String): String {
        // The code row is written by the server only after the send request arrives, so it is
        // awaited before being read.
        until { find("captchas", "phone", phone) != null }
        return find("captchas", "phone", phone).get("code").asString
    }

    fun user(phone: String) = find("users", "telephone", phone)
    /**
     * Reads take the lock on Backend.server, the same lock a test holds to keep the server from
     * answering, so a read never sees a half-written table.
     */
    fun find(table: String, field: String, value: String) = synchronized(Backend.server) { Backend.server.find(table, field, value) }
}

@RunWith(AppTestRunner::class)
class DriverSignInTest : DriverSteps() {
    private fun login() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    @Test
    fun agreementLinksOpenTheServersPages() {
        val set = Robolectric.buildActivity(SetActivity::class.java).setup().get()
        // Both the login screen and the settings screen must open the same two agreement pages.
        for (screen in listOf(login(), set)) {
            for ((id, title) in listOf(R.id.tv_user_protocol to "用户协议", R.id.tv_privacy_protocol to "隐私政策")) {
                screen.click(id)
                // The protocol screen is built from the intent the click started, so it loads
                // whatever page the link chose.
                val page = Robolectric.buildActivity(ProtocolActivity::class.java, started()).setup().get()
                val url = shadowOf(page.findViewById<WebView>(R.id.webview)).lastLoadedUrl
                // The URL is the failure message; the page must lie under the server path and,
                // fetched for real, contain its title.
                assertTrue(url, url.startsWith(Constant.getServerPath()) && URL(url).readText().contains(title))
            }
        }
    }

    @Test
    fun knownPhoneSignsInWithSmsCode() {
        val login = login()
        login.type(R.id.et_login_tel, "13800000001")
        login.click(R.id.tv_send_code)
        toastSays("验证码发送成功")
        login.type(R.id.et_login_code, sms("13800000001"))
        login.click(R.id.tv_login)
        // A known phone goes straight to the main screen, and the login screen closes behind it.
        assertEquals(MainActivity::class.java.name, started().component!!.className)
        assertTrue(login.isFinishing)
        // the saved session is what the next start finds (SplashTest routes it)
        assertEquals(user("13800000001").get("token").asString, UserManager.getInstance().token)
    }

    @Test
    fun loginRefusesBadInputAndShowsTheServersMessage() {
        val login = login()
        login.click(R.id.tv_login)
        toastSays("请输入用户名")
        // Seven digits, too short for a phone number, so sending a code is refused.
        login.type(R.id.et_login_tel, "1380000")
        login.type(R.id.et_login_code, "123456")
        login.click(R.id.tv_send_code)
        toastSays("请输入正确的手机号")
        // The phone is still the short one, so the agreement refusal is expected before any
        // phone-format check on login.
        login.findViewById<CheckBox>(R.id.rb_user).isChecked = false
        login.click(R.id.tv_login)
        toastSays("请阅读并同意相关协议")
        login.findViewById<CheckBox>(R.id.rb_user).isChecked = true
        login.type(R.id.et_login_tel, "13800000001")
        login.type(R.id.et_login_code, "")
        login.click(R.id.tv_login)
        toastSays("请输入验证码")
        login.click(R.id.tv_send_code)
        toastSays("验证码发送成功")
        // One digit appended, so the code no longer matches and the server refuses it.
        login.type(R.id.et_login_code, sms("13800000001") + "0")
        login.click(R.id.tv_login)
        toastSays("验证码错误")
        // A refused login leaves the user on the login screen.
        assertFalse(login.isFinishing)
    }

    @Test
    fun unknownPhoneRegistersWithItsVehicle() {
        val login = login()
        login.type(R.id.et_login_tel, "13800000009")
        login.click(R.id.tv_send_code)
        // An unknown phone is sent to registration, built here from the intent that was started.
        val reg = Robolectric.buildActivity(RegisterActivity::class.java, started()).setup().get()
        val tel = reg.findViewById<EditText>(R.id.et_tel)
        assertEquals("13800000009", tel.text.toString())
        // The number the code was asked for is shown but cannot be edited.
        assertFalse(tel.isFocusable)
        reg.type(R.id.et_name, "赵六")
        reg.type(R.id.et_vehicle_number, "浙A67890")
        reg.type(R.id.et_vin, "LZZ1CLVB0JW100002")
        reg.click(R.id.btn_code)
        toastSays("验证码发送成功")
        reg.type(R.id.et_reg_code, sms("13800000009"))
        reg.click(R.id.btn_next)
        assertEquals(MainActivity::class.java.name, started().component!!.className)
        val driver = user("13800000009")
        assertEquals("赵六", driver.get("name").asString)
        // The vehicle row now points at the new driver's id.
        assertEquals(driver.get("id").asString, find("vehicles", "vehicleNumber", "浙A67890").get("driverId").asString)
        assertEquals(driver.get("token").asString, UserManager.getInstance().token)
    }

    @Test
    fun registrationRefusesVehiclesTheServerDoesNotAccept() {
        val reg = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        reg.type(R.id.et_tel, "13800000009")
        reg.type(R.id.et_name, "赵六")
        reg.type(R.id.et_vehicle_number, "浙A67890")
        // This VIN does not belong to 浙A67890, while the one used for registration does.
        reg.type(R.id.et_vin, "LZZ1CLVB0JW100001")
        reg.click(R.id.btn_code)
        toastSays("车牌号与VIN号不匹配")
        reg.type(R.id.et_vehicle_number, "浙A00000")
        reg.click(R.id.btn_code)
        toastSays("查无此车辆")
        // 浙A12345 exists but already has a driver; that refusal comes on submitting.
        reg.type(R.id.et_vehicle_number, "浙A12345")
        reg.type(R.id.et_reg_code, "123456")
        reg.click(R.id.btn_next)
        toastSays("该车辆已绑定司机")
        // No user row is created, and the screen stays open for another try.
        assertTrue(user("13800000009") == null && !reg.isFinishing)
    }

    @Test
    fun registrationTakesAnswersWithoutAnErrorObject() {
        // For these two paths the server's own answer is kept but its "error" becomes JSON null;
        // the app must then fall back to its generic message.
        answering("/vehicle/isVehicle", "/user/register", answer = { req, own -> (own.handle(req) as JsonObject).apply { add("error", JsonNull.INSTANCE) } }) {
            val reg = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
            reg.type(R.id.et_tel, "13800000009")
            reg.type(R.id.et_name, "赵六")
            reg.type(R.id.et_vehicle_number, "浙A00000")
            reg.type(R.id.et_vin, "LZZ1CLVB0JW100002")
            reg.click(R.id.btn_code)
            // 浙A00000 is unknown, and with no error text to show the generic message appears.
            toastSays("服务出错啦")
            reg.type(R.id.et_vehicle_number, "浙A67890")
            reg.click(R.id.btn_code)
            toastSays("验证码发送成功")
            reg.type(R.id.et_reg_code, sms("13800000009"))
            // The register path is answered here with an empty body; the toasts are reset so the
            // earlier identical message cannot satisfy the wait.
            answering("/user/register", answer = { _, _ -> "" }) { // a success status with an empty body
                ShadowToast.reset()
                reg.click(R.id.btn_next)
                toastSays("服务出错啦")
            }
            // The failed submit leaves registration open, and the same code works once the outer
            // answer is back.
            assertFalse(reg.isFinishing)
            reg.click(R.id.btn_next)
            assertEquals(MainActivity::class.java.name, started().component!!.className)
            assertEquals(user("13800000009").get("token").asString, UserManager.getInstance().token)
        }
    }

    @Test
    fun weChatNeedsTheAppThenTelBindSignsIn() {
        // No WeChat app exists in the test environment, so the login asks for it to be installed.
        login().click(R.id.iv_weixin)
        toastSays("请安装微信后重试")
        val intent = Intent(RuntimeEnvironment.getApplication(), TelBindActivity::class.java).putExtra("openid", "wx-open-7")
        val bind = Robolectric.buildActivity(TelBindActivity::class.java, intent).setup().get()
        bind.type(R.id.et_bind_account, "13800000002")
        bind.click(R.id.btn_code)
        toastSays("验证码发送成功")
        bind.type(R.id.et_bind_code, sms("13800000002"))
        bind.click(R.id.btn_bind)
        assertEquals(MainActivity::class.java.name, started().component!!.className)
        // The openid passed to the bind screen is stored on the user whose phone was bound.
        assertEquals("wx-open-7", user("13800000002").get("openid").asString)
        assertEquals(user("13800000002").get("token").asString, UserManager.getInstance().token)
    }
}
