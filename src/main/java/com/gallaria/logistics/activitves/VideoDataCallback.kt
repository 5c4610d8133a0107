/*
 * Parses the video-list reply as a VideoEntity and hands it to the UI thread. Present data goes to
 * VideoDataSuccessRunnable, missing data to VideoDataErrorRunnable, and an I/O failure to
 * VideoDataFailureRunnable. isRefresh is carried through for the success path.
 */
@file:Suppress("DEPRECATION_ERROR")
package com.gallaria.logistics.activitves

import android.util.Log
import com.google.gson.Gson
import com.gallaria.logistics.entity.VideoEntity
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class VideoDataCallback(
    val activity: NovaVideoActivity,
    val isRefresh: Boolean
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        activity.runOnUiThread(VideoDataFailureRunnable(this))
    }

    override fun onResponse(
        call: Call,
        response: Response
    ) {
        if (response.isSuccessful) {
            // string() consumes the whole body, so it is read once and the text is reused for
            // logging.
            val data = response.body()!!.string()
            val commonData: VideoEntity = Gson().fromJson(data, VideoEntity::class.java)
            Log.d(activity.TAG, "videoData-------url=$data")
            if (commonData.data != null) {
                activity.runOnUiThread(VideoDataSuccessRunnable(this, commonData))
            } else {
                activity.runOnUiThread(VideoDataErrorRunnable(this, commonData))
            }
        }
    }
}
