/*
 * Drives the launcher screen, SplashActivity, under Robolectric and checks where it sends the
 * user. On a first start it shows a consent dialog. Agreeing stores a flag in the "nova"
 * preferences and opens login, while declining closes the app without starting anything. Once the
 * flag is set, the tests skip the dialog and check that each launch goes to the screen that
 * matches whatever session is stored at that moment. Each test builds a fresh SplashActivity and
 * reads the started intent to see which screen it opened.
 */
package com.gallaria.logistics

import android.os.Looper
import android.widget.Button
import com.gallaria.logistics.activitves.LoginActivity
import com.gallaria.logistics.activitves.MainActivity
import com.gallaria.logistics.activitves.SplashActivity
import com.gallaria.logistics.activitves.manager.ManagerMainActivity
import com.gallaria.logistics.util.SharedPreferencesUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(AppTestRunner::class)
class SplashTest {
    /**
     * The application's shadow, read fresh on each access; tests use it to see which activities
     * were started and to grant permissions.
     */
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    /** Starts the launcher and returns the class of the screen it routes to. */
    private fun launch(): String {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        // The started intent must name an explicit component, or the `!!` makes the test fail with
        // a NullPointerException.
        return started().component!!.className
    }

    @Test
    fun firstStartAsksForConsentThenOpensLogin() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The consent dialog is not expected to be there as soon as setup() returns, so the test
        // waits for it before looking up its buttons.
        until { ShadowDialog.getLatestDialog() != null }
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btn_yes).performClick()
        assertEquals(LoginActivity::class.java.name, started().component!!.className)
        assertTrue(splash.isFinishing)
        // Agreeing must persist "show" = true in the "nova" store, which is the same flag the
        // other tests set by hand to skip the dialog.
        assertTrue(SharedPreferencesUtils("nova").getBoolean("show", false))
    }

    @Test
    fun disagreeingClosesTheApp() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        until { ShadowDialog.getLatestDialog() != null }
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btn_no).performClick()
        assertTrue(splash.isFinishing)
        // A null next start shows that declining only finishes the splash and routes nowhere.
        assertNull(app.nextStartedActivity)
    }

    @Test
    fun laterStartsRouteByStoredSession() {
        SharedPreferencesUtils("nova").put("show", true)
        // Every launch reads the stored session again, so the helper calls made between launches
        // decide each expected screen: login with no session, then the manager home, then the
        // driver home.
        assertEquals(LoginActivity::class.java.name, launch())
        managerSession()
        assertEquals(ManagerMainActivity::class.java.name, launch())
        driverSession()
        assertEquals(MainActivity::class.java.name, launch())
    }

    @Test
    fun leavingAndReturningDuringTheDelayRoutesOnce() {
        SharedPreferencesUtils("nova").put("show", true)
        // Pausing and resuming while the splash is still waiting must not queue a second routing;
        // exactly one start is expected here.
        Robolectric.buildActivity(SplashActivity::class.java).setup().pause().resume()
        assertEquals(LoginActivity::class.java.name, started().component!!.className)
        Thread.sleep(500) // past the first wait's end as well
        // Running everything left on the main looper flushes any timed routing callback, so a
        // second start would show up in the next assertion.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(app.nextStartedActivity)
    }

    @Test
    fun storedManagerLoginWithoutDataStillStarts() {
        SharedPreferencesUtils("nova").put("show", true)
        // The stored manager login holds only an error object and no data field, yet the launch is
        // still expected to reach the manager home.
        SharedPreferencesUtils("nova_manager").put("login", """{"error":{"code":0}}""")
        RuntimeEnvironment.getApplication().onCreate() // the next start of the app reads it
        assertEquals(ManagerMainActivity::class.java.name, launch())
    }
}
