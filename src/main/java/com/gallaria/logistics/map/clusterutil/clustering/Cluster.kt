package com.gallaria.logistics.map.clusterutil.clustering

import com.baidu.mapapi.model.LatLng

/** Items shown as one marker at position. */
interface Cluster<T : ClusterItem> {
    val position: LatLng
    val items: Collection<T>
}
