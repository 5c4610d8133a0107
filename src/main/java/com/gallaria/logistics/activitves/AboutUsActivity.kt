/*
 * Shows a static about screen with the app label from the package manager and the version name
 * prefixed with "v". A version name "1.2.0" is shown as "v1.2.0". Both values are read once, when
 * the activity is created.
 */
package com.gallaria.logistics.activitves

import android.os.Bundle
import android.widget.TextView
import com.gallaria.logistics.R
import com.gallaria.logistics.base.BaseActivity
import com.gallaria.logistics.util.AppUtils

/**
 * 关于我们: the app name and the installed version.
 */
class AboutUsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_us)
        showTitle("关于我们")
        findViewById<TextView>(R.id.tv_app_name).text = applicationInfo.loadLabel(packageManager)
        findViewById<TextView>(R.id.tv_version).text = "v" + AppUtils.getAppVersionName(applicationContext)
    }
}
