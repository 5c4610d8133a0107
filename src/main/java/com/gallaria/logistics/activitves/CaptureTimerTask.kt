/*
 * Drives the ten-step face-capture window: each timer tick hops to the UI thread and, while
 * capture is active and verification has not succeeded, either advances captureTime and shows the
 * progress text, or at 10 gives up by calling faceVerify and clearing the capture state.
 */
package com.gallaria.logistics.activitves

import android.widget.TextView
import com.gallaria.logistics.R
import java.util.TimerTask

class CaptureTimerTask(private val activity: WebViewVideoActivity) : TimerTask() {
    override fun run() {
        activity.runOnUiThread(object : Runnable {
            override fun run() {

                // A captureTime of -1 means no window is running, so ticks do nothing until other
                // code sets it again.
                if (activity.captureTime != -1 && !activity.isFaceSuccess) {
                    // Example: starting at 0, ten ticks raise it to 10 and the eleventh tick ends
                    // the window.
                    if (activity.captureTime >= 10) {
                        activity.isFaceShow = true
                        activity.faceVerify()
                        activity.captureTime = -1
                        activity.captureCount = 0
                        activity.takePhoto = false
                        activity.apply {
                            val videoContentView =
                                findViewById<TextView>(R.id.tv_video_content)
                            videoContentView.text = "请在观看视频过程中保持在线完成人脸认证"
                        }
                    } else {

                        activity.runOnUiThread(object : Runnable {
                            override fun run() {
                                activity.apply {
                                    val videoContentView =
                                        findViewById<TextView>(R.id.tv_video_content)
                                    videoContentView.text = "识别中,抓拍过程持续10秒..."
                                }
                            }
                        })
                        activity.captureTime += 1
                    }
                }
            }
        })
    }
}
