/*
 * Holds a single study record in a Data instance created up front, so data stays non-null until
 * something assigns null.
 */
package com.gallaria.logistics.entity

class StudyEntitiy {


    var error: Error? = null
    var data: Data? = Data()


    class Data {
        var id: String? = ""
        var name: String? = ""
        var startTime: Long? = 0
        var endTime: Long? = 0
        var userState: Int = 0
        var type: String? = ""
        var planDuration: Int? = 0
        var studyDuration: Int? = 0
        var takeCount: Int? = 0
        // A text flag rather than a Boolean, unlike Study.Result.
        var isExam: String? = "否"
        var studyMode: String? = ""
        var payMode: String? = ""
        var isRemedy: Int? = 0
        var companyId: String? = ""

    }
}
