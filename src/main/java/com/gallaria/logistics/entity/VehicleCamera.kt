/*
 * Holds a nullable list of camera entries and a nullable error. Each entry keeps its identifiers
 * as strings, an Int position, a url and a play flag that starts false.
 */
package com.gallaria.logistics.entity

import java.util.ArrayList

class VehicleCamera {

    var error: Error? = null
    var data: ArrayList<Data>? = null

    class Data {
        var id: String? = null
        var deviceId: String? = null
        var camerNumber: String? = null
        var camerName: String? = null
        var camera: String? = null
        var index: String? = null
        var position: Int? = null
        var url: String? = null
        var play: Boolean? = false
    }

}
