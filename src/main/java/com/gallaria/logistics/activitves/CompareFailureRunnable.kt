/*
 * Handles a face-compare request that failed in transport, on the UI thread. It counts the
 * attempt, then either re-arms capture or gives up after three.
 */
package com.gallaria.logistics.activitves

import android.widget.Toast

class CompareFailureRunnable(private val callback: CompareImageCallback) : Runnable {
    override fun run() {
        // Counted before the guard below, so the count also rises when the face is already shown
        // or verified.
        callback.activity.captureCount++
        if (!callback.activity.isFaceShow && !callback.activity.isFaceSuccess) {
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
