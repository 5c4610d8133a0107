package com.gallaria.logistics.entity

/**
 * /event/handle/company/find reply: the rows sit at the top level, with no data wrapper.
 */
class VehicleEventInfo {
    /**
     * The rows sit at the top level with no error field, and are null when the reply has no rows
     * key.
     */
    var rows: MutableList<Result>? = null

    class Result {
        var eventLogId: String? = ""
        var eventHandleId: String? = ""
        // Passed on as String extras and read back with getStringExtra into non-null vars.
        var startTime: String? = ""
        var duration: String? = ""
        var startLocation: String? = ""
        var vehicleNumber: String? = ""
        var eventName: String? = ""
        var eventSpeed: String? = ""
    }
}
