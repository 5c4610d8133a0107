/*
 * Handles a response whose FaceResult carried no data, on the UI thread, as a failed attempt when
 * no face is shown and none is verified.
 */
package com.gallaria.logistics.activitves

import android.widget.Toast

class CompareNoDataRunnable(private val callback: CompareImageCallback) : Runnable {
    override fun run() {
        if (!callback.activity.isFaceShow && !callback.activity.isFaceSuccess) {
            callback.activity.captureCount++
            Toast.makeText(callback.activity.getApplicationContext(), "认证失败", Toast.LENGTH_SHORT).show()
            if (callback.activity.captureCount == 3) {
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
