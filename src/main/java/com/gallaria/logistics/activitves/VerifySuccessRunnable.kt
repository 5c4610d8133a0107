/*
 * Decides what follows a verify-time response on the UI thread. When the activity's state is 2 and
 * the plan is unsigned, it either opens the signing dialog or, for an exam not yet passed, routes
 * to the paper.
 */
package com.gallaria.logistics.activitves

import com.alibaba.android.arouter.launcher.ARouter
import com.gallaria.logistics.entity.VideoTimeEntity

class VerifySuccessRunnable(private val callback:VerifyTimeCallback,private val commonData: VideoTimeEntity?) : Runnable {
    override fun run() {
        if (callback.activity.state == 2) {
            // Example: state 2, isSign 0, isExam true and isPassed false opens /train/paper with
            // planId and finishes the activity. Any other state or isSign value does nothing here.
            if (commonData!!.data!!.userPlan!!.isSign!!.toInt() == 0) {
                if (callback.activity.isExam) {
                    if (!callback.activity.isPassed) {
                        ARouter.getInstance().build("/train/paper")
                            .withString("PLAN_ID", callback.activity.planId)
                            .navigation()
                        callback.activity.finish()
                    } else {
                        //显示签名
                        callback.activity.signDialog()
                    }
                } else {
                    //显示签名
                    callback.activity.signDialog()
                }
            }
        }
    }
}
