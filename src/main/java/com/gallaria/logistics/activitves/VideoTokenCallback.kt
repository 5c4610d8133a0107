/*
 * Receives the reply for a playback token for the lesson at position and routes it to the UI
 * thread. A parsed VideoTokenBean with a non-empty token goes to VideoTokenSuccessRunnable, one
 * without a token goes to VideoTokenErrorRunnable, and an I/O failure goes to
 * VideoTokenFailureRunnable.
 */
@file:Suppress("DEPRECATION_ERROR")
package com.gallaria.logistics.activitves

import com.google.gson.Gson
import com.gallaria.logistics.entity.VideoTokenBean
import com.gallaria.logistics.util.StringUtils
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class VideoTokenCallback(
    val activity: NovaVideoActivity,
    val position: Int
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        activity.runOnUiThread(VideoTokenFailureRunnable(this))
    }

    override fun onResponse(
        call: Call,
        response: Response
    ) {
        // An unsuccessful status is closed and reported like a failed request.
        if (response.isSuccessful) {
            val data = response.body()!!.string()
            val commonData: VideoTokenBean = Gson().fromJson(data, VideoTokenBean::class.java)
            val currentData = commonData.data
            // commonData.data is dereferenced directly, so the reply must contain a data object.
            // StringUtils.empty decides what counts as no token.
            if (!StringUtils.empty(currentData.token)) {
                activity.runOnUiThread(VideoTokenSuccessRunnable(this, currentData))
            } else {
                activity.runOnUiThread(VideoTokenErrorRunnable(this, commonData))
            }
        } else {
            response.close()
            activity.runOnUiThread(VideoTokenFailureRunnable(this))
        }
    }
}
