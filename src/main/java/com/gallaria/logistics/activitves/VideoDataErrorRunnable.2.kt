/*
 * Runs on the UI thread when the video list reply has no page. It switches the ms_view state view
 * to EMPTY and toasts the reason from the reply's error object.
 */
package com.gallaria.logistics.activitves

import android.view.View
import android.widget.Toast
import com.gallaria.logistics.R
import com.gallaria.logistics.entity.VideoEntity
import com.gallaria.logistics.widget.MultiStateView

class VideoDataErrorRunnable(
    private val callback: VideoDataCallback,
    private val commonData: VideoEntity
) : Runnable {

    override fun run() {

        val mMultiStateView = callback.activity.findViewById<View>(R.id.ms_view) as MultiStateView?
        mMultiStateView?.viewState = MultiStateView.ViewState.EMPTY

        Toast.makeText(
            callback.activity.applicationContext,
            commonData.error?.reason,
            Toast.LENGTH_SHORT
        ).show()
    }
}
