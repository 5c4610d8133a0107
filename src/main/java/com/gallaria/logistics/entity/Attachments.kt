package com.gallaria.logistics.entity

import java.io.Serializable

/**
 * One uploaded file: code says what it shows (e.g. "5" head photo), path is its URL.
 */
class Attachments : Serializable {
    /**
     * Kept as a string, so lookups compare with "9", not 9.
     */
    var code: String? = null
    var path: String? = null
}
