/*
 * Stores the state from the parsed VideoTime response on the activity and shows an update-success
 * toast. The caller creates it only when that response's data is non-null.
 */
package com.gallaria.logistics.activitves

import android.widget.Toast
import com.gallaria.logistics.entity.VideoTime

class UploadSuccessRunnable(private val callback: UploadVideoTimeCallback,private val videoTimeData: VideoTime?) : Runnable {
    override fun run() {
        callback.activity.state = videoTimeData?.data!!.state!!
        Toast.makeText(
            callback.activity.getApplicationContext(), "播放时间更新成功",
            Toast.LENGTH_SHORT
        ).show()
    }
}
