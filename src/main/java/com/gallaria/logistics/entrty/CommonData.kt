/*
 * Response wrapper whose data payload is one string, paired with an error.
 */
package com.gallaria.logistics.entrty

class CommonData
{
    var data: String? = null

    var error: Error? = null
}
