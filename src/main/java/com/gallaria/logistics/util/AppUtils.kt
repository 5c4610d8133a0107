package com.gallaria.logistics.util

import android.content.Context
import android.content.pm.PackageManager

object AppUtils {

    /**
     * The installed build's versionCode, compared with Update.Data.code.
     */
    @Suppress("DEPRECATION")
    fun getAppVersionCode(context: Context): Int =
        context.packageManager.getPackageInfo(context.packageName, 0).versionCode

    fun getAppVersionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    /**
     * True when the package (e.g. "com.tencent.mm") is installed.
     */
    fun isAvilible(context: Context, packageName: String): Boolean = try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
