package com.gallaria.logistics.entrty

import java.io.Serializable

/**
 * One uploaded file: code says what it shows, path is its URL.
 */
class Attachments : Serializable {
    var code: String? = null
    var path: String? = null
}
