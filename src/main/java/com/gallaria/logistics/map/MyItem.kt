package com.gallaria.logistics.map

import android.content.Context
import com.baidu.mapapi.map.BitmapDescriptor
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.model.LatLng
import com.gallaria.logistics.R
import com.gallaria.logistics.map.clusterutil.clustering.ClusterItem

/** A vehicle on the manager map; id is the vehicle id looked up when its marker is tapped. */
class MyItem(ctx: Context?, private val pos: LatLng, val id: String?, vehicleNumber: String?) : ClusterItem {
    override fun getPosition(): LatLng = pos

    override fun getBitmapDescriptor(): BitmapDescriptor = BitmapDescriptorFactory.fromResource(R.mipmap.ic_vehicle)
}
