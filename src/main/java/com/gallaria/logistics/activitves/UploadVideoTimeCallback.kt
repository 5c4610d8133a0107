/*
 * Handles the watch-time upload response. On a successful status it logs the body and parses it as
 * VideoTime; when that carries data, it posts a sticky VideoEvent with the current item's
 * watchDuration and queues UploadSuccessRunnable. Every successful status then calls
 * videoData(true), whether or not parsing produced data.
 */
@file:Suppress("DEPRECATION_ERROR")
package com.gallaria.logistics.activitves

import android.util.Log
import com.google.gson.Gson
import com.gallaria.logistics.entity.VideoTime
import com.gallaria.logistics.event.VideoEvent
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.greenrobot.eventbus.EventBus

class UploadVideoTimeCallback(val activity: NovaVideoActivity) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        activity.runOnUiThread(UploadFailureRunnable(this))
    }

    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful) {
            val data = response.body()!!.string().toString()
            Log.d(
                "video",
                "videourl-------url=$data"
            )
            val gson = Gson()
            val videoTimeData=gson.fromJson(data,VideoTime::class.java)
            if (videoTimeData != null) {
                if (videoTimeData.data != null) {
                    // Sticky, so a subscriber that registers after this post still receives the
                    // latest watchDuration.
                    EventBus.getDefault().postSticky(
                        VideoEvent(
                            activity.mData?.get(activity.currentPosition)?.watchDuration!!
                        )
                    )
                    activity.runOnUiThread(UploadSuccessRunnable(this,videoTimeData))
                }
            }
            activity.videoData(true)
        }
    }

}
