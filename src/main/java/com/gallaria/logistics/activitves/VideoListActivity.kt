/*
 * Plays one fixed video in a GSY sample ad player. initVideo configures the player, starts
 * playback, and then binds an OrientationUtils to it. The lifecycle callbacks pause and resume the
 * player, and on destroy they release all videos and the orientation listener. A back press in
 * landscape first clicks the fullscreen button to leave landscape. Only a back press outside
 * landscape clears the player callbacks and closes the screen.
 */
package com.gallaria.logistics.activitves

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View

import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.utils.OrientationUtils
import com.shuyu.gsyvideoplayer.video.GSYSampleADVideoPlayer
import com.gallaria.logistics.R
import com.gallaria.logistics.base.BaseActivity

class VideoListActivity : BaseActivity() {
    var orientationUtils :OrientationUtils?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_list)
        initView()
        initData()
        initVideo()
    }

    private fun initVideo(){
        // The true argument is the player's cache flag, and the last argument is the displayed
        // title.
        findViewById<GSYSampleADVideoPlayer>(R.id.video).setUp("https://media.example/zyjn/player/524/file/l96i35Q6qtU2skomqwaWu8htXCoqzVN7",true,"测试视频")
        findViewById<GSYSampleADVideoPlayer>(R.id.video).backButton.visibility = View.GONE
        findViewById<GSYSampleADVideoPlayer>(R.id.video).setShowDragProgressTextOnSeekBar(false)
        // Turns off the player's touch gestures on the video surface.
        findViewById<GSYSampleADVideoPlayer>(R.id.video).setIsTouchWiget(false)

        findViewById<GSYSampleADVideoPlayer>(R.id.video).startPlayLogic()
        // onBackPressed dereferences this with !!, so it depends on initVideo having run in
        // onCreate.
        orientationUtils =  OrientationUtils(this, findViewById<GSYSampleADVideoPlayer>(R.id.video))
    }

    override fun onPause() {
        super.onPause()
        findViewById<GSYSampleADVideoPlayer>(R.id.video).onVideoPause()
    }

    override fun onResume() {
        super.onResume()
        findViewById<GSYSampleADVideoPlayer>(R.id.video).onVideoResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        GSYVideoManager.releaseAllVideos()
        if (orientationUtils != null) orientationUtils!!.releaseListener()
    }

    override fun onBackPressed() {
        //先返回正常状态
        if (orientationUtils!!.getScreenType() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            findViewById<GSYSampleADVideoPlayer>(R.id.video).getFullscreenButton().performClick();
            return;
        }
        //释放所有
        findViewById<GSYSampleADVideoPlayer>(R.id.video).setVideoAllCallBack(null);
        super.onBackPressed();
    }
    private fun initData() {
    }

    private fun initView() {
    }
}
