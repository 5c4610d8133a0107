/*
 * Holds an order response that carries an optional error and an optional order record. Every order
 * field is a nullable string that defaults to null, so a field the source omits stays null instead
 * of failing.
 */
package com.gallaria.logistics.entrty

import java.io.Serializable

class Order {

    var error: Error? = null

    var data: Data? = null

    /**
     * Serializable, so a whole order record can be written with Java serialization. Coordinates,
     * weight, speed and state stay strings, so callers must parse them before doing any arithmetic
     * or comparison.
     */
    class Data : Serializable {
        var speed: String?=null
        var reportTime:String?=null
        var id:String?=null
        var customerId:String?=null
        var dispatchOrderId:String?=null
        var state:String?=null
        var vin:String?=null
        var vehicleAddress:String?=null
        var trailerAddress:String?=null
        var trailerNumber:String?=null
        var brandName:String?=null
        var startTime:String?=null
        var pickName:String?=null
        var pickTelephone:String?=null
        var pickAddress:String?=null
        var pickAddrLatitude:String?=null
        var pickAddrLongitude:String?=null
        var deliveryName:String?=null
        var deliveryTelephone:String?=null
        var deliveryAddress:String?=null
        var deliveryAddrLatitude:String?=null
        var deliveryAddrLongitude:String?=null
        var vehicleId:String?=null
        var trailerId:String?=null
        var driverId:String?=null
        var goodsName:String?=null
        var totalWeight:String?=null
        var taskState:String?=null
        var deliveryTaskId:String?=null
        var type:String?=null
    }
}
