/*
 * Applies a video list reply on the UI thread. The state view is set to CONTENT first and reset to
 * EMPTY when the page result is null or empty. Otherwise it shows the first item's title, replaces
 * the activity's list, copies plan fields and continues playback. It then runs the same
 * exam-or-sign gate as VerifyTimeSuccessRunnable.
 */
package com.gallaria.logistics.activitves

import android.view.View
import android.widget.TextView
import com.alibaba.android.arouter.launcher.ARouter
import com.gallaria.logistics.R
import com.gallaria.logistics.entity.VideoEntity
import com.gallaria.logistics.event.DateEvent
import com.gallaria.logistics.event.UpdateEvent
import com.gallaria.logistics.event.VideoEvent
import com.gallaria.logistics.widget.MultiStateView
import org.greenrobot.eventbus.EventBus

class VideoDataSuccessRunnable(
    private val callback: VideoDataCallback,
    private val commonData: VideoEntity
) : Runnable {

    override fun run() {
        val mMultiStateView = callback.activity.findViewById<View>(R.id.ms_view) as MultiStateView?
        mMultiStateView?.viewState = MultiStateView.ViewState.CONTENT

        val pageInfo = commonData.data?.page?.result

        if (pageInfo != null) {
            if (pageInfo.size > 0) {
                callback.activity.findViewById<TextView>(R.id.tv_video_title).text =
                    pageInfo[0]?.title
                // Clearing before addAll replaces the list instead of appending, so a repeated
                // load does not duplicate items.
                callback.activity.mData?.clear()
                callback.activity.mData?.addAll(pageInfo)
                callback.activity.mAdapter?.notifyDataSetChanged()

                // Assumes userPlan is present whenever a non-empty page is.
                callback.activity.planStudyDuration = commonData.data!!.userPlan!!.studyDuration
                callback.activity.isExam = commonData.data!!.isExam()
                callback.activity.isPassed = commonData.data!!.isPassed()
                callback.activity.planSign = commonData.data!!.userPlan!!.isSign()
                callback.activity.state = commonData.data!!.userPlan!!.state

                // Only refresh loads post these events. The posts are not sticky, so only
                // subscribers registered now receive them. Both UpdateEvent and VideoEvent carry
                // planStudyDuration.
                if (callback.isRefresh) {
                    EventBus.getDefault()
                        .post(UpdateEvent(callback.activity.planStudyDuration))

                    EventBus.getDefault()
                        .post(VideoEvent(callback.activity.planStudyDuration))

                    EventBus.getDefault().post(
                        DateEvent("", "")
                    )
                }

                // A positive videoPlaySuccess moves on with nextVideo; otherwise a token is
                // requested for currentPosition. This runs before the gate below, so it has
                // already been called when the gate finishes the activity.
                if (callback.activity.videoPlaySuccess > 0) {
                    callback.activity.nextVideo()
                } else {
                    callback.activity.videoToken(callback.activity.currentPosition)
                }

                // Example: state 2, planSign 0, isExam true and isPassed false opens /train/paper
                // with PLAN_ID and finishes the activity. isPassed true, or isExam false, shows
                // the sign dialog instead. The video is not paused here.
                if (commonData.data!!.userPlan!!.state == 2 && callback.activity.planSign == 0) {
                    if (callback.activity.isExam) {
                        if (!callback.activity.isPassed) {
                            ARouter.getInstance().build("/train/paper")
                                .withString("PLAN_ID", callback.activity.planId).navigation()
                            callback.activity.finish()
                        } else {
                            callback.activity.showSignDialog()
                        }
                    } else {
                        callback.activity.showSignDialog()
                    }
                }
            } else {
                val mMultiStateView = callback.activity.findViewById<View>(R.id.ms_view) as MultiStateView?
                mMultiStateView?.viewState = MultiStateView.ViewState.EMPTY
            }
        } else {
            val mMultiStateView = callback.activity.findViewById<View>(R.id.ms_view) as MultiStateView?
            mMultiStateView?.viewState = MultiStateView.ViewState.EMPTY

        }
    }
}
