package com.gallaria.logistics.util

import android.content.Context
import com.umeng.message.entity.UMessage

/**
 * The unread count for the launcher badge. Launcher badges are device specific, so only the count
 * is kept here.
 */
object BadgeUtils {

    @JvmField
    var count: Int = 0

    fun setCount(count: Int, context: Context) {
        this.count = count
    }

    fun setNotificationBadge(count: Int, context: Context, message: UMessage) {
        setCount(count, context)
    }
}
