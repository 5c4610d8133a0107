/*
 * Video reply holding an error part, a log id, a stream url and a code.
 */
package com.gallaria.logistics.entity

class VehicleVideo{
    var error: Error?=null
    var data: Data?=null
    class Data{
        var logId: String?=null;
        var rtmpUrl: String?=null;
        var code :Int?=0
    }
}
