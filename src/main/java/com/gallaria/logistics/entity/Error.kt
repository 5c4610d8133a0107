/*
 * Error shape shared by replies: a numeric code and a reason text.
 */
package com.gallaria.logistics.entity

import java.io.Serializable

class Error : Serializable {

    var code: Int? = 0
    var reason: String? = null
}
