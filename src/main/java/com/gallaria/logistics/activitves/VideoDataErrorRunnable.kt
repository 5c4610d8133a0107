/*
 * Runs on the UI thread when the video-list reply parsed without data. It switches ms_view to its
 * empty state and toasts the server's error reason.
 */
package com.gallaria.logistics.activitves

import android.widget.Toast
import com.gallaria.logistics.R
import com.gallaria.logistics.entity.VideoEntity
import com.gallaria.logistics.widget.MultiStateView

class VideoDataErrorRunnable(
    private val callback: VideoDataCallback,
    private val commonData: VideoEntity
) : Runnable {

    override fun run() {
        val multiStateView = callback.activity.findViewById<MultiStateView>(R.id.ms_view)
        if (multiStateView != null) {
            multiStateView.viewState = MultiStateView.ViewState.EMPTY
        }
        // String concatenation renders a missing error or reason as the text null.
        Toast.makeText(
            callback.activity.applicationContext,
            "" + commonData.error?.reason,
            Toast.LENGTH_SHORT
        ).show()
    }
}
