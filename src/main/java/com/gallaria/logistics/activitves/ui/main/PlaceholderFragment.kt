package com.gallaria.logistics.activitves.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gallaria.logistics.R
import com.gallaria.logistics.adapter.StudyAdapter
import com.gallaria.logistics.entrty.Study

/**
 * A placeholder fragment containing a simple view.
 */
class PlaceholderFragment : Fragment() {

    private lateinit var pageViewModel: PageViewModel
    var mData: MutableList<Study.Data>? = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pageViewModel = ViewModelProviders.of(this).get(PageViewModel::class.java)
        // A missing arguments bundle falls back to section 1, while a bundle lacking the key
        // yields 0 from getInt.
        pageViewModel.setIndex(arguments?.getInt(ARG_SECTION_NUMBER) ?: 1)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_study_tab, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The list is refilled on every onViewCreated, so recreating the view without recreating
        // the fragment shows the same three rows again.
        mData!!.clear()
        mData!!.add(Study.Data().apply {
            count = "2"
            title = "2020年一月安全学习"
        })
        // These rows are default-constructed, so their count and title are whatever Study.Data
        // leaves unset.
        mData!!.add(Study.Data())
        mData!!.add(Study.Data())
        // The adapter holds mData itself, so later changes to this list reach the adapter only
        // after a notify call.
        requireView().findViewById<RecyclerView>(R.id.rv_study).adapter = StudyAdapter(activity, mData)
        requireView().findViewById<RecyclerView>(R.id.rv_study).layoutManager = LinearLayoutManager(activity)
    }

    companion object {
        /**
         * The fragment argument representing the section number for a fragment.
         */
        private const val ARG_SECTION_NUMBER = "section_number"

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        @JvmStatic
        fun newInstance(sectionNumber: Int): PlaceholderFragment {
            // Passing the section through arguments lets the framework restore it when it
            // recreates the fragment.
            return PlaceholderFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_SECTION_NUMBER, sectionNumber)
                }
            }
        }
    }
}
