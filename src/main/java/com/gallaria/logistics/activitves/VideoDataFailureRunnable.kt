/*
 * UI-thread handler for an I/O failure of the video-list request: shows a fixed short toast and
 * leaves view states unchanged.
 */
package com.gallaria.logistics.activitves

import android.widget.Toast

class VideoDataFailureRunnable(private val callback: VideoDataCallback) : Runnable {

    override fun run() {
        Toast.makeText(
            callback.activity.applicationContext,
            "服务出错啦",
            Toast.LENGTH_SHORT
        ).show()
    }
}
