/*
 * Runs on the UI thread after a successful watch-time upload and shows a short fixed toast through
 * the application context.
 */
package com.gallaria.logistics.activitves

import android.widget.Toast

class UploadVideoTimeSuccessRunnable(private val callback: UploadVideoTimeCallback) : Runnable {

    override fun run() {
        Toast.makeText(
            callback.activity.applicationContext,
            "播放时间更新成功",
            Toast.LENGTH_SHORT
        ).show()
    }
}
