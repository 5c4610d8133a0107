/*
 * Serializable record of a text-to-speech notice, with event, company and vehicle ids.
 */
package com.gallaria.logistics.entity.send

import java.io.Serializable

class TTS: Serializable {
    private val serialVersionUID: Long = 1L
    var id: String? = ""
      var operateUser:Long? = null
        /**
         * Can be read from outside but only set inside this class.
         */
        private set
    var notifyType: String? = null
    var eventLogId: String? = ""
    var eventCode: String? = ""
    var ttsContext: String? = ""
    /**
     * Private vals like this one keep their initial values.
     */
    private val driverId: Long? = 0
    var companyId: String? = ""
    var vehicleId: String? = ""
    private var sendResult: String? = null
    private var operateTime: Long? = null
    private val sendContent: String = ""
    var operateType: String? = ""
}
