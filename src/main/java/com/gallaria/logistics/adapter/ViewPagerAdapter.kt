/*
 * Pages a fixed list of prebuilt views. Each page's key object is its own view, added on
 * instantiate and removed on destroy.
 */
package com.gallaria.logistics.adapter

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter

/** One page per view of the given list. */
class ViewPagerAdapter(private val views: ArrayList<View>) : PagerAdapter() {
    override fun getCount() = views.size

    /**
     * Identity check, because instantiateItem returns the view itself as the key.
     */
    override fun isViewFromObject(view: View, `object`: Any) = view === `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        container.addView(views[position])
        return views[position]
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
