package com.gallaria.logistics.activitves

import android.widget.Toast
import com.gallaria.logistics.entity.CommonData
import com.gallaria.logistics.event.VehicleEvent
import com.google.gson.Gson
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.greenrobot.eventbus.EventBus

/**
 * /travel/bind answer for the order's vehicle, as SearchAdapter.bindVin reads it (code 1 = bound);
 * unlike the search screen the order screen stays open.
 */
class BindVinCallback(private val activity: OrderInfoActivity) : Callback {
    /**
     * A network failure is silent here, and the order screen stays as it was.
     */
    override fun onFailure(call: Call, e: IOException) {}

    override fun onResponse(call: Call, response: Response) {
        // A non-2xx status is dropped without a toast, unlike a refused bind below.
        if (!response.isSuccessful) return
        val data = Gson().fromJson(response.body!!.string(), CommonData::class.java)
        if (data != null && data.error?.code == 1) {
            // Posted from the OkHttp worker thread, so subscribers that touch views need a
            // main-thread mode.
            EventBus.getDefault().post(VehicleEvent(100))
        } else {
            activity.runOnUiThread {
                Toast.makeText(activity.applicationContext, "" + data?.error?.reason, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
