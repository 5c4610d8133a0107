/*
 * Pairs an optional Error with one Data record whose fields, including times, amounts, state and
 * vehicle ids, are all nullable strings, so callers must parse and null-check them before use.
 */
package com.gallaria.logistics.entrty

import java.io.Serializable

class Delivery {

    var error: Error? = null
    var data: Data? = null

    /**
     * Only this nested record implements Serializable, not the outer Delivery holding it.
     */
    class Data : Serializable {

        var pickTime: String? = null
        var deliveryTime: String? = null
        var orderId: String? = null
        var deliveryAmount: String? = null
        var dispatchOrderId: String? = null
        var deleted: String? = null
        var driverId: String? = null
        var createTime: String? = null
        var orgCode: String? = null
        var pickAmount: String? = null
        var vin: String? = null
        var id: String? = null
        var state: String? = null
        var vehicleId: String? = null
        var trailerId: String? = null
    }
}
