package com.gallaria.logistics.entity.send

/**
 * JSON body of /event/handle/company/find.
 */
class SendAuditParam {
    var offset: Int = 0
    var pageSize: Int = 0
    var startTime: String = ""
    var endTime: String = ""
    // "00", "01", "02", "03" or "10,11,12,13".
    var state: String = ""
    var vehicleNumber: String = ""
    var eventCode: String = ""
}
