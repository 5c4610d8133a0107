package com.gallaria.logistics.entity

/**
 * One uploaded file: code says what it shows (e.g. "5" head photo), path is its URL.
 */
class Attachments {
    var code: String? = null
    var path: String? = null
}
