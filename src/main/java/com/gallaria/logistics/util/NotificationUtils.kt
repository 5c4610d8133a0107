package com.gallaria.logistics.util

import android.content.Context
import androidx.core.app.NotificationManagerCompat

object NotificationUtils {

    fun checkNotifySetting(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()
}
