/*
 * Runs on the UI thread when the video token reply reports an error. It dismisses the loading
 * dialog first, then toasts the message from the reply's data.
 */
package com.gallaria.logistics.activitves

import android.widget.Toast
import com.gallaria.logistics.entity.VideoTokenBean

class VideoTokenErrorRunnable(
    private val callback: VideoTokenCallback,
    private val commonData: VideoTokenBean
) : Runnable {

    override fun run() {
        callback.activity.dismissLoadDialog()

        Toast.makeText(
            callback.activity.applicationContext,
            commonData.data.msg,
            Toast.LENGTH_SHORT
        ).show()
    }
}
