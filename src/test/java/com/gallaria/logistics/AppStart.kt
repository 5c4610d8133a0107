package com.gallaria.logistics

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The start run (README): brings the app up from the launcher the manifest names, with the stub
 * server running, waits for its first screen and prints what it shows. Not a test: surefire skips
 * it unless asked for with -Dtest=AppStart.
 */
@RunWith(AppTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<android.app.Activity>, launch).setup().get()
        until(15) { ShadowDialog.getLatestDialog()?.isShowing == true || activity.isFinishing }
        val dump = StringBuilder("${activity.javaClass.simpleName}\n")
        dumpViews(activity.window.decorView, "  ", dump)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { dump.append("dialog\n"); dumpViews(it.window!!.decorView, "  ", dump) }
        print(dump)
        File("target/start-screen.txt").writeText(dump.toString())
    }

    private fun dumpViews(v: View, indent: String, out: StringBuilder) {
        if (v.visibility != View.VISIBLE) return
        val id = if (v.id > 0) try { "#" + v.resources.getResourceEntryName(v.id) } catch (e: Exception) { "" } else ""
        val text = (v as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        out.append("$indent${v.javaClass.simpleName}$id$text\n")
        if (v is ViewGroup) for (i in 0 until v.childCount) dumpViews(v.getChildAt(i), "$indent  ", out)
    }
}
