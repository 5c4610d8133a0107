/*
 * Applies a successful video-list reply on the UI thread, after first switching both state
 * containers to content. If the page has results, it shows the first title, refills the activity's
 * mData, refreshes the adapter, and copies the plan fields onto the activity. An unsigned plan in
 * state 2 then leads either to the paper screen or to the sign dialog. An empty page sets ms_view
 * back to empty.
 */
package com.gallaria.logistics.activitves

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
        val multiStateView =
            callback.activity.findViewById<MultiStateView>(R.id.ms_view)
        if (multiStateView != null) {
            multiStateView.viewState = MultiStateView.ViewState.CONTENT
        }
        val multiStateViewVideo: MultiStateView? =
            callback.activity.findViewById(R.id.ms_view_video)
        if (multiStateViewVideo != null) {
            multiStateViewVideo.viewState = MultiStateView.ViewState.CONTENT
        }
        // The null check comes first, so short-circuit && reads size only when result exists.
        if (commonData.data?.page?.result != null && commonData.data?.page?.result?.size!! > 0) {
            val text = callback.activity.findViewById<TextView>(R.id.tv_video_title)
            text.text = commonData.data?.page?.result?.get(0)?.title
            if (null != callback.activity.mData) {
                // The list is cleared and refilled rather than replaced, so the existing mData
                // instance keeps its identity.
                callback.activity.mData?.clear()
            }
            callback.activity.mData?.addAll(commonData.data?.page?.result!!)
            if (null != callback.activity.mAdapter) {
                callback.activity.mAdapter?.notifyDataSetChanged()
            }
            callback.activity.isExam = commonData.data?.isExam!!
            callback.activity.isPassed = commonData.data?.isPassed!!
            callback.activity.planSign = commonData.data?.userPlan?.isSign!!
            callback.activity.state = commonData.data?.userPlan?.state!!
            callback.activity.planStudyDuration = commonData.data?.userPlan?.studyDuration!!
            // These posts are not sticky and happen only on refresh, so only subscribers already
            // registered receive them.
            if (callback.isRefresh) {
                EventBus.getDefault().post(UpdateEvent(callback.activity.planStudyDuration))
                EventBus.getDefault().post(VideoEvent(callback.activity.planStudyDuration))
                EventBus.getDefault().post(DateEvent("", ""))
            }
            val userPlan = commonData.data?.userPlan!!
            // Example: with state 2, planSign 0, isExam true and isPassed false, the paper screen
            // opens with planId and the activity finishes. If isPassed is true, or isExam is
            // false, signDialog is shown instead.
            if (userPlan.state == 2 && callback.activity.planSign == 0) {
                if (callback.activity.isExam) {
                    if (!callback.activity.isPassed) {
                        ARouter.getInstance().build("/train/paper")
                            .withString(
                                "PLAN_ID",
                                callback.activity.planId
                            )
                            .navigation()
                        callback.activity.finish()
                        // The return keeps signDialog from running on an activity that is
                        // finishing.
                        return
                    }
                    callback.activity.signDialog()
                } else {
                    callback.activity.signDialog()
                }
            }
        } else {
            // Reached when result is null or empty. ms_view returns to empty while ms_view_video
            // stays content.
            val multiStateView1 =
                callback.activity.findViewById<MultiStateView>(R.id.ms_view)
            if (multiStateView1 != null) {
                multiStateView1.viewState = MultiStateView.ViewState.EMPTY
            }
        }
    }
}
