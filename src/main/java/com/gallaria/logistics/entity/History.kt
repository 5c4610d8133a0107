/*
 * Models a response that holds an error value and an optional list of records, each keeping
 * vehicle, trailer, pickup, delivery and task details as text. Each record is Serializable and has
 * a secondary constructor that fills it by reading strings from a Parcel.
 */
package com.gallaria.logistics.entity

import android.os.Parcel

import java.io.Serializable

class History {
    /**
     * Starts as a fresh instance, so it is never null even when the source omits it.
     */
    var error: Error = Error()
    /**
     * Null, not empty, until assigned, so callers must check it before iterating.
     */
    var data: List<Data>? = null

    /**
     * Declared inner, so each instance keeps a reference to the enclosing History and needs one to
     * be created.
     */
    inner class Data() : Serializable {
        /**
         * Numeric-looking values such as speed, weight and coordinates are stored as text.
         */
        var speed: String? = null
        var reportTime: String? = null
        var id: String? = null
        var customerId: String? = null
        var dispatchOrderId: String? = null
        var state: String? = null
        var vin: String? = null
        var vehicleAddress: String? = null
        var trailerAddress: String? = null
        var brandName: String? = null
        var startTime: String? = null
        var pickName: String? = null
        var pickTelephone: String? = null
        var pickAddress: String? = null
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
        var trailerNumber: String? = null

        /**
         * Reads 29 strings in field order, from speed through type; trailerNumber is not read and
         * stays null, so the Parcel must hold exactly these values in this sequence or later
         * fields receive shifted data.
         */
        constructor(parcel: Parcel) : this() {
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
