package com.gallaria.logistics.map.clusterutil.clustering

import com.baidu.mapapi.map.BitmapDescriptor
import com.baidu.mapapi.model.LatLng

/** Something ClusterManager puts on the map. */
interface ClusterItem {
    fun getPosition(): LatLng

    /** The marker icon shown when the item stands alone. */
    fun getBitmapDescriptor(): BitmapDescriptor
}
