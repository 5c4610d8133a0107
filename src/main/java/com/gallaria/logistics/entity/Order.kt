/*
 * Wraps a single record with an error value; the record has the same thirty text fields as a
 * History entry but no Parcel constructor.
 */
package com.gallaria.logistics.entity

import java.io.Serializable

class Order {
    /**
     * Defaults to a new instance so it is never null, while data stays null until set.
     */
    var error: Error = Error()
    var data: Data? = null
    /**
     * Nested rather than inner, so it holds no reference to Order and can be serialized on its
     * own.
     */
    class Data() : Serializable {
        var speed :String ?=null
        var reportTime:String?=null
        var id:String?=null
        var customerId:String?=null
        var dispatchOrderId:String?=null
        var state:String?=null
        var vin:String?=null
        var vehicleAddress:String?=null
        var trailerAddress:String?=null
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
        var type: String? = null
        var trailerNumber : String? = null
    }
}
