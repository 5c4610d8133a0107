package com.gallaria.logistics.util

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment

/**
 * Downloads a new app build through the system DownloadManager.
 */
class DownloadManagerUtil(private val context: Context) {

    /**
     * Queues url into the app's external Downloads folder; a null or empty url does nothing.
     */
    fun download(context: Context, url: String?, title: String, version: String?) {
        if (StringUtils.empty(url)) {
            return
        }
        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle(title)
            .setDescription("v" + StringUtils.emptyStr(version))
            .setMimeType("application/vnd.android.package-archive")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalFilesDir(
                context, Environment.DIRECTORY_DOWNLOADS, title + StringUtils.emptyStr(version) + ".apk"
            )
        (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
    }
}
