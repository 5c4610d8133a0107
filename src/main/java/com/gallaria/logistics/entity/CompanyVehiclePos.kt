/*
 * Wraps a list of vehicle position reports for companies, each with an operate type, coordinates
 * and a report time.
 */
package com.gallaria.logistics.entity

class CompanyVehiclePos {
    var data:ArrayList<Data>?=null
    var error: Error = Error()

    class Data{
        var id:String?=null
        var companyId:String?=null
        var vehicleNumber:String?=null
        var operateType:String?=null
        var hieCode:String?=null
        // Coordinates are nullable and start as null, so a report can lack a position.
        var longitude:Double?=null
        var latitude:Double?=null
        var reportTime:String?=null
    }
}
