package com.gallaria.logistics.entity

import com.google.gson.annotations.SerializedName

/**
 * /course/getUserCourseLesson reply: data.page.result holds the lessons of one course.
 */
class VideoEntity {
    var data: Data? = null
    /**
     * Starts as a code-0 Error, which stays when the reply has no error key.
     */
    var error: Error = Error()

    class Data {
        var page: Page? = null
        // Non-null: RefreshVideoCallback assigns them straight to Boolean vars.
        var isExam: Boolean = false
        // Like isExam, an absent key reads as false.
        var isPassed: Boolean = false
        var userPlan: VideoTimeEntity.Plan? = null
    }

    class Page {
        var result: MutableList<Video>? = null
    }

    class Video {
        var id: String? = null
        var title: String? = null
        var lessonId: String? = null
        var planId: String? = null
        var token: String? = null
        var sourceType: String? = null
        // "video", "pdf" or "word".
        var lessonType: String? = null
        var watchDuration: Int? = 0
        var duration: Int? = 0
        var waCount: Int? = 0
        // Face checks for this lesson; 0 means none.
        var rzCount: Int? = 0

        /**
         * Without this annotation Gson would look for a key named sign.
         */
        @SerializedName("isSign")
        private var sign: Int? = 0

        /**
         * 1 when the lesson is signed. Called as a method, so the JSON key maps to a private field.
         */
        fun isSign(): Int = sign ?: 0
    }
}
