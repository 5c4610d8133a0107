/*
 * On the UI thread, asks the activity to update only when the server's version code is strictly
 * higher than the installed one.
 */
package com.gallaria.logistics.activitves.manager

import com.gallaria.logistics.entity.Update
import com.gallaria.logistics.util.AppUtils

class UpdateAvailableRunnable(
    private val callback: UpdateCallback,
    private val update: Update
) : Runnable {

    override fun run() {
        if (update.data!!.code!! > AppUtils.getAppVersionCode(callback.activity.applicationContext)) {
            callback.activity.updateAppVersion(update.data!!)
        }
    }
}
