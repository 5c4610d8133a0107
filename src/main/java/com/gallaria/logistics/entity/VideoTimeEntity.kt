/*
 * Serializable study-plan reply. Data holds the exam flags and a Plan with planned and studied
 * durations.
 */
package com.gallaria.logistics.entity

import java.io.Serializable

class VideoTimeEntity : Serializable {
    /**
     * Starts non-null, while data stays null until it is set.
     */
    var error: Error = Error()
    var data: Data? = null

    class Data : Serializable {
        var userPlan: Plan? = null
        var isExam:Boolean? = false
        var isPassed:Boolean? = false


    }

    class Plan : Serializable {
        var id:String?= ""
        var planId:String?= ""
        var userId:String?= ""
        var planDuration:Int?= 0//计划课程时长
        var studyDuration:Int?= 0//计划课程学习时长
        var state:Int?= 0
        var isSign:Int?= 0
    }
}
