package com.gallaria.logistics

import android.content.Intent
import android.os.Looper
import androidx.core.content.FileProvider
import com.alibaba.android.arouter.core.LogisticsCenter
import com.alibaba.android.arouter.launcher.ARouter
import com.gallaria.logistics.config.Constant
import com.gallaria.logistics.util.SharedPreferencesUtils
import org.greenrobot.eventbus.EventBus
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.internal.bytecode.Sandbox
import org.robolectric.shadows.ShadowEnvironment
import stubserver.StubServer
import java.io.File
import java.lang.reflect.Method

/**
 * Runs each test (and the start run) as the device would: before App.onCreate the stub backend is
 * up with its seed data, and the route classes kapt generated are registered with ARouter, as its
 * register plugin does in a real build (ARouter's dex scan finds nothing on the JVM).
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val backend = sandbox.bootstrappedClass<Any>(Backend::class.java)
        backend.getMethod("prepare").invoke(null)
        super.beforeTest(sandbox, method, bootstrappedMethod)
        backend.getMethod("started").invoke(null)
    }
}

object Backend {
    lateinit var server: StubServer

    @JvmStatic
    fun prepare() {
        if (::server.isInitialized) server.reset() else server = StubServer.start()
        ARouter.openDebug()
        try {
            ARouter.getInstance().destroy()
        } catch (notInitYet: Exception) {
        }
        val register = LogisticsCenter::class.java.getDeclaredMethod("register", String::class.java)
        register.isAccessible = true
        val pkg = "com/alibaba/android/arouter/routes"
        for (url in Backend::class.java.classLoader!!.getResources(pkg).toList().filter { it.protocol == "file" }) {
            File(url.toURI()).list()!!.filter { it.matches(Regex("ARouter\\$\\$(Root|Providers|Interceptors)\\$\\$.*\\.class")) }
                .forEach { register.invoke(null, pkg.replace('/', '.') + "." + it.removeSuffix(".class")) }
        }
    }

    /** After App.onCreate: what a new process would have afresh, the JVM keeps from test to test. */
    @JvmStatic
    fun started() {
        // Constant.SD_CARD is read once a run: keep each test's storage where it points, and let FileProvider look again
        ShadowEnvironment.setExternalStorageDirectory(File(Constant.SD_CARD).parentFile!!.toPath())
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // the subscribers of earlier tests' screens
        EventBus::class.java.getDeclaredField("defaultInstance").run { isAccessible = true; set(null, null) }
    }
}

/** Runs the main looper until [done] holds: answers from the stub server and app threads arrive meanwhile. */
fun until(seconds: Int = 10, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "condition not reached in ${seconds}s" }
        Thread.sleep(10)
    }
}

/** The screen the app started next (by Intent, or by route after a hop through a thread). */
fun started(): Intent {
    val app = shadowOf(RuntimeEnvironment.getApplication())
    until { app.peekNextStartedActivity() != null }
    return app.nextStartedActivity
}

/** Signs a seeded driver in, as a login answer stored by LoginActivity would. */
fun driverSession(uid: String = "u1", token: String = "driver-token-1") =
    SharedPreferencesUtils("nova_leader").put("login", """{"data":{"uid":"$uid","token":"$token"}}""")

/** Signs the seeded company manager in, as ManagerLoginActivity stores it. */
fun managerSession() = SharedPreferencesUtils("nova_manager").put(
    "login", """{"data":{"uid":"m1","token":"manager-token-1","userType":"company","username":"admin","regionName":"杭州市"}}"""
)

/**
 * Runs [block] while the stub server answers [paths] with what [answer] makes of the request and its own handler
 * (e.g. a reply without an error object, or an empty body), as a real server may answer; then its own answers return.
 */
fun <T> answering(vararg paths: String, answer: (StubServer.Req, StubServer.Handler) -> Any?, block: () -> T): T {
    @Suppress("UNCHECKED_CAST")
    val routes = StubServer::class.java.getDeclaredField("routes").apply { isAccessible = true }.get(Backend.server) as MutableMap<String, StubServer.Handler>
    val own = paths.associateWith { routes.getValue(it) }
    own.forEach { (path, handler) -> routes[path] = StubServer.Handler { answer(it, handler) } }
    try {
        return block()
    } finally {
        routes.putAll(own)
    }
}

/** Runs [block] with the driver backend out of reach (a closed port), as with no network. */
fun <T> offline(block: () -> T): T {
    val own = Constant.serverPath
    Constant.serverPath = "http://127.0.0.1:1/"
    try {
        return block()
    } finally {
        Constant.serverPath = own
    }
}
