/*
 * Wraps a route response whose data holds a list of Result records, each naming a delivery task,
 * vehicle and driver along with its time span, mileage, judgements and score.
 */
package com.gallaria.logistics.entrty

import java.io.Serializable

class Route {

    var error: Error? = null
    var data: Data? = null

    class Result : Serializable {
        var deliveryTaskId:String?=null
        var vehicleId:String?=null
        var vin:String?=null
        var driverId:String?=null
        /**
         * Start and end times are Long and default to 0 rather than null, so an unset time reads
         * as 0.
         */
        var startTime:Long?=0
        var endTime:Long?=0
        var duration:String?=null
        var eventCount:String?=null
        var mileages:Float?=null
        var senderJudgement:String?=null
        var receiverJudgement:String?=null
        var score:String?=null
        var endLocation:String?=null
        var startLocation:String?=null

    }

    class Data {
        var result:List<Result>?=null
    }

}
