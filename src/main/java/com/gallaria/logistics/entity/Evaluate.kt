/*
 * Wraps a sender's and a receiver's evaluation of an order, with both grades defaulting to 0.
 */
package com.gallaria.logistics.entity

class Evaluate {
    var data: Data? = null
        /**
         * The private setter keeps data read-only outside this class.
         */
        private set
    var error: Error = Error()

    class Data {
        var senderJudgement: String? = null
        var id: String? = null
        var images: List<String>? = null
        var orderId: String? = null
        var driverId: String? = null
        var createTime: String? = null
        var receiverJudgement: String? = null
        var senderGrade: Int? = 0
        var receiverGrade: Int? = 0

    }
}
