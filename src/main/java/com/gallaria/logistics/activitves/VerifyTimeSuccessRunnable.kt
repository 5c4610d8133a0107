package com.gallaria.logistics.activitves

import com.alibaba.android.arouter.launcher.ARouter
import kotlinx.android.synthetic.main.activity_nova_video.*

class VerifyTimeSuccessRunnable(private val callback: VerifyTimeCallback) : Runnable {

    /**
     * Runs on the UI thread after VerifyTimeCallback has copied isExam, isPassed, planSign and
     * state onto the activity.
     */
    override fun run() {
        val webViewVideoActivity = callback.activity
        // Acts only when state is 2 and planSign is 0; any other combination leaves playback
        // running.
        if (webViewVideoActivity.state == 2 && webViewVideoActivity.planSign == 0) {
            webViewVideoActivity.video.onVideoPause()
            if (webViewVideoActivity.isExam) {
                if (!webViewVideoActivity.isPassed) {
                    // An unpassed exam opens the paper screen with this plan's id and closes the
                    // video screen.
                    ARouter.getInstance().build("/train/paper").withString("PLAN_ID", webViewVideoActivity.planId).navigation()
                    webViewVideoActivity.finish()
                } else {
                    webViewVideoActivity.signDialog()
                }
            } else {
                webViewVideoActivity.signDialog()
            }
        }
    }
}
