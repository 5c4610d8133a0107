/*
 * Holds the route path strings that ARouter uses to find screens, grouped into driver, train, tool
 * and manager pages. A screen is opened by passing the same string to ARouter, so changing a value
 * here breaks navigation unless the registration for that path changes with it.
 */
package com.gallaria.logistics.api

class ARouterImpl {

    companion object {

        /**
         * Each path starts with a slash, and ARouter treats the first segment, such as driver or
         * train, as the route group.
         */
        const val ACTIVITY_DRIVER_LOGIN = "/driver/login"

        const val ACTIVITY_DRIVER_MAIN = "/driver/main"

        const val ACTIVITY_DRIVER_USER_INFO = "/driver/user/info"

        const val ACTIVITY_DRIVER_USER_CARD = "/driver/user/card"

        const val ACTIVITY_DRIVER_USER_CARD_IDENTITY = "/driver/user/card/identity"

        const val ACTIVITY_DRIVER_USER_CARD_DRIVE = "/driver/user/card/drive"

        const val ACTIVITY_DRIVER_USER_CARD_WORK = "/driver/user/card/work"

        const val ACTIVITY_DRIVER_USER_PDF = "/driver/user/pdf"

        const val ACTIVITY_DRIVER_USER_RECORD = "/driver/user/record"

        const val ACTIVITY_DRIVER_SEARCH = "/driver/search"

        // 汽车
        const val ACTIVITY_DRIVER_VEHICLE = "/driver/vehicle"



        // train module
        const val ACTIVITY_TRAIN_MAIN = "/train/main"

        const val ACTIVITY_TRAIN_PLAN = "/train/plan"

        const val ACTIVITY_TRAIN_COURSE = "/train/course"

        const val ACTIVITY_TRAIN_VIDEO = "/train/video"

        const val ACTIVITY_TRAIN_NOVA_VIDEO = "/train/nova/video"

        const val ACTIVITY_TRAIN_PAPER = "/train/paper"

        const val ACTIVITY_TRAIN_PAPER_RESULT = "/train/paper/result"






        const val ACTIVITY_URL_CAMERA = "/tool/camera"

        const val ACTIVITY_MANAGER_LOGIN = "/manager/login"

        const val ACTIVITY_MANAGER_MAIN = "/manager/main"
    }
}
