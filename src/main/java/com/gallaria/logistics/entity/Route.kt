/*
 * Holds a list of route records behind a Data and Error wrapper. Only Result implements
 * Serializable, so single records can go through Java serialization while the wrappers cannot.
 */
package com.gallaria.logistics.entity

import java.io.Serializable

class Route {

    var data: Data? = null
    var error: Error? = null

    class Data {

        var result: MutableList<Result>? = null

    }

    class Result : Serializable {
        var mileages: Float? = null
        var vehicleId: String? = null
        var score: String? = null

        var eventCount: String? = null

        var driverId: String? = null

        var deliveryTaskId: String? = null

        var senderJudgement: String? = null

        var receiverJudgement: String? = null

        /**
         * Unlike the other fields, both times start at 0 rather than null, but they may still be
         * set to null later.
         */
        var startTime: Long? = 0

        var endTime: Long? = 0

        var startLocation: String? = null

        var endLocation: String? = null

        var duration: String? = null

        var vin: String? = null
    }


}
