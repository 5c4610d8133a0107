package com.gallaria.logistics.activitves

import android.view.View
import com.shuyu.gsyvideoplayer.utils.OrientationUtils

/**
 * Turns the player to landscape on a click through the OrientationUtils it was created with.
 */
class OrientationClickListener(private val orientationUtils: OrientationUtils) : View.OnClickListener {

    override fun onClick(v: View) {
        //直接横屏
        orientationUtils.resolveByClick()
    }
}
