/*
 * Acts on the fields VerifyTimeCallback copied into the activity, and only when state is 2 and
 * planSign is 0. In that case it pauses the video first. If an exam is required and not yet
 * passed, it opens the exam paper and closes the activity; otherwise it shows the sign dialog.
 */
package com.gallaria.logistics.activitves

import com.alibaba.android.arouter.launcher.ARouter
import kotlinx.android.synthetic.main.activity_nova_video.*

class VerifyTimeSuccessRunnable(private val callback: VerifyTimeCallback) : Runnable {

    override fun run() {
        val activity = callback.activity
        if (activity.state == 2 && activity.planSign == 0) {
            activity.video.onVideoPause()
            if (activity.isExam) {
                if (!activity.isPassed) {
                    ARouter.getInstance().build("/train/paper").withString("PLAN_ID", activity.planId).navigation()
                    activity.finish()
                } else {
                    activity.signDialog()
                }
            } else {
                activity.signDialog()
            }
        }
    }
}
