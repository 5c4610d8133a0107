/*
 * Posted to the UI thread when a vehicle search returns no data, showing a short fixed toast.
 */
package com.gallaria.logistics.activitves.manager

import android.widget.Toast

class NoSearchResultRunnable(private val callback: SearchCallback) : Runnable {

    override fun run() {
        Toast.makeText(callback.activity.applicationContext, "未检索到车辆信息", Toast.LENGTH_SHORT).show()
    }
}
