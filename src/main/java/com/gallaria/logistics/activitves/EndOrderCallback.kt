/*
 * Handles the reply to ending an order on the order screen. A network failure shows a toast. A
 * reply that parses without an error posts the order event. Every other reply also ends in a
 * toast.
 */
package com.gallaria.logistics.activitves

import android.widget.Toast
import com.gallaria.logistics.entity.CommonData
import com.gallaria.logistics.event.OrderEvent
import com.google.gson.Gson
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.greenrobot.eventbus.EventBus

/**
 * /order/endtask answer (no error = ended): OrderEvent(0) makes the order screen load the next
 * order (/order/first), which closes it when there is none.
 */
class EndOrderCallback(private val activity: OrderInfoActivity) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        activity.runOnUiThread {
            Toast.makeText(activity.applicationContext, "服务出错啦", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // A non-success status leaves data null, so it takes the error branch. Parsing runs on the
        // OkHttp thread, and views are only touched inside runOnUiThread.
        val data = if (response.isSuccessful) Gson().fromJson(response.body!!.string(), CommonData::class.java) else null
        activity.runOnUiThread {
            if (data != null && data.error == null) {
                Toast.makeText(activity.applicationContext, "订单已结束", Toast.LENGTH_SHORT).show()
                EventBus.getDefault().post(OrderEvent(0))
            } else {
                // Shows the server's reason when there is one, otherwise the generic message.
                Toast.makeText(activity.applicationContext, "" + (data?.error?.reason ?: "出错啦"), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
