/*
 * Reports a signature upload that failed in transport on the UI thread, setting planSign to 1 and
 * showing a service-error toast.
 */
package com.gallaria.logistics.activitves

import android.widget.Toast

class SignFailureRunnable(private val callback: SignImageCallback) : Runnable {
    override fun run() {
        callback.activity.planSign = 1
        Toast.makeText(
            callback.activity.getApplicationContext(), "服务出错啦",
            Toast.LENGTH_SHORT
        ).show()
    }
}
