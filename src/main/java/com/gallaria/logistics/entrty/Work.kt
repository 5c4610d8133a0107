/*
 * Wraps a response listing work entries per vehicle and driver, with pick and delivery amounts and
 * a task's time span, all held as strings.
 */
package com.gallaria.logistics.entrty

 class Work {

     var error:Error?=null
     var data:List<Data>?=null

     class Data {
        var vehicleId:String?=null
        var driverId:String?=null
        var pickAmount:String?=null  // 提车数量
        var deliveryAmount:String?=null  // 交车数量
         var deliveryTaskId:String?=null
         var vin:String?=null
         var startTime:String?=null
         var endTime:String?=null
     }

}
