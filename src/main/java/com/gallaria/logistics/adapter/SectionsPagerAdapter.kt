package com.gallaria.logistics.adapter

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.gallaria.logistics.R
import com.gallaria.logistics.fragment.PlaceholderFragment

/**
 * A [FragmentPagerAdapter] that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
class SectionsPagerAdapter(private val context: Context, fm: FragmentManager) :
    FragmentPagerAdapter(fm) {
    /**
     * Pages are numbered from 1, so position 0 yields newInstance(1).
     */
    override fun getItem(position: Int): Fragment {
        // getItem is called to instantiate the fragment for the given page.
        return PlaceholderFragment.newInstance(position + 1)
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return context.resources.getString(TAB_TITLES[position])
    }

    /**
     * Must match the length of TAB_TITLES; a larger count makes getPageTitle index past the array
     * and throw.
     */
    override fun getCount(): Int {
        // Show 4 total pages.
        return 4
    }
}

/**
 * One title per page, in page order; getPageTitle indexes this directly by position.
 */
private val TAB_TITLES = arrayOf<Int>(
    R.string.tab_text_1,
    R.string.tab_text_2,
    R.string.tab_text_3,
    R.string.tab_text_4
)
