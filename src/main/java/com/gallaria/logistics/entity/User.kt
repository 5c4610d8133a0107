/*
 * Gson model of the user reply. UserInfo carries profile and contact fields plus attachments, the
 * uploaded files looked up by their code.
 */
package com.gallaria.logistics.entity

/**
 * /user/info reply, stored as raw JSON under "user".
 */
class User {
    var data: UserInfo? = null
    var error: Error? = Error()

    class UserInfo {
        var id: String? = null
        var name: String? = null
        var companyName: String? = null
        var logo: String? = null
        var sex: String? = null
        var telephone: String? = null
        var birthDate: String? = null
        var mainBusiness: String? = null
        var email: String? = null
        var registerAddress: String? = null
        var relativesName: String? = null
        var relativesPhone: String? = null
        var device_id: String? = null
        // Null when the reply has none, so readers must handle both null and an empty list.
        var attachments: List<Attachments>? = null
    }
}
