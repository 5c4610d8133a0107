/*
 * Applies a received token on the UI thread. It shows the video container, stores sourceType,
 * token and lessonType on the mData entry at the callback's position, and then starts playback.
 */
package com.gallaria.logistics.activitves

import com.gallaria.logistics.R
import com.gallaria.logistics.entity.VideoTokenBean
import com.gallaria.logistics.widget.MultiStateView

class VideoTokenSuccessRunnable(
    private val callback: VideoTokenCallback,
    private val dataBean: VideoTokenBean.VideoTokenData
) : Runnable {
    override fun run() {

        val multiStateView =
            callback.activity.findViewById<MultiStateView>(R.id.ms_view_video)
        if (multiStateView != null) {
            multiStateView.viewState = MultiStateView.ViewState.CONTENT
        }
        // mData must be non-null and hold an entry at position, or the !! throws.
        callback.activity.mData?.get(callback.position)!!.sourceType = dataBean.sourceType
        callback.activity.mData?.get(callback.position)!!.token = dataBean.token
        callback.activity.mData?.get(callback.position)!!.lessonType = dataBean.lessonType
        // initVideo gets the entry at currentPosition, which is read separately from the
        // callback's position.
        callback.activity.initVideo(callback.activity.currentVideo(callback.activity.currentPosition)!!)
    }
}
