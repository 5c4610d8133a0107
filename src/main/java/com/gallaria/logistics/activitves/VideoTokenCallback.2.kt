/*
 * Fetches a video token over OkHttp for WebViewVideoActivity, parsing the JSON body with Gson into
 * VideoTokenBean off the main thread. The result goes back to the activity on the UI thread:
 * handleSuccessResponse for a non-empty token, handleTokenMissing otherwise. Network or HTTP
 * failures hide the loading dialog and show an error tip.
 */
package com.gallaria.logistics.activitves

import android.util.Log
import com.google.gson.Gson
import com.gallaria.logistics.entity.VideoTokenBean
import com.gallaria.logistics.util.StringUtils
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * 获取视频 Token 网络回调
 */
class VideoTokenCallback(private val activity: WebViewVideoActivity) : Callback {

    /**
     * Runs on OkHttp's callback thread, and is also called from onResponse for non-2xx codes, so
     * UI work is posted to the UI thread.
     */
    override fun onFailure(call: Call, e: IOException) {
        activity.runOnUiThread {
            activity.hideLoadingDialog()
            TipDialog.show("获取视频token失败",
                TipDialog.SHOW, TipDialog.TYPE_ERROR)
        }
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        // A non-2xx response is closed and handled like a failed request.
        if (!response.isSuccessful) {
            response.close()
            onFailure(call, IOException("HTTP " + response.code()))
            return
        }
        // string() reads the whole body and closes it; a null body would throw here through the !!
        // operator.
        val videoTokenBean: VideoTokenBean = Gson().fromJson(
            response.body()!!.string(),
            VideoTokenBean::class.java
        )
        val videoTokenData = videoTokenBean.data
        // 不输出 token 本身
        Log.d(activity.TAG, "videoUrl-------token received")
        if (!StringUtils.empty(videoTokenData.token)) {
            activity.runOnUiThread {
                activity.handleSuccessResponse(videoTokenData)
            }
        } else {
            activity.runOnUiThread {
                activity.handleTokenMissing(videoTokenBean)
            }
        }
    }
}
