/*
 * Timer task that moves each tick onto the UI thread by posting a FaceTimerTickRunnable.
 */
package com.gallaria.logistics.activitves

import java.util.TimerTask

class FaceTimerTask(val activity: NovaVideoActivity) : TimerTask() {
    override fun run() {
        activity.runOnUiThread(FaceTimerTickRunnable(this))
    }
}
