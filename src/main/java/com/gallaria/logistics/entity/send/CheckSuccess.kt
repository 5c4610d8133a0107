/*
 * Check reply whose vals are fixed at construction; only checkLogId can change.
 */
package com.gallaria.logistics.entity.send

import com.gallaria.logistics.entity.Error

class CheckSuccess {
    val error: Error = Error()

    val data: Data = Data()

    class Data {
        var checkLogId: String = ""
    }
}
