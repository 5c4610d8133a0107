/*
 * Token reply that inherits its error part from BaseBean. Its data starts as an empty
 * VideoTokenData.
 */
package com.gallaria.logistics.entity

import com.gallaria.logistics.entity.base.BaseBean

class VideoTokenBean : BaseBean() {
    var data = VideoTokenData()
    class VideoTokenData {
        var msg: String = ""
        var sourceType: String = ""
        var token: String = ""
        var lessonType: String = ""
    }
}
