/*
 * Shows the salary detail screen: inflates activity_salary and sets its title, with no data
 * loading or listeners.
 */
package com.gallaria.logistics.activitves

import android.os.Bundle
import com.gallaria.logistics.R
import com.gallaria.logistics.base.BaseActivity

class SalaryActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_salary)
        showTitle("工资详细")

    }
}
