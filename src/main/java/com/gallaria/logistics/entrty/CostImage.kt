/*
 * Response wrapper holding a list of cost entries, each with type, stage, cost text and attachment
 * strings.
 */
package com.gallaria.logistics.entrty

import java.io.Serializable

class CostImage
{
    var data: List<Data>? = null

    var error: Error? = null

    inner class Data : Serializable{
        var type: String? = null

        var stage: String? = null

        var cost: String? = null

        var attachments: List<String>? = null
    }
}
