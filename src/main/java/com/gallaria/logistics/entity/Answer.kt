/*
 * Models a submitted answer sheet: start and end time, total score, plan and paper ids, and one
 * QuestionAnswer per answered question.
 */
package com.gallaria.logistics.entity

class Answer {
    var startTime: String? = ""
    var endTime: String? = ""
    var score: String? = ""
    var planId: String? = ""
    var paperId: String? = ""
    var answer:MutableList<QuestionAnswer>? =ArrayList()

    class QuestionAnswer {
        var score: Int = 0
        var questionId: String = ""
        var option: String = ""
        var trueAnswer: String = ""
    }
}
