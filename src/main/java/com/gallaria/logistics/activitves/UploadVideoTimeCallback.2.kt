/*
 * Handles the reply to a watch-time upload on OkHttp's background callback thread. A successful
 * reply is parsed into the activity's planTime. When that reply carries data, the activity is
 * marked verified, sticky UpdateEvent and VideoEvent are posted, and a success toast is queued on
 * the UI thread. Every successful HTTP reply then calls videoData(true), while a network failure
 * only queues the failure runnable.
 */
package com.gallaria.logistics.activitves

import android.util.Log
import com.google.gson.Gson
import com.gallaria.logistics.entity.VideoTime
import com.gallaria.logistics.event.UpdateEvent
import com.gallaria.logistics.event.VideoEvent
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.greenrobot.eventbus.EventBus
import java.io.IOException

class UploadVideoTimeCallback(val activity: WebViewVideoActivity,private val watchTime:Int) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        activity.runOnUiThread(UploadVideoTimeFailureRunnable(this))
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful) {
            val jsonData = response.body!!.string()

            Log.d(activity.TAG, "jsonData-------=$jsonData")
            val gson = Gson()
            activity.planTime = gson.fromJson(jsonData, VideoTime::class.java)

            if (activity.planTime?.data != null) {
                activity.isVerify = true
                // Sticky posts stay with EventBus, so subscribers that register later still
                // receive them. UpdateEvent carries the activity's current planStudyDuration, not
                // a value from this reply.
                EventBus.getDefault().postSticky(UpdateEvent(activity.planStudyDuration))
                EventBus.getDefault().postSticky(VideoEvent(watchTime))
                activity.runOnUiThread(UploadVideoTimeSuccessRunnable(this))
            }

            activity.videoData(true)

        }
    }

}
