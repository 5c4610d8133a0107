/*
 * Builds the vehicle result list on the UI thread from a parsed search response and wires up item
 * taps. A tap posts an EventBus event carrying the chosen vehicle's id and number. The activity's
 * lastIndex decides whether that is the info event or the video event. The list is then hidden and
 * the drawer closed.
 */
package com.gallaria.logistics.activitves.manager

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gallaria.logistics.R
import com.gallaria.logistics.adapter.VehicleAdapter
import com.gallaria.logistics.entity.SearchVehicle
import com.gallaria.logistics.event.VehicleInfoEvent
import com.gallaria.logistics.event.VehicleVideoEvent
import org.greenrobot.eventbus.EventBus

class SearchResultRunnable(
    private val callback: SearchCallback,
    private val vehicleSearch: SearchVehicle
) : Runnable {

    override fun run() {
        val activity = callback.activity
        // SearchCallback checked that data is non-null before creating this runnable, so this
        // assertion holds on that path.
        val vehicleAdapter = VehicleAdapter(activity, vehicleSearch.data!!)
        activity.findViewById<RecyclerView>(R.id.mRecyclerView).adapter = vehicleAdapter
        activity.findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager = LinearLayoutManager(activity)
        activity.findViewById<RecyclerView>(R.id.mRecyclerView).visibility = View.VISIBLE
        vehicleAdapter.setOnItemClickListener(object : VehicleAdapter.OnItemClickListener {

            override fun onItemClick(view: View, position: Int) {
                // A lastIndex of 0 selects the info event; any other value, such as 1, selects the
                // video event.
                if (activity.lastIndex == 0) {
                    EventBus.getDefault().post(
                        VehicleInfoEvent(
                            vehicleSearch.data!!.get(position).id,
                            vehicleSearch.data!!.get(position).vehicleNumber
                        )
                    )
                } else {
                    EventBus.getDefault().post(
                        VehicleVideoEvent(
                            vehicleSearch.data!!.get(position).id,
                            vehicleSearch.data!!.get(position).vehicleNumber
                        )
                    )
                }
                // For either event type, the list is hidden and the drawer closed only after the
                // event has been posted.
                activity.findViewById<RecyclerView>(R.id.mRecyclerView).visibility = View.GONE
                activity.drawerLayout?.closeDrawers()
            }

            override fun onItemLongClick(view: View, position: Int) { }
        })
    }
}
