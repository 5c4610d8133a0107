package com.gallaria.logistics.entrty

import com.google.gson.annotations.SerializedName

class WeixinPay {
    var appId: String? = null
    var partnerId: String? = null
    // "package" is a Kotlin keyword.
    @SerializedName("package")
    var packageX: String? = null
    var noncestr: String? = null
    var timeStamp: String? = null
    var prepayId: String? = null
    var sign: String? = null
}
