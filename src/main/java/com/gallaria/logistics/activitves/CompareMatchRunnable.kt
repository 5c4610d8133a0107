/*
 * Applies a matching comparison on the UI thread unless the face is already shown. It calls
 * verifySuccess, sets isFaceSuccess and clears captureCount, captureTime and takePhoto, which
 * stops both the tick counter and frame capture.
 */
package com.gallaria.logistics.activitves

import android.widget.Toast

class CompareMatchRunnable(private val callback: CompareImageCallback) : Runnable {
    override fun run() {
        if (!callback.activity.isFaceShow) {
            Toast.makeText(
                callback.activity.getApplicationContext(), "认证成功",
                Toast.LENGTH_SHORT
            ).show()
            callback.activity.verifySuccess()
            callback.activity.isFaceSuccess = true
            callback.activity.captureCount = 0
            callback.activity.captureTime = -1
            callback.activity.takePhoto = false
        }
    }
}
