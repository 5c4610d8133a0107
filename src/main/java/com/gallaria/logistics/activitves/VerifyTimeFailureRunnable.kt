/*
 * Shows a fixed service-error toast on the UI thread when the verification request fails at the
 * network level.
 */
package com.gallaria.logistics.activitves

import android.widget.Toast

class VerifyTimeFailureRunnable(private val callback: VerifyTimeCallback) : Runnable {

    override fun run() {
        Toast.makeText(
            callback.activity.applicationContext,
            "服务出错啦",
            Toast.LENGTH_SHORT
        ).show()
    }
}
