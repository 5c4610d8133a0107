/*
 * Shows the vehicle events for one audit-state tab, filtered by event type and vehicle number, and
 * opens an audit screen for the event the user taps. Once the views are bound, the fragment loads
 * the event types into a spinner and fetches the event list. Pull-to-refresh, the search button
 * and an AuditEvent from EventBus each fetch the list again. Both requests read the login token
 * from shared preferences and send it as the tuid query parameter. OkHttp delivers its responses
 * on a background thread, so every view change is posted through HandlerUtils.runOnUiThread.
 */
@file:Suppress("DEPRECATION_ERROR")
package com.gallaria.logistics.activitves.manager.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alibaba.security.biometrics.util.HandlerUtils
import com.google.gson.Gson
import com.gallaria.logistics.R
import com.gallaria.logistics.activitves.manager.EventAuditActivity
import com.gallaria.logistics.adapter.EventTypeAdapter
import com.gallaria.logistics.adapter.VehicleEventAdapter
import com.gallaria.logistics.config.Constant
import com.gallaria.logistics.entity.EventType
import com.gallaria.logistics.entity.Login
import com.gallaria.logistics.entity.VehicleEventInfo
import com.gallaria.logistics.entity.send.SendAuditParam
import com.gallaria.logistics.event.AuditEvent
import com.gallaria.logistics.fragment.PageViewModel
import com.gallaria.logistics.util.SharedPreferencesUtils
import com.gallaria.logistics.util.TimeUtils
import com.gallaria.logistics.widget.MultiStateView
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.IOException
import java.util.Calendar
import java.util.concurrent.TimeUnit

class EventGradeFragment : Fragment() {

    private var pageViewModel: PageViewModel? = null
    private var param1: String? = null
    private var param2: String? = null
    /**
     * Filled by eventTypeInfo; spinner positions index straight into its data list, which includes
     * the entry inserted at position 0.
     */
    var eventTypes: EventType? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var spEventType: Spinner? = null
    private var mMultiStateView: MultiStateView? = null
    private var rvEvent: RecyclerView? = null
    private var mVehicleNumber: EditText? = null

    /**
     * Stays empty until the user picks a spinner item, so the first fetch sends an empty
     * eventCode.
     */
    var selectedEventCode = ""
    /**
     * One instance is reused across fetches; eventData overwrites every field it sets before each
     * request.
     */
    var auditParam = SendAuditParam()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The ViewModel index falls back to 1 when no section number was passed.
        pageViewModel = ViewModelProviders.of(this).get(PageViewModel::class.java).apply {
            setIndex(arguments?.getInt(ARG_SECTION_NUMBER) ?: 1)
        }

