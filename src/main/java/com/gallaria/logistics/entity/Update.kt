package com.gallaria.logistics.entity

class Update {
    var data: Data? = null
    var error: Error = Error()

    class Data {
        // Compared with AppUtils.getAppVersionCode; a higher code means a newer build.
        var code: Int? = 0
        // Nullable: an explicit JSON null leaves null, so compare with == true.
        var forceUpdate: Boolean? = false
        var version: String? = null
        var modification: String? = null
        var updateUrl: String? = null
    }
}
