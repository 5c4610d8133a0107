package com.gallaria.logistics.entrty

/**
 * One uploaded file: code says what it shows, path is its URL.
 */
class Attachments {
    var code: String? = null
    var path: String? = null
}
