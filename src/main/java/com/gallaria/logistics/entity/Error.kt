package com.gallaria.logistics.entity

/**
 * A code of 0 is the default when none is set. It can still be null if explicitly assigned.
 */
class Error {

    var code: Int? = 0
    var reason: String? = null
}
