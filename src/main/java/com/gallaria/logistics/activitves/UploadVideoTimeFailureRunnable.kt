/*
 * Shows the same service-error toast as the other callbacks; as a Toast call it must run on the UI
 * thread.
 */
package com.gallaria.logistics.activitves

import android.widget.Toast

class UploadVideoTimeFailureRunnable(private val activity: WebViewVideoActivity) : Runnable {
    override fun run() {
        Toast.makeText(activity.applicationContext, "服务出错啦", Toast.LENGTH_SHORT).show()

    }
}
