/*
 * Gson model of a course list reply, with data.result holding the courses. error starts as an
 * empty Error, and duration fields default to 0.
 */
package com.gallaria.logistics.entity

class CourseEntity {
    var data: Data? = null
    var error: Error = Error()

    class Data {
        var result: List<Result>? = null
    }

    class Result {
        var id: String? = null
        var planId: String? = null
        var title: String? = null
        // "triple" courses play in the web player.
        var sourceType: String? = null
        var planDuration: Int? = 0
        var studyDuration: Int? = 0
        var duration: Int? = 0
    }
}
