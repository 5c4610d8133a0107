/*
 * Handles the root video tree response from OkHttp's background thread and moves every outcome
 * onto the activity's UI thread. A successful body is parsed into TreeParent. With data present,
 * VideoTreeRunnable hands it to the activity; without it, the shared VideoTreeEmptyRunnable leaves
 * the view unchanged. Error statuses and network failures each show a toast.
 */
@file:Suppress("DEPRECATION_ERROR")
package com.gallaria.logistics.activitves.manager

import com.google.gson.Gson
import com.gallaria.logistics.entity.TreeParent
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class VideoTreeRootCallback(val activity: ManagerMainActivity) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        activity.runOnUiThread(VideoTreeFailureRunnable(this))
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful) {
            val json = response.body()!!.string()
            val rootTree = Gson().fromJson<TreeParent>(json, TreeParent::class.java)
            // A null parse result, as from an empty body, also takes the empty path.
            if (null == rootTree?.data) {
                activity.runOnUiThread(VideoTreeEmptyRunnable)
            } else {
                activity.runOnUiThread(VideoTreeRunnable(this, rootTree))
            }
        } else {
            activity.runOnUiThread(VideoTreeErrorRunnable(this))
        }
    }
}
