/*
 * Handles the OkHttp reply of a request whose body parses as a VideoTimeEntity. It copies the
 * exam, pass and plan-state flags onto NovaVideoActivity, posts the study duration, and queues
 * VerifySuccessRunnable on the UI thread; an I/O failure queues VerifyTimeFailureRunnable.
 */
@file:Suppress("DEPRECATION_ERROR")
package com.gallaria.logistics.activitves

import com.google.gson.Gson
import com.gallaria.logistics.entity.VideoTimeEntity
import com.gallaria.logistics.event.UpdateEvent
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.greenrobot.eventbus.EventBus
import java.io.IOException

class VerifyTimeCallback(val activity: NovaVideoActivity) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        activity.runOnUiThread(VerifyTimeFailureRunnable(this))
    }

    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful) {
            val data = response.body()!!.string()
            val commonData: VideoTimeEntity = Gson().fromJson(data, VideoTimeEntity::class.java)
            if (commonData?.data != null) {
                // These fields are written on OkHttp's callback thread before the UI runnable is
                // queued. isExam, isPassed, userPlan and its state must all be present.
                activity.isExam = commonData?.data!!.isExam!!
                activity.isPassed = commonData?.data!!.isPassed!!
                activity.state = commonData?.data!!.userPlan!!.state!!
                // The post is sticky, so subscribers that register later still get the latest
                // duration.
                EventBus.getDefault().postSticky(UpdateEvent(commonData?.data!!.userPlan!!.studyDuration!!))
                activity.runOnUiThread(VerifySuccessRunnable(this, commonData))
            }
        }
    }
}
