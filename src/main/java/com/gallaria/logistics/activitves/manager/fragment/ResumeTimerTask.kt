package com.gallaria.logistics.activitves.manager.fragment

import java.util.TimerTask

/**
 * Runs every 5 s. times counts the ticks since the streams were requested; after playTimes ticks
 * (36 x 5 s = 3 min) every playing stream is requested again so the device keeps sending it.
 */
class ResumeTimerTask(private val fragment: VehicleVideoFragment) : TimerTask() {
    override fun run() {
        // Skipped when the fragment is detached. Counting happens on the UI thread, where
        // CloseClickListener also resets times and the callbacks change playVideoData.
        fragment.activity?.runOnUiThread {
            fragment.times++
            if (fragment.times >= fragment.playTimes) {
                fragment.times = 0
                for (data in fragment.playVideoData) {
                    fragment.refresh(data)
                }
            }
        }
    }
}
