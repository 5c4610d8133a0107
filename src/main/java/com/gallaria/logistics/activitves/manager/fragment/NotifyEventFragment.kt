/*
 * Lists manual-intervention events for the logged-in manager. load reads the stored manager token
 * and fetches up to 1000 events in one page. On the UI thread it then swaps in a new adapter over
 * the rows and toggles the empty text. A row tap packs the event's ids into a TTS extra for the
 * detail screen. The fragment is registered on EventBus while its view exists, and each
 * NotifyEvent reloads the list.
 */
package com.gallaria.logistics.activitves.manager.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gallaria.logistics.R
import com.gallaria.logistics.activitves.manager.NotifyEventInfoActivity
import com.gallaria.logistics.adapter.VehicleEventAuditAdapter
import com.gallaria.logistics.config.Constant
import com.gallaria.logistics.entity.Login
import com.gallaria.logistics.entity.VehicleEventAudit
import com.gallaria.logistics.entity.send.TTS
import com.gallaria.logistics.event.NotifyEvent
import com.gallaria.logistics.util.SharedPreferencesUtils
import com.google.gson.Gson
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 事件通知 tab: the company's manual-intervention events; a row opens NotifyEventInfoActivity.
 */
class NotifyEventFragment : Fragment() {

    private var rvEvent: RecyclerView? = null
    private var tvEmpty: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_notify_event, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rvEvent = view.findViewById(R.id.rv_notify_event)
        tvEmpty = view.findViewById(R.id.tv_notify_empty)
        // The layout manager must be set before an adapter can show rows.
        rvEvent!!.layoutManager = LinearLayoutManager(requireContext())
        // load runs before register; if a NotifyEvent was already posted, the sticky subscription
        // delivers it on register and a second load follows.
        load()
        EventBus.getDefault().register(this)
    }

    private fun load() {
        // Needs a manager login stored as JSON under "login" in the "nova_manager" preferences,
        // with data present; its token is sent as tuid.
        val token = Gson().fromJson(SharedPreferencesUtils("nova_manager").getString("login"), Login::class.java).data!!.token
        val request = Request.Builder()
            .url(Constant.getManagerServerPath() + "/eventlog/manual/event/find?tuid=" + token + "&pageNo=1&pageSize=1000")
            .get()
            .build()
        OkHttpClient().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                activity?.runOnUiThread {
                    Toast.makeText(context?.applicationContext, "服务出错啦", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                val audit = if (response.isSuccessful) Gson().fromJson(response.body!!.string(), VehicleEventAudit::class.java) else null
                // No reply, a failed status or a missing result list all become an empty list,
                // which shows the empty text.
                val rows = audit?.data?.result ?: emptyList()
                activity?.runOnUiThread {
                    // Skips the update when the view is gone before the reply arrives.
                    if (view == null) return@runOnUiThread
                    tvEmpty!!.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
                    val adapter = VehicleEventAuditAdapter(activity, rows)
                    adapter.setOnItemClickListener(object : VehicleEventAuditAdapter.OnItemClickListener {
                        override fun onItemClick(view: View?, position: Int) {
                            // rows is the list the adapter shows, so position indexes it directly.
                            open(rows[position])
                        }

                        override fun onItemLongClick(view: View?, position: Int) {}
                    })
                    rvEvent!!.adapter = adapter
                }
            }
        })
    }

    /**
     * Copies the row's event, vehicle and company ids into a TTS object; the detail screen
     * receives it as the "obj" extra.
     */
    private fun open(row: VehicleEventAudit.Data.Result) {
        val tts = TTS()
        tts.eventLogId = row.id
        tts.eventCode = row.eventCode
        tts.vehicleId = row.vehicleId
        tts.companyId = row.companyId
        tts.operateType = row.vehicleOperateType
        startActivity(Intent(requireContext(), NotifyEventInfoActivity::class.java).putExtra("obj", tts))
    }

    /**
     * Sticky, so a NotifyEvent posted before registration still triggers a reload once registered.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onNotifyEvent(event: NotifyEvent) {
        load()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregisters together with the view, matching the registration in onViewCreated, so no
        // reload runs once the views are gone.
        EventBus.getDefault().unregister(this)
    }
}
