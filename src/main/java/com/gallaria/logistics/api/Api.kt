/*
 * Builds full endpoint URLs for the training features by appending fixed paths to
 * Constant.getServerPath(). Each value is computed once, when the companion object is first used,
 * so the server path in effect at that moment stays fixed for the rest of the process.
 */
package com.gallaria.logistics.api

import com.gallaria.logistics.config.Constant

class Api {

    companion object {


        /**
         * 学生端学习总时长
         */
        val API_TRAINING_PLAN_STUDY_DURATION = Constant.getServerPath() + "/plan/getUserPlanStudyDuration"


        val API_TRAINING_TOKEN = Constant.getServerPath() + "/course/getT"

        val API_TRAINING_PLAN = Constant.getServerPath() + "/plan/getUserPlan"

        val API_TRAINING_COURSE = Constant.getServerPath() + "/course/getUserPlanCourse"

        /**
         * 每天的课程列表
         */
        val API_TRAINING_LESSON = Constant.getServerPath() + "/course/getUserCourseLesson"


        val API_TRAINING_UPDATE_VIDEO_TIME = Constant.getServerPath() + "/course/updateWatchTime"



        /**
         * 获取服务器的 sign
         */
        val API_TRAINING_VIDEO_SIGN = Constant.getServerPath() + "/course/lessonSing"

        /**
         * 获取学习的 封面
         */
        val API_TRAINING_MAIN = Constant.getServerPath() + "/plan/getPlanCover"



        /**
         * Uses the same path as API_TRAINING_LESSON, so both names reach one endpoint.
         */
        val API_EXAM_INFO = Constant.getServerPath() + "/course/getUserCourseLesson"

    }
}
