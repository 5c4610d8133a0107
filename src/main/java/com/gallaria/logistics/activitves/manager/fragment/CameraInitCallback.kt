package com.gallaria.logistics.activitves.manager.fragment

import android.widget.Toast
import com.gallaria.logistics.entity.VehicleCamera
import com.google.gson.Gson
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * The vehicle's cameras from getCameraByVehicle: stored in fragment.camera, then the pages and
 * channel boxes are rebuilt on the UI thread.
 */
class CameraInitCallback(private val fragment: VehicleVideoFragment) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        fragment.activity?.runOnUiThread {
            Toast.makeText(fragment.activity, "服务出错啦", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // Parsed on the worker thread. A non-2xx status leaves camera null, which clears the pages
        // below.
        val camera = if (response.isSuccessful) Gson().fromJson(response.body!!.string(), VehicleCamera::class.java) else null
        fragment.activity?.runOnUiThread {
            // The answer can arrive after the view is gone, and rebuilding pages then would touch
            // destroyed views.
            if (fragment.view == null) return@runOnUiThread
            // The previous vehicle's streams are no longer shown, so they are not kept alive.
            fragment.playVideoData.clear()
            // Set even when null, so createVideoView builds only from this vehicle and never from
            // a stale list.
            fragment.camera = camera
            if (camera?.data.isNullOrEmpty()) {
                // A non-zero error reason takes precedence; otherwise the no-channel text is
                // shown.
                Toast.makeText(fragment.activity, camera?.error?.takeIf { it.code != 0 }?.reason ?: "该车辆暂无视频通道", Toast.LENGTH_SHORT).show()
            }
            fragment.createVideoView()
        }
    }
}
