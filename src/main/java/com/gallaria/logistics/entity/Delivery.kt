/*
 * Wraps one delivery record and its error; both properties start as fresh instances rather than
 * null.
 */
package com.gallaria.logistics.entity

import java.io.Serializable

class Delivery {
    var error: Error = Error()
    var data: Data = Data()

    /**
     * Data is Serializable so that a delivery can be put into a Bundle or Intent; every field,
     * amounts and times included, is a nullable string.
     */
    class Data : Serializable {
        var deliveryTime: String? = null
        var trailerId: String? = null
        var pickAmount: String? = null
        var state: String? = null
        var vehicleId: String? = null
        var orderId: String? = null
        var deliveryAmount: String? = null
        var driverId: String? = null
        var createTime: String? = null
        var vin: String? = null
        var orgCode: String? = null
        var deleted: String? = null
        var id: String? = null
        var dispatchOrderId: String? = null
        var pickTime: String? = null
    }
}
