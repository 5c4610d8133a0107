/*
 * Handles the version check response off the UI thread. A successful body is parsed into Update,
 * and when it carries data, UpdateAvailableRunnable decides on the UI thread whether to prompt.
 * Non-success statuses show an error toast, and network failures show a failure toast.
 */
@file:Suppress("DEPRECATION_ERROR")
package com.gallaria.logistics.activitves.manager

import com.google.gson.Gson
import com.gallaria.logistics.entity.Update
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class UpdateCallback(val activity: ManagerMainActivity) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        activity.runOnUiThread(UpdateFailureRunnable(this))
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful) {
            val json = response.body()!!.string()
            val update = Gson().fromJson<Update>(json, Update::class.java)
            // A null parse result or missing data ends here silently, with no toast.
            if (null == update?.data) {
                return
            }
            activity.runOnUiThread(UpdateAvailableRunnable(this, update))
        } else {
            activity.runOnUiThread(UpdateErrorRunnable(this))
        }
    }
}
