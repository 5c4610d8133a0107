/*
 * Pairs an optional Error with one summary record for a dispatch order and delivery task, holding
 * cost, pickup and delivery totals, overtime fee, mileage and outCarNumber, all as nullable
 * strings.
 */
package com.gallaria.logistics.entrty

class HistoryInfo {

    var error: Error? = null

    var data: Data? = null

    class Data {

        var totalCostAmount: String? = null
        var dispatchOrderId: String? = null
        var deliveryTaskId: String? = null
        var outCarNumber: String? = null
        var overtimeFee: String? = null
        var pikTime: String? = null
        var totalPickAmount: String? = null
        var mileages: String? = null
        var totalDeliveryAmount: String? = null
    }
}
