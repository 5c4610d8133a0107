/*
 * Pairs an optional Error with a list of records, each giving an event, its name and a count as
 * strings.
 */
package com.gallaria.logistics.entrty

class Event {

    var error: Error? = null
    var data: List<Data>? = null

    class Data {

        var event: String? = null
        var eventName: String? = null
        var count: String? = null
    }
}
