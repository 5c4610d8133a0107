/*
 * Shows a short service-error toast, when run, using the activity reached through searchCallback.
 */
package com.gallaria.logistics.activitves.manager

import android.widget.Toast

//搜索失败异常提示
internal class SearchFailureToast(private val searchCallback: SearchCallback) :
    Runnable {
    override fun run() {
        Toast.makeText(searchCallback.activity.applicationContext, "服务出错啦", Toast.LENGTH_SHORT)
            .show()
    }
}
