/*
 * Response holder with a list of Attachments and an error slot.
 */
package com.gallaria.logistics.entity

class UserRecord {

    var data: MutableList<Attachments>? = null
    var error: Error? = null
}
