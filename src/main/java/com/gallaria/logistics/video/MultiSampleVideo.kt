package com.gallaria.logistics.video

import android.content.Context
import android.util.AttributeSet
import com.gallaria.logistics.util.CustomManager
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer
import java.io.File

/** One of several players on screen at once; each set-up player is registered with CustomManager. */
class MultiSampleVideo(context: Context, attrs: AttributeSet?) : StandardGSYVideoPlayer(context, attrs) {

    override fun setUpLazy(url: String?, cacheWithPlay: Boolean, cachePath: File?, mapHeadData: MutableMap<String, String>?, title: String?) {
        super.setUpLazy(url, cacheWithPlay, cachePath, mapHeadData, title)
        CustomManager.players[mPlayTag + "_" + mPlayPosition] = this
    }
}
