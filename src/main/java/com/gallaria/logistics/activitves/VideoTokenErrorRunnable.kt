/*
 * UI-thread handler for a token reply without a token: dismisses the loading dialog and toasts the
 * message the server put in data.msg.
 */
package com.gallaria.logistics.activitves

import android.widget.Toast
import com.gallaria.logistics.entity.VideoTokenBean

class VideoTokenErrorRunnable(
    private val callback: VideoTokenCallback,
    private val bean: VideoTokenBean
) : Runnable {

    override fun run() {

        callback.activity.dismissLoadDialog()
        Toast.makeText(
            callback.activity.applicationContext,
            bean.data.msg,
            Toast.LENGTH_SHORT
        ).show()
    }
}
