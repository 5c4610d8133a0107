/*
 * Shown on the UI thread when the search request fails before any response arrives.
 */
package com.gallaria.logistics.activitves.manager

import android.widget.Toast

class SearchFailureRunnable(private val callback: SearchCallback) : Runnable {

    override fun run() {
        Toast.makeText(callback.activity.applicationContext, "服务出错啦", Toast.LENGTH_SHORT).show()
    }
}
