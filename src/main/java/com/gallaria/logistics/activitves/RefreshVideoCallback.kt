/*
 * Reloads the video list and acts on the plan status it returns. A parsed page result posts a
 * VideoEvent and an empty DateEvent. Then, on the UI thread, it replaces the list, may advance to
 * the next video and copies the exam and plan fields onto the activity. A finished plan that is
 * still unsigned leads either to the exam paper page or to the sign dialog. A network failure only
 * shows an error toast.
 */
package com.gallaria.logistics.activitves

import android.widget.Toast
import com.alibaba.android.arouter.launcher.ARouter
import com.google.gson.Gson
import com.gallaria.logistics.entity.VideoEntity
import com.gallaria.logistics.event.DateEvent
import com.gallaria.logistics.event.VideoEvent
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.greenrobot.eventbus.EventBus

class RefreshVideoCallback(private val activity: WebViewVideoActivity) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        activity.runOnUiThread(object : Runnable {
            override fun run() {

                Toast.makeText(activity.applicationContext, "服务出错啦", Toast.LENGTH_SHORT).show()
            }

        })
    }

    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful) {
            val responseData = response.body!!.string().toString()
            val gson = Gson()
            val videoEntity =
                gson.fromJson(responseData, VideoEntity::class.java)
            if (videoEntity.data?.page?.result != null) {
                // watchDuration is read here, before the list is replaced, so it belongs to the
                // item at currentPosition in the old list; mData and that item must be non-null.
                EventBus.getDefault().post(VideoEvent(activity.mData?.get(activity.currentPosition)?.watchDuration!!))
                EventBus.getDefault().post(DateEvent("", ""))
                activity.runOnUiThread(object : Runnable {
                    override fun run() {
                        if (activity.mData != null) {
                            // Clearing and refilling changes the list in place rather than
                            // swapping it; a null mData stays null and receives nothing.
                            activity.mData!!.clear()
                        }
                        activity.mData?.addAll(videoEntity.data?.page?.result!!)
                        activity.mAdapter?.notifyDataSetChanged()
                        if (activity.videoPlaySuccess > 0) {
                            activity.nextVideo()
                        }
                        activity.run {
                            isExam = videoEntity.data!!.isExam
                            isPassed = videoEntity.data!!.isPassed
                            videoEntity.data!!.userPlan!!.run {
                                planSign = isSign!!
                                activity.state = state!!
                                // Example: state 2 with planSign 0 and a failed exam opens the
                                // paper page and closes this screen; a passed exam or no exam
                                // shows the sign dialog; any other state, or planSign 1, does
                                // nothing.
                                if (state == 2 && planSign == 0) {
                                    if (isExam) {
                                        if (!isPassed) {

                                            //考试未通过，先进入试卷页
                                            ARouter.getInstance().build("/train/paper")
                                                .withString("PLAN_ID", planId).navigation()
                                            finish()
                                        } else {
                                            showSignDialog()
                                        }

                                    } else {
                                        showSignDialog()
                                    }

                                }
                            }
                        }
                    }
                })


            }

        }
    }
}
