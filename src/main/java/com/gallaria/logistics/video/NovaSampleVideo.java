/*
 * Subclasses the GSYVideoPlayer standard player to add a progress-bar visibility toggle and to
 * turn seeks into delayed restarts from the requested position; the remaining overrides only
 * delegate to the parent.
 */
package com.gallaria.logistics.video;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

public class NovaSampleVideo extends StandardGSYVideoPlayer {
    public NovaSampleVideo(Context context, Boolean fullFlag) {
        super(context, fullFlag);
    }

    public NovaSampleVideo(Context context) {
        super(context);
    }

    public NovaSampleVideo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
    }

    /**
     * 显示进度
     */
    @Override
    protected void showProgressDialog(float deltaX, String seekTime, int seekTimePosition, String totalTime, int totalTimeDuration) {
        super.showProgressDialog(deltaX, seekTime, seekTimePosition, totalTime, totalTimeDuration);
    }

    /**
     * 隐藏进度
     */
    @Override
    protected void dismissProgressDialog() {
        super.dismissProgressDialog();
    }

    /**
     * 进度条的显示
     */
    public void setVisibleProgress(boolean isVisible){

        if (isVisible){

            mProgressBar.setVisibility(VISIBLE);
        }else {
            // Hiding also dismisses any open seek progress dialog, and INVISIBLE keeps the bar's
            // layout space.
            dismissProgressDialog();
            mProgressBar.setVisibility(INVISIBLE);
        }
    }

    /**
     * 拖动进度条,延迟后从指定位置重新播放
     */
    @Override
    public void seekTo(long position) {

        Log.d("Activity","seek------------------------" + position);
        // Does not call super.seekTo: after 500 ms on the view's message queue it records the
        // position as the start offset and restarts playback through startPlayLogic, so each call
        // posted within the delay triggers its own restart.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                setSeekOnStart(position);
                startPlayLogic();
            }
        } , 500);
    }

    /**
     * 设置初始化进度
     */
    @Override
    public void setSeekOnStart(long seekOnStart) {
        super.setSeekOnStart(seekOnStart);
    }

    @Override
    public void setPlayPosition(int position) {
        super.setPlayPosition(position);
    }
}
