/*
 * Holds a vehicle status reply made of an error part and a data part. The data part carries
 * position, device flags and identifiers, and every field is nullable.
 */
package com.gallaria.logistics.entity

class VehicleInfo{
    var error: Error? = null
    var data: Data? = null

    class Data(){
        var createTime: Long? = null
        var latitude: Double? = null
        var longitude: Double? = null
        /**
         * Kept as a string, unlike the numeric createTime.
         */
        var reportTime: String? = null
        var address: String? = ""
        var companyName: String? = ""
        var operateType: String? = ""
        var deviceSN: String? = ""
        var hasADAS: Boolean? = false
        var speed: Double? = 0.0
        var hasGPS: Boolean? = false
        var hasDMS: Boolean? = false
        var hasCamera: Boolean? = false
        var sim: String? = ""
        var vin: String? = ""
        var vinColor: String? = ""
        var vehicleId: String? = ""
        var gpsState: String? = ""
    }
}
