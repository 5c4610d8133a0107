/*
 * Wraps a response whose payload is a single nullable string plus an error.
 */
package com.gallaria.logistics.entity

class CommonData {
    var data:String?=null
    var error: Error = Error()
}
