package com.gallaria.logistics.activitves.manager.fragment

import android.view.View
import android.widget.CheckBox
import android.widget.RadioGroup
import com.gallaria.logistics.R
import com.gallaria.logistics.util.CustomManager

/**
 * 关闭: stops every stream of the shown vehicle. Unticking a channel box runs the fragment's own
 * listener (play = false, removed from playVideoData, row re-bound paused); the channels stay so
 * they can be ticked again.
 */
class CloseClickListener(private val fragment: VehicleVideoFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        val root = fragment.requireView()
        // The full-screen box is reset only when the vehicle has camera data.
        if (fragment.camera?.data != null) {
            root.findViewById<CheckBox>(R.id.full_screen).isChecked = false
        }
        val channels = root.findViewById<RadioGroup>(R.id.bottom_channel_group)
        // The cast assumes every child of the group is a CheckBox; each one's own listener runs as
        // it is unticked.
        for (i in 0 until channels.childCount) {
            (channels.getChildAt(i) as CheckBox).isChecked = false
        }
        // Cleared again after the listeners, so the keep-alive timer finds nothing to refresh.
        fragment.playVideoData.clear()
        // Restarts the tick count for the next play.
        fragment.times = 0
        CustomManager.onPauseAll()
    }
}
