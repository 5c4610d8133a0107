package com.gallaria.logistics.entity

/**
 * Login reply, stored as raw JSON under "login"; data.token is the session.
 */
class Login {
    var data: Data? = null
    var error: Error? = Error()

    class Data {
        var uid: String? = null
        // Sent as tuid on the manager-platform calls, e.g. the manual event list.
        var token: String? = null
        var device_id: String? = null
        // "company" or "org" are the manager accounts.
        var userType: String? = null
        var username: String? = null
        var regionName: String? = null
    }
}
