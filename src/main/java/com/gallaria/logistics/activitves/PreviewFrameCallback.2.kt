/*
 * On each camera preview frame, passes the raw frame bytes and the camera parameters to
 * getSurfacePic only while takePhoto is set; param must be non-null once capture is armed.
 */
package com.gallaria.logistics.activitves

import android.hardware.Camera
import android.util.Log

class PreviewFrameCallback(
    private val callback: WebViewVideoActivity.SurfaceViewCallback,
    private val param: Camera.Parameters?
) : Camera.PreviewCallback {

    override fun onPreviewFrame(data: ByteArray, camera: Camera?) {
        if (callback.activity.takePhoto!!) {
            Log.d(callback.activity.TAG, "开始人脸比对-------" + callback.activity.takePhoto.toString())
            callback.activity.getSurfacePic(data, param!!)
        }
    }
}
