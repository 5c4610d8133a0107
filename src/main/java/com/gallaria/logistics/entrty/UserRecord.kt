/*
 * Wraps a response whose data is a list of Attachments alongside an optional error.
 */
package com.gallaria.logistics.entrty

class UserRecord {

    var error: Error? = null
    var data: List<Attachments>? = null

}
