package com.gallaria.logistics.entity

/**
 * /driver/driverVehicleBind reply (bound vehicles); error.code 0 means OK.
 */
class Search {
    var data: Data? = null
    /**
     * An absent error key keeps the code-0 default, which reads as OK.
     */
    var error: Error? = Error()

    class Data {
        var result: List<Result>? = null
    }

    class Result {
        var vehicleNumber: String? = null
        var model: String? = null
        var vehicleType: String? = null
        var capacity: String? = null
        // "binding" when already bound to this driver.
        var state: String? = null
    }
}
