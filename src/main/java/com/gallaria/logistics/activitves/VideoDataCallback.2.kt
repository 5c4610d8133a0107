/*
 * Parses the video list reply on OkHttp's background callback thread and passes the VideoEntity to
 * a UI-thread runnable. The success runnable gets it when data.page is present; otherwise the
 * error runnable shows the server's reason. isRefresh is only passed on to the success runnable. A
 * network failure queues a fixed error toast, and an unsuccessful HTTP status does nothing.
 */
package com.gallaria.logistics.activitves

import android.util.Log
import com.google.gson.Gson
import com.gallaria.logistics.entity.VideoEntity
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class VideoDataCallback(
    val activity: WebViewVideoActivity,
    val isRefresh:Boolean
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        activity.runOnUiThread(VideoDataFailureRunnable(this))
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful) {
            val jsonData = response.body!!.string()

            Log.d(activity.TAG, "videoData-------url=$jsonData")
            val data = Gson().fromJson(jsonData, VideoEntity::class.java)
            if (data.data?.page != null) {
                activity.runOnUiThread(VideoDataSuccessRunnable(this, data))
            } else {
                activity.runOnUiThread(VideoDataErrorRunnable(this, data))
            }
        }
    }

}