        // newInstance only puts the section number, so both params stay null for fragments created
        // through it.
        arguments?.let {
            param1 = it.getString("param1")
            param2 = it.getString("param2")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_event_grade, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        swipeRefreshLayout = view.findViewById(R.id.sl_refresh_event)
        mMultiStateView = view.findViewById(R.id.ms_view_event)
        spEventType = view.findViewById(R.id.sp_event_type)
        rvEvent = view.findViewById(R.id.rv_event)
        mVehicleNumber = view.findViewById(R.id.et_filter)

        // A pull sets the spinner showing and starts a fetch; each response path clears it again.
        swipeRefreshLayout!!.setOnRefreshListener {
            swipeRefreshLayout!!.isRefreshing = true
            eventData()
        }

        requireView().findViewById<TextView>(R.id.btn_search).setOnClickListener {
            eventData()
        }
        // The spinner adapter is built from eventTypes.data after the insert at index 0, so
        // position and list index match.
        spEventType!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (eventTypes != null) {
                    selectedEventCode = eventTypes!!.data!![position].eventCode!!

                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        // Both requests run asynchronously and may finish in either order, so the first list fetch
        // does not wait for the spinner to fill.
        eventTypeInfo()
        eventData()
        // The subscription is sticky, so an AuditEvent posted earlier is delivered on registration
        // and starts one more fetch.
        EventBus.getDefault().register(this)
    }

    /**
     * Builds the filter from the tab, the date range, the vehicle-number box and the selected
     * event code, and posts it as JSON. It then fills the list or shows the empty state.
     */
    private fun eventData() {

        // A new client is built on each call, with a 10-second connect timeout and a 20-second
        // read timeout.
        val mOkHttpClient = OkHttpClient().newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build()
        val builder: Request.Builder = Request.Builder()

        val currentTime = TimeUtils.getNowTimeString("yyyy-MM-dd HH:mm:ss")

        // Query range: from the start of yesterday until now
        val date = Calendar.getInstance()
        // Example: run at 09:30 on day D, the range is day D-1 at 00:00:00 through day D at
        // 09:30:00.
        date.add(Calendar.DATE, -1)
        val yesterday = date.time

        auditParam.offset = 0
        // Always asks for a single page of up to 1000 rows from offset 0, so no paging happens.
        auditParam.pageSize = 1000
        auditParam.endTime = currentTime
        auditParam.startTime = TimeUtils.date2String(yesterday, "yyyy-MM-dd") + " 00:00:00"

        // Tabs 1 to 4 map to states "00" to "03". Any other section number, including no arguments
        // at all (getInt on a null bundle yields null), sends the combined "10,11,12,13".
        if (arguments?.getInt(ARG_SECTION_NUMBER) == 1) {
            auditParam.state = "00"
        } else if (arguments?.getInt(ARG_SECTION_NUMBER) == 2) {
            auditParam.state = "01"
        } else if (arguments?.getInt(ARG_SECTION_NUMBER) == 3) {
            auditParam.state = "02"
        } else if (arguments?.getInt(ARG_SECTION_NUMBER) == 4) {
            auditParam.state = "03"
        } else {
            auditParam.state = "10,11,12,13"
        }
        // Surrounding whitespace is trimmed, so a box holding only spaces sends an empty vehicle
        // number.
        auditParam.vehicleNumber = mVehicleNumber!!.text.toString().trim()
        auditParam.eventCode = selectedEventCode


        val JSON: MediaType? = MediaType.parse("application/json; charset=utf-8")
        val body: RequestBody = RequestBody.create(JSON, Gson().toJson(auditParam))

        // The token comes from the "login" JSON stored under "nova_manager" and is appended as the
        // tuid query parameter.
        val request: Request = builder

                .url(Constant.getManagerServerPath() + "/event/handle/company/find?tuid=" + Gson().fromJson(SharedPreferencesUtils("nova_manager").getString("login"), Login::class.java).data!!.token)
                .post(body)
                .build()
        mOkHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                HandlerUtils.runOnUiThread {
                    swipeRefreshLayout!!.isRefreshing = false
                    mMultiStateView?.setViewState(MultiStateView.ViewState.EMPTY)
                    // The lambda returns without a toast when the fragment has no context, such as
                    // after it is detached.
                    Toast.makeText(context?.applicationContext ?: return@runOnUiThread, "服务出错啦", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    val results = response.body()!!.string()
                    var eventInfo: VehicleEventInfo? = Gson().fromJson(results, VehicleEventInfo::class.java)

                    // A body with null rows and a body with an empty list both show the EMPTY
                    // state.
                    if (eventInfo?.rows == null || eventInfo?.rows?.size == 0) {
                        HandlerUtils.runOnUiThread {
                            swipeRefreshLayout!!.isRefreshing = false
                            mMultiStateView?.setViewState(MultiStateView.ViewState.EMPTY)
                        }
                    } else {

                        HandlerUtils.runOnUiThread {
                            mMultiStateView?.setViewState(MultiStateView.ViewState.CONTENT)
                            swipeRefreshLayout!!.isRefreshing = false
                            // A new adapter is built for every successful fetch. The update is
                            // skipped when the fragment is no longer attached to an activity.
                            val vehicleEventAdapter = VehicleEventAdapter(activity ?: return@runOnUiThread, eventInfo!!.rows!!)
                            rvEvent!!.setAdapter(vehicleEventAdapter)
                            rvEvent!!.setLayoutManager(LinearLayoutManager(requireActivity()))
                            rvEvent!!.visibility = View.VISIBLE
                            vehicleEventAdapter.setOnItemClickListener(object : VehicleEventAdapter.OnItemClickListener {
                                override fun onItemClick(view: View, position: Int) {
                                    // Passes the tapped row's log id, handle id, start time and
                                    // duration, plus this tab's section number as "state".
                                    startActivity(Intent(requireContext(), EventAuditActivity::class.java)
                                            .putExtra("id", eventInfo.rows!!.get(position).eventLogId)
                                            .putExtra("eventHandleId", eventInfo.rows!!.get(position).eventHandleId)
                                            .putExtra("state", arguments?.getInt(ARG_SECTION_NUMBER))
                                            .putExtra("time", eventInfo.rows!!.get(position).startTime)
                                            .putExtra("duration", eventInfo.rows!!.get(position).duration))
                                }

                                override fun onItemLongClick(view: View, position: Int) {

                                }
                            })
                        }

                    }
                } else {
                    // Non-2xx responses get the same empty state and error toast as network
                    // failures.
                    HandlerUtils.runOnUiThread {
                        mMultiStateView?.setViewState(MultiStateView.ViewState.EMPTY)
                        swipeRefreshLayout!!.isRefreshing = false
                        Toast.makeText(context?.applicationContext ?: return@runOnUiThread, "服务出错啦", Toast.LENGTH_SHORT).show()
                    }

                }
            }


        })


    }


    /**
     * Loads the event types into the spinner. On failure only a toast is shown, and
     * selectedEventCode stays empty.
     */
    private fun eventTypeInfo() {
        val mOkHttpClient = OkHttpClient()
        val builder = Request.Builder()
        val request: Request = builder

                .url(Constant.getManagerServerPath() + "/event/review/find/events?tuid=" + Gson().fromJson(SharedPreferencesUtils("nova_manager").getString("login"), Login::class.java).data!!.token)
                .get()
                .build()
        mOkHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                HandlerUtils.runOnUiThread {
                    Toast.makeText(context ?: return@runOnUiThread, "服务出错啦", Toast.LENGTH_SHORT).show()
                }

            }

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {

                    val result = response.body()!!.string()
                    // Stored in the field before the null check, so the spinner listener sees this
                    // result even if data is null.
                    eventTypes = Gson().fromJson(result, EventType::class.java)
                    if (eventTypes!!.data != null) {

                        HandlerUtils.runOnUiThread {
                            val data = EventType.Data()
                            data.eventName = "全部"
                            // A name-only entry is prepended on the UI thread, so spinner position
                            // 0 is this entry rather than a server type.
                            eventTypes!!.data!!.add(0, data)
                            spEventType!!.adapter = EventTypeAdapter(activity ?: return@runOnUiThread, eventTypes!!.data!!)
                        }
                    } else {
                        HandlerUtils.runOnUiThread {
                            // When data is null, the toast shows the error reason the server
                            // returned.
                            Toast.makeText(context ?: return@runOnUiThread, "" + eventTypes!!.error?.reason, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        })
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
        fun newInstance(sectionNumber: Int): EventGradeFragment {
            // Only the section number is stored; eventData and the item click read it again from
            // arguments each time.
            return EventGradeFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_SECTION_NUMBER, sectionNumber)
                }
            }
        }
    }

    /**
     * Runs on the main thread, so eventData can read the EditText directly.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onAuditEvent(event: AuditEvent) {
        eventData()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the register call in onViewCreated, so each view lifecycle registers exactly
        // once.
        EventBus.getDefault().unregister(this)
    }
}
