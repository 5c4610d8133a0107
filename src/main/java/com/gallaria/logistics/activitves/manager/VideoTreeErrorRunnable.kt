/*
 * Shown on the UI thread when the video tree server answers with a non-success status.
 */
package com.gallaria.logistics.activitves.manager

import android.widget.Toast

class VideoTreeErrorRunnable(private val callback: VideoTreeRootCallback) : Runnable {

    override fun run() {
        Toast.makeText(callback.activity.applicationContext, "服务出错啦", Toast.LENGTH_SHORT).show()
    }
}
