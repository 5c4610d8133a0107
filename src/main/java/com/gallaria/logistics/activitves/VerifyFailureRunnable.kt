/*
 * Shows a service-error toast on the UI thread; it reads only the activity from the given
 * VerifyTimeCallback.
 */
package com.gallaria.logistics.activitves

import android.widget.Toast

class VerifyFailureRunnable(private val callback: VerifyTimeCallback) : Runnable {
    override fun run() {
        Toast.makeText(
            callback.activity.getApplicationContext(), "服务出错啦",
            Toast.LENGTH_SHORT
        ).show()
    }
}
