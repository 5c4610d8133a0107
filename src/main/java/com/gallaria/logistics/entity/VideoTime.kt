package com.gallaria.logistics.entity

class VideoTime {
    var data: Data? = null
    var error: Error = Error()

    class Data {
        var state: Int? = 0
        // 1 when the reported tick was counted.
        var isValidTime: Int? = 0
    }
}
