package com.gallaria.logistics.util

import com.gallaria.logistics.video.MultiSampleVideo

/** Pauses and resumes all MultiSampleVideo players together, keyed by play tag and position. */
object CustomManager {
    val players = HashMap<String, MultiSampleVideo>()

    fun onPauseAll() {
        for (player in players.values) player.onVideoPause()
    }

    fun onResumeAll() {
        for (player in players.values) player.onVideoResume()
    }
}
