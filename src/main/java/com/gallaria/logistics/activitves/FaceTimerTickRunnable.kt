/*
 * Advances the face-capture tick counter on the UI thread while captureTime is not -1 and no face
 * is verified, and updates the status text in R.id.tv_video_content.
 */
package com.gallaria.logistics.activitves

import android.widget.TextView
import com.gallaria.logistics.R

class FaceTimerTickRunnable(private val task: FaceTimerTask) : Runnable {
    override fun run() {
        if (task.activity.captureTime != -1 && !task.activity.isFaceSuccess) {
            // Once captureTime has reached 10, the next tick ends the capture window. It sets
            // isFaceShow, calls faceVerify and sets captureTime to -1 so later ticks are ignored.
            // Below 10, each tick shows the in-progress text and adds one.
            if (task.activity.captureTime >= 10) {
                //人脸显示
                task.activity.isFaceShow = true
                task.activity.faceVerify()
                task.activity.captureTime = -1
                task.activity.captureCount = 0
                task.activity.takePhoto = false
                val tvVideoContent: TextView = task.activity.findViewById(R.id.tv_video_content)
                tvVideoContent.text = "请在观看视频过程中保持在线完成人脸认证"
            } else {
                task.activity.runOnUiThread(object : Runnable {
                    override fun run() {
                        val tvVideoContent: TextView = task.activity.findViewById(R.id.tv_video_content)
                        tvVideoContent.text = "识别中,抓拍过程持续10秒..."
                    }
                })
                task.activity.captureTime++
            }
        }
    }
}
