/*
 * Camera preview hook that passes each frame, with the Parameters given at construction, to
 * getSurfacePic only while the activity's takePhoto flag is set; the compare runnables set and
 * clear that flag.
 */
package com.gallaria.logistics.activitves

import android.hardware.Camera
import android.util.Log

class PreviewFrameCallback(private val callback: NovaVideoActivity.SurfaceViewCallback, private val param:Camera.Parameters?) :
    Camera.PreviewCallback {
    override fun onPreviewFrame(data: ByteArray?, camera: Camera?) {
        if (callback.activity.takePhoto!!){
            Log.d(callback.activity.TAG, "开始人脸比对-------" + callback.activity.takePhoto.toString());
            callback.activity.getSurfacePic(data!!, param!!)
        }
    }
}
