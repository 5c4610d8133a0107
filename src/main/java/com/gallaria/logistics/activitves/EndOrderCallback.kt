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
 * /order/endtask answer, handled as ReportCostActivity.sucessOrder does: the sticky OrderEvent(100)
 * tells the order screens the order is finished, and this screen closes.
 */
class EndOrderCallback(private val activity: OrderInfoActivity) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        activity.runOnUiThread {
            Toast.makeText(activity.applicationContext, "服务出错啦", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onResponse(call: Call, response: Response) {
        val data = if (response.isSuccessful) Gson().fromJson(response.body!!.string(), CommonData::class.java) else null
        activity.runOnUiThread {
            if (data != null) {
                Toast.makeText(activity.applicationContext, "订单已结束", Toast.LENGTH_SHORT).show()
                EventBus.getDefault().postSticky(OrderEvent(100))
                activity.finish()
            } else {
                Toast.makeText(activity.applicationContext, "出错啦", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
