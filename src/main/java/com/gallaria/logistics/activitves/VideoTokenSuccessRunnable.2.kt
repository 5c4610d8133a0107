/*
 * Starts playback once a video token arrives by switching the video state view to CONTENT and
 * passing the token to initVideo. The ObjectRef's element is read only when run executes, and it
 * must be a VideoTokenData with a non-null token.
 */
package com.gallaria.logistics.activitves

import android.view.View
import com.gallaria.logistics.R
import com.gallaria.logistics.entity.VideoTokenBean
import com.gallaria.logistics.widget.MultiStateView
import kotlin.jvm.internal.Ref

class VideoTokenSuccessRunnable(
    private val callback: VideoTokenCallback,
    private val dataBean: Ref.ObjectRef<*>
) : Runnable {

    override fun run() {
        val mMultiStateView = callback.activity.findViewById<View>(R.id.ms_view_video) as MultiStateView?
        mMultiStateView?.viewState = MultiStateView.ViewState.CONTENT

        callback.activity.initVideo((dataBean.element as VideoTokenBean.VideoTokenData).token!!)
    }
}
