/*
 * A flat record of eight text fields, each defaulting to an empty string so none is null.
 */
package com.gallaria.logistics.entity

class Notifyication {
    var id: String = ""
    var deviceSn: String = ""
    var vehicleNumber: String = ""
    var eventName: String = ""
    var reportTime: String = ""
    var eventLogId: String = ""
    var vehicleId: String = ""
    var text: String = ""
}
