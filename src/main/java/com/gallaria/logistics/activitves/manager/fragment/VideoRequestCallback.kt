/*
 * Links one channel's stream request to its row. The reply is parsed on OkHttp's thread. On the UI
 * thread, a missing address ends in a toast; otherwise the address is stored and only that row is
 * re-bound.
 */
package com.gallaria.logistics.activitves.manager.fragment

import android.widget.Toast
import com.gallaria.logistics.adapter.CameraAdapter
import com.gallaria.logistics.entity.VehicleVideo
import com.google.gson.Gson
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * One channel's stream address from /video/monitor/video/request: camera.data[pos].url is set and
 * its row in the page adapter re-bound, which starts playback while the channel is ticked.
 */
class VideoRequestCallback(
    private val fragment: VehicleVideoFragment,
    private val pos: Int,
    private val adapter: CameraAdapter,
    private val row: Int
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        fragment.activity?.runOnUiThread {
            Toast.makeText(fragment.activity, "服务出错啦", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onResponse(call: Call, response: Response) {
        val video = if (response.isSuccessful) Gson().fromJson(response.body!!.string(), VehicleVideo::class.java) else null
        val url = video?.data?.rtmpUrl
        fragment.activity?.runOnUiThread {
            val data = fragment.camera?.data
            // An empty or missing rtmpUrl shows the server's reason, or a fallback text.
            if (url.isNullOrEmpty()) {
                Toast.makeText(fragment.activity, video?.error?.reason ?: "视频请求失败", Toast.LENGTH_SHORT).show()
            } else if (data != null && pos < data.size) {
                data[pos].url = url
                adapter.notifyItemChanged(row)
            }
        }
    }
}
