/*
 * Has the same shape as Event: an optional Error plus a list of event, name and count string
 * records.
 */
package com.gallaria.logistics.entrty

class EventInfo {

    var error: Error? = null
    var data: List<Data>? = null

    class Data {

        var event: String? = null
        var eventName: String? = null
        var count: String? = null
    }
}
