/*
 * Wraps an optional Error and a list of history records, each a flat set of nullable strings
 * covering vehicle, trailer, pickup and delivery contacts and coordinates, driver, goods and task
 * state. Data is an inner class, so every record is created through a History instance, and it
 * implements Serializable. Its Parcel constructor fills fields from consecutive strings in
 * declaration order, so whatever wrote that parcel must have used the same sequence.
 */
package com.gallaria.logistics.entrty

import android.os.Parcel
import java.io.Serializable

class History {

    var error: Error? = null

    var data: List<Data>? = null

    /**
     * The no-argument primary constructor leaves every field null; the Parcel constructor
     * delegates to it before reading.
     */
    inner class Data() : Serializable {

        var speed: String? = null
        var reportTime: String? = null
        var id: String? = null
        var customerId: String? = null
        var dispatchOrderId: String? = null
        var state: String? = null
        var vin: String? = null
        var vehicleAddress: String? = null
        var trailerAddress: String? = null
        var trailerNumber: String? = null
        var brandName: String? = null
        var startTime: String? = null
        var pickName: String? = null
        var pickTelephone: String? = null
        var pickAddress: String? = null
        /**
         * Coordinates are kept as strings, so map or distance code must parse them and handle null
         * or malformed text.
         */
        var pickAddrLatitude: String? = null
        var pickAddrLongitude: String? = null
        var deliveryName: String? = null
        var deliveryTelephone: String? = null
        var deliveryAddress: String? = null
        var deliveryAddrLatitude: String? = null
        var deliveryAddrLongitude: String? = null
        var vehicleId: String? = null
        var trailerId: String? = null
        var driverId: String? = null
        var goodsName: String? = null
        var totalWeight: String? = null
        var taskState: String? = null
        var deliveryTaskId: String? = null
        var type: String? = null

        // trailerNumber is not read from the parcel
        constructor(parcel: Parcel) : this() {
            // Reads 29 strings in sequence, each readString taking the next value, so the writer
            // must emit exactly these fields in this order; one extra string after vehicleAddress
            // would shift every later field by one.
            speed = parcel.readString()
            reportTime = parcel.readString()
            id = parcel.readString()
            customerId = parcel.readString()
            dispatchOrderId = parcel.readString()
            state = parcel.readString()
            vin = parcel.readString()
            vehicleAddress = parcel.readString()
            trailerAddress = parcel.readString()
            brandName = parcel.readString()
            startTime = parcel.readString()
            pickName = parcel.readString()
            pickTelephone = parcel.readString()
            pickAddress = parcel.readString()
            pickAddrLatitude = parcel.readString()
            pickAddrLongitude = parcel.readString()
            deliveryName = parcel.readString()
            deliveryTelephone = parcel.readString()
            deliveryAddress = parcel.readString()
            deliveryAddrLatitude = parcel.readString()
            deliveryAddrLongitude = parcel.readString()
            vehicleId = parcel.readString()
            trailerId = parcel.readString()
            driverId = parcel.readString()
            goodsName = parcel.readString()
            totalWeight = parcel.readString()
            taskState = parcel.readString()
            deliveryTaskId = parcel.readString()
            type = parcel.readString()
        }
    }
}
