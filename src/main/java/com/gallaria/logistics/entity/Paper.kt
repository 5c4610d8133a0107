/*
 * Models a quiz paper as nested mutable holders: Paper carries one Data or an Error, Data lists
 * its Questions, and each Question lists its Options.
 */
package com.gallaria.logistics.entity

class Paper {

    var data: Data? = null
    var error: Error? = null

    class Data {

        var type: Int = 0
        var id: String = "1"
        var name: String = ""
        /**
         * Starts as an empty list but stays nullable, so callers must still handle null if it is
         * reassigned.
         */
        var questionVos: MutableList<Question>? = ArrayList()
        var image: String = ""
        var totalPoints: String = ""
        var passPoints: String = ""
        var quizTime: Long = 0L

    }

    class Question {
        var points: Int = 0
        var id: String = ""
        var problemDescription: String = ""
        var type: String = ""
        var questionBankId: String = ""
        var options: MutableList<Option>? = ArrayList()
    }

    class Option {
        var isAnswer: Int = 0
        var id: String = ""
        var questionId: String = ""
        var tabControl: String = ""
        var optionDescription: String = ""
    }
}
