package com.gallaria.logistics.util

import android.hardware.Camera

@Suppress("DEPRECATION")
object CameraUtil {

    /**
     * Id of the first front-facing camera, or null when there is none.
     */
    fun openFrontCameraId(): Int? {
        val info = Camera.CameraInfo()
        for (id in 0 until Camera.getNumberOfCameras()) {
            Camera.getCameraInfo(id, info)
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return id
            }
        }
        return null
    }

    /**
     * Opens the front camera; null when there is none or it cannot be opened.
     */
    fun openFrontCamera(): Camera? {
        val id = openFrontCameraId() ?: return null
        return try {
            Camera.open(id)
        } catch (e: RuntimeException) {
            null
        }
    }
}
