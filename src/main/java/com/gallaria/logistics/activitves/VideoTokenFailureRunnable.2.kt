/*
 * When the token request fails at the network level, dismisses the loading dialog and shows a
 * fixed service-error toast.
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
