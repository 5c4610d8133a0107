/*
 * Handles a returned comparison that did not match, on the UI thread, only while no face is shown
 * and none is verified.
 */
package com.gallaria.logistics.activitves

import android.widget.Toast

class CompareMismatchRunnable(private val callback: CompareImageCallback) : Runnable {
    override fun run() {
        if (!callback.activity.isFaceShow && !callback.activity.isFaceSuccess) {
            callback.activity.captureCount++
            if (callback.activity.captureCount == 3) {
                Toast.makeText(
                    callback.activity.getApplicationContext(),
                    "认证失败", Toast.LENGTH_SHORT
                ).show()
                callback.activity.captureCount = 0
                callback.activity.captureTime = -1
                callback.activity.takePhoto = false
                callback.activity.faceVerify()
            } else {
                callback.activity.takePhoto = true
            }
        }
    }
}
