/*
 * Holds one page of event records and a nullable error. Data carries the page number, page size
 * and total count as strings, together with a nullable list of Result entries.
 */
package com.gallaria.logistics.entity

class VehicleEventAudit {

    var error: Error? = null
    var data: Data? = null


    class Data {
        var pageNo: String? = null
        var pageSize: String? = null
        var totalCount: String? = null

        var result: List<Result>? = null

        class Result {

            var id: String? = ""

            var eventCode: String? = ""

            var eventName: String? = ""

            var eventTypeCode: String? = ""

            var vehicleId: String? = ""

            var companyId: String? = ""

            var speed: String? = ""

            var location: String? = ""

            var vehicleNumber: String? = ""

            /**
             * startTime is the only numeric field, a Long starting at 0. The other values, speed
             * included, are kept as strings.
             */
            var startTime: Long? = 0L

            var state: String? = ""
            var riskType: String? = null
            var vehicleOperateType: String? = null

            var drivingTime: String? = null

            /**
             * duration starts as the text "0秒" rather than null, while riskType, drivingTime and
             * accidentState start null.
             */
            var duration: String? = "0秒"
            var accidentState: String? = null
        }
    }

}
