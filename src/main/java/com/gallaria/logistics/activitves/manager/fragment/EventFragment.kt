/*
 * Hosts a tab strip over a view pager whose pages come from EventPagerAdapter. The adapter gets
 * the child fragment manager, so its pages live inside this fragment. The tabs take their titles
 * from the adapter.
 */
package com.gallaria.logistics.activitves.manager.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.gallaria.logistics.R
import com.gallaria.logistics.adapter.EventPagerAdapter
import com.google.android.material.tabs.TabLayout

/**
 * 事件审核 tab: one EventGradeFragment page per audit state.
 */
class EventFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_event, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val viewPager = view.findViewById<ViewPager>(R.id.vp_event)
        // The child fragment manager is used because the pages are nested in this fragment.
        viewPager.adapter = EventPagerAdapter(requireContext(), childFragmentManager)
        view.findViewById<TabLayout>(R.id.tab_event).setupWithViewPager(viewPager)
    }
}
