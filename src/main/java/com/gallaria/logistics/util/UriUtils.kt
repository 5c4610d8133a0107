package com.gallaria.logistics.util

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.File

object UriUtils {

    /**
     * File path of a picked file: a file:// path as is; for content:// the MediaStore DATA column,
     * or else a copy of the content in the cache dir. "" for null or when nothing can be read.
     */
    fun getRealPathFromUri(context: Context, uri: Uri?): String {
        if (uri == null) {
            return ""
        }
        if (uri.scheme != ContentResolver.SCHEME_CONTENT) {
            return uri.path ?: ""
        }
        var name: String? = null
        context.contentResolver.query(uri, null, null, null, null)?.use {
            if (it.moveToFirst()) {
                val data = it.getColumnIndex(MediaStore.MediaColumns.DATA)
                if (data >= 0 && !StringUtils.empty(it.getString(data))) {
                    return it.getString(data)
                }
                val display = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (display >= 0) {
                    name = it.getString(display)
                }
            }
        }
        val input = context.contentResolver.openInputStream(uri) ?: return ""
        val file = File(context.cacheDir, name ?: uri.lastPathSegment?.substringAfterLast('/') ?: "file")
        input.use { source -> file.outputStream().use { source.copyTo(it) } }
        return file.path
    }
}
