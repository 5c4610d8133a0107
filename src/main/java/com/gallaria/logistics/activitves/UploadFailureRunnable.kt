/*
 * Shows a service-error toast on the UI thread after the watch-time upload fails in transport.
 */
package com.gallaria.logistics.activitves

import android.widget.Toast

class UploadFailureRunnable(private val callback: UploadVideoTimeCallback) : Runnable {
    override fun run() {
        Toast.makeText(
            callback.activity.getApplicationContext(), "服务出错啦",
            Toast.LENGTH_SHORT
        ).show()
    }
}
