/*
 * Wraps a mutable list of event type definitions with their risk and code fields.
 */
package com.gallaria.logistics.entity

class EventType {
    var data:MutableList<Data>?=null
    var error: Error = Error()

    class Data{
        var riskType:String?=null
        var id:String?=null
        // These string fields start empty, while riskType, id, stdCode and orderIndex start null.
        var eventTypeCode:String?=""
        var eventCode:String?=""
        var riskLevel:String?=""
        var eventName:String?=""
        var source:String?=""
        var stdCode:String?=null
        var orderIndex:String?=null
    }
}
