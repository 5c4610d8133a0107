/*
 * Gson model of a track reply: data.tracks lists points with nullable latitude and longitude.
 */
package com.gallaria.logistics.entity

class Track {
    var data: Data? = null
    var error: Error? = Error()

    class Data {
        var tracks: List<Point>? = null
    }

    class Point {
        var latitude: Double? = null
        var longitude: Double? = null
    }
}
