/*
 * UI-thread handler for a failed or non-successful token request: dismisses the loading dialog,
 * then shows a fixed short toast.
 */
package com.gallaria.logistics.activitves

import android.widget.Toast

class VideoTokenFailureRunnable(private val callback: VideoTokenCallback) : Runnable {

    override fun run() {
        callback.activity.dismissLoadDialog()
        Toast.makeText(
            callback.activity.applicationContext,
            "服务出错啦",
            Toast.LENGTH_SHORT
        ).show()
    }
}
