package com.gallaria.logistics.office

import android.content.Context
import java.io.File

object StorageUtils {

    /**
     * The "temp" folder under the cache dir, created if missing.
     */
    fun getTempDir(context: Context): File {
        val dir = File(context.cacheDir, "temp")
        dir.mkdirs()
        return dir
    }
}
