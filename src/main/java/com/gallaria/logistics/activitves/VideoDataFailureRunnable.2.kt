/*
 * Shows a fixed service-error toast when the video list request fails at the network level.
 */
package com.gallaria.logistics.activitves

import android.widget.Toast

class VideoDataFailureRunnable(private val callback: VideoDataCallback) : Runnable {

    override fun run() {
        Toast.makeText(callback.activity.applicationContext, "服务出错啦", Toast.LENGTH_SHORT)
            .show()
    }
}
