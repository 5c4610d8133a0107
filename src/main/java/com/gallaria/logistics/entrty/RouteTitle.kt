package com.gallaria.logistics.entrty

/**
 * /travel/stat reply: trip totals shown above the route list.
 */
class RouteTitle {
    var data: Data? = null
    var error: Error? = null

    class Data {
        var mileages: String? = null
        var duration: String? = null
        var averageSpeed: String? = null
    }
}
