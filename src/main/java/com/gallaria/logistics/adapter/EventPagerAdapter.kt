/*
 * Supplies five pager tabs, each an EventGradeFragment built with a 1-based index (tab 0 gets 1),
 * with titles taken from TAB_TITLES.
 */
package com.gallaria.logistics.adapter

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.gallaria.logistics.activitves.manager.fragment.EventGradeFragment

/**
 * 申诉tab适配器
 */
class EventPagerAdapter(private val context: Context, fm: FragmentManager) : FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): androidx.fragment.app.Fragment {
        return EventGradeFragment.newInstance(position + 1)
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return TAB_TITLES[position]
    }

    override fun getCount(): Int {
        // Must equal the size of TAB_TITLES (5), because getPageTitle indexes that array directly.
        return 5
    }
}

private val TAB_TITLES = arrayOf(
        "未申诉",
        "已申诉",
        "不能申诉",
        "不通过",
        "已处理"
)
