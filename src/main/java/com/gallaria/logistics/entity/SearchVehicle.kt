/*
 * Vehicle search response whose data is directly a list of Result entries, with no Data layer.
 */
package com.gallaria.logistics.entity

class SearchVehicle {


    var data: MutableList<Result>? = null
    var error: Error? = null

    class Result {
        var id: String? = null
        var companyId: String? = null
        var vin: String? = null
        var vehicleId: String? = null
        var vehicleNumber: String? = null
    }
}
