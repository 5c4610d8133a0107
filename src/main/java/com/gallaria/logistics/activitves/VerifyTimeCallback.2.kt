/*
 * Reads the plan-verification reply on OkHttp's background callback thread. It copies isExam,
 * isPassed, planSign and state into the activity before queuing VerifyTimeSuccessRunnable, which
 * reads those fields on the UI thread. A network failure queues an error toast, and an
 * unsuccessful HTTP status or a reply without data changes nothing.
 */
package com.gallaria.logistics.activitves

import android.util.Log
import com.google.gson.Gson
import com.gallaria.logistics.entity.VideoTimeEntity
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class VerifyTimeCallback(val activity: WebViewVideoActivity) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        activity.runOnUiThread(VerifyTimeFailureRunnable(this))
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful) {
            val jsonData = response.body!!.string()

            Log.d(activity.TAG, "verifyTime-------url=$jsonData")
            val data = Gson().fromJson(jsonData, VideoTimeEntity::class.java)
            if (data.data != null) {
                activity.isExam = data.data!!.isExam()!!
                activity.isPassed = data.data!!.isPassed()!!
                // Assumes userPlan is present whenever data is.
                activity.planSign = data.data!!.userPlan!!.isSign()!!
                activity.state = data.data!!.userPlan!!.state!!
                activity.runOnUiThread(VerifyTimeSuccessRunnable(this))
            }
        }
    }

}
