/*
 * Pairs an optional Error with one rating record of sender and receiver grades, judgement texts
 * and image strings.
 */
package com.gallaria.logistics.entrty

class Evaluate {

    var error: Error? = null
    var data: Data? = null
        /**
         * Only code inside Evaluate can assign data; other code can only read it.
         */
        private set

    class Data {

        var id: String? = null
        var orderId: String? = null
        var driverId: String? = null
        var senderGrade: Int? = 0
        var receiverGrade: Int? = 0
        var senderJudgement: String? = null
        var receiverJudgement: String? = null
        var createTime: String? = null
        var images: List<String>? = null
    }
}
