/*
 * Shows one tab of training plans as a list, filtered by a plan state derived from the tab's
 * section number. newInstance stores that number in the arguments, and onViewCreated turns it into
 * the state filter, wires the adapter, registers with EventBus and starts a load.
 * loadTrainingPlans sends an asynchronous OkHttp GET, parses the body with Gson into Study, and
 * switches the MultiStateView to content, empty or error on the UI thread. DateEvent and ExamEvent
 * rerun the same load with the current filter fields.
 */
@file:Suppress("DEPRECATION_ERROR")
package com.gallaria.logistics.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.gallaria.logistics.R
import com.gallaria.logistics.activitves.StartStudyActivity
import com.gallaria.logistics.adapter.StudyAdapter
import com.gallaria.logistics.api.Api
import com.gallaria.logistics.entity.Study
import com.gallaria.logistics.event.DateEvent
import com.gallaria.logistics.event.ExamEvent
import com.gallaria.logistics.util.HttpUtils
import com.gallaria.logistics.widget.MultiStateView

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PlaceholderFragment : Fragment() {
    private lateinit var pageViewModel: PageViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fallback of 1 applies only when arguments is null. A bundle without the key gives
        // getInt's default of 0.
        pageViewModel = ViewModelProviders.of(this).get(PageViewModel::class.java).apply {
            setIndex(arguments?.getInt(ARG_SECTION_NUMBER) ?: 1)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_study_tab, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // This pairs with the register call in onViewCreated. EventBus refuses a second register
        // of the same subscriber, so a recreated view can register again only because this ran
        // first.
        EventBus.getDefault().unregister(this)
    }

    private var mAdapter: StudyAdapter? = null
    /**
     * The adapter built in onViewCreated holds this same list object. Responses change its
     * contents in place on the UI thread rather than assigning a new list.
     */
    var mData: MutableList<Study.Result>? = arrayListOf()
    var state: String = ""
    /**
     * startTime and endTime go into the query string unchanged. While they are empty, the query
     * carries startTime=&endTime=.
     */
    var startTime: String = ""
    var endTime: String = ""
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mAdapter = StudyAdapter(activity, mData)

        mAdapter?.setOnItemClickLitener(object : StudyAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                // An item with userState 3 and isRemedy 0 gets only a toast. Every other item,
                // including userState 3 with any other isRemedy, opens StartStudyActivity with the
                // item under the extra key "study".
                if (mData?.get(position)?.userState == 3) {
                    if (mData?.get(position)?.isRemedy == 0) {
                        Toast.makeText(activity?.applicationContext, "已过期", Toast.LENGTH_SHORT).show()
                        return
                    }
                }
                startActivity(Intent(activity, StartStudyActivity::class.java).putExtra("study", mData?.get(position)))
            }

            override fun onItemLongClick(view: View, position: Int) {

            }
        })

        requireView().findViewById<RecyclerView>(R.id.rv_study).setAdapter(mAdapter)
        requireView().findViewById<RecyclerView>(R.id.rv_study).layoutManager = LinearLayoutManager(activity)

        // Map the tab's section number to the plan state filter
        if (arguments != null && arguments?.getInt(ARG_SECTION_NUMBER) == 1) {
            // Sections 1 to 4 map to state "", "1", "2" and "3". Any other number leaves state at
            // its initial empty string, which behaves the same as section 1.
            state = ""
        } else if (arguments != null && arguments?.getInt(ARG_SECTION_NUMBER) == 2) {
            state = "1"

        } else if (arguments != null && arguments?.getInt(ARG_SECTION_NUMBER) == 3) {
            state = "2"

        } else if (arguments != null && arguments?.getInt(ARG_SECTION_NUMBER) == 4) {
            state = "3"
        }

        // Registration here pairs with the unregister in onDestroyView, so each view lifetime
        // registers once. Sticky events already posted are delivered during this call, after
        // state has been set.
        EventBus.getDefault().register(this)

        loadTrainingPlans(state,startTime,endTime)
    }


    /**
     * The query is built from the parameters, not the fields. For example, state "2" with empty
     * times gives ?state=2&page=1&size=1000&startTime=&endTime=, followed by whatever
     * HttpUtils.doGet() appends.
     */
    internal fun loadTrainingPlans(state: String, start: String, end: String) {


        val client = OkHttpClient()
        val request = Request.Builder()
                .url(Api.API_TRAINING_PLAN + "?state=" + state + "&page=1&size=1000" + "&startTime=" + start + "&endTime=" + end + HttpUtils.doGet())
                .get()
                .build()

        // enqueue returns at once and both callbacks run off the main thread. That is why every UI
        // change below goes through runOnUiThread.
        client.newCall(request).enqueue(object : Callback {
            // A network failure only shows a toast. The MultiStateView keeps whatever state it had
            // before.
            override fun onFailure(call: Call, e: IOException) {
                if (activity != null) {
                    activity!!.runOnUiThread(Runnable {
                        Toast.makeText(activity?.applicationContext, "服务出错啦", Toast.LENGTH_SHORT).show()
                    })
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // OkHttp calls this on a background thread, so the response is dropped once the
                // fragment is detached or its activity is finishing; a view gone meanwhile (the tab
                // paged away) only has its list data refreshed.
                if (activity == null || activity!!.isFinishing()) {
                    return
                }
                if (response.isSuccessful) {
                    // string() reads the whole body and can be called only once per response.
                    var body = response.body()!!.string()

                    val study: Study = Gson().fromJson(body, Study::class.java)

                    // A missing data or result object leads to the empty state, not the error
                    // state.
                    var data: List<Study.Result>? = study?.data?.result

                    if (data != null) {
                        if (activity != null) {
                            activity!!.runOnUiThread(Runnable {
                                view?.findViewById<MultiStateView>(R.id.ms_view)?.viewState = MultiStateView.ViewState.CONTENT
                                mData?.clear()
                                mData?.addAll(study.data!!.result!!)
                                mAdapter?.notifyDataSetChanged()
                            })
                        }
                    } else {
                        if (activity != null) {
                            activity!!.runOnUiThread(Runnable {
                                view?.findViewById<MultiStateView>(R.id.ms_view)?.viewState = MultiStateView.ViewState.EMPTY
                                // The retry on the empty image reuses the state, start and end
                                // captured by this call, not the fields as they are at click time.
                                view?.findViewById<MultiStateView>(R.id.ms_view)?.findViewById<ImageView>(R.id.iv_empty)?.setOnClickListener(object : View.OnClickListener {
                                    override fun onClick(v: View) {
                                        loadTrainingPlans(state, start, end)
                                    }
                                })

                            })

                        }

                    }

                } else {
                    // Any unsuccessful status shows the error state along with the same toast used
                    // for network failures.
                    if (activity != null) {
                        activity!!.runOnUiThread(Runnable {
                            view?.findViewById<MultiStateView>(R.id.ms_view)?.viewState = MultiStateView.ViewState.ERROR
                            Toast.makeText(activity?.applicationContext, "服务出错啦", Toast.LENGTH_SHORT).show()
                        })
                    }
                }
            }
        })
    }

    /**
     * Because this is sticky, a DateEvent already posted is delivered during register. A new view
     * then starts one load from here and another from the direct call after register. The event's
     * contents are never read.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(event: DateEvent) {
        loadTrainingPlans(state, startTime, endTime)
    }

    /**
     * This behaves like onEvent for ExamEvent. With both sticky events present, a new view starts
     * three loads, and each rewrites the list when it returns.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onExamEvent(event: ExamEvent) {
        loadTrainingPlans(state, startTime, endTime)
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
            // This is the only shown place that sets ARG_SECTION_NUMBER. It runs on the fresh
            // instance before anything can attach it.
            return PlaceholderFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_SECTION_NUMBER, sectionNumber)
                }
            }
        }


    }
}
