package com.gallaria.logistics.activitves

import android.view.View
import android.widget.Button
import android.widget.Toast
import com.gallaria.logistics.R
import com.gallaria.logistics.entity.CommonData
import com.google.gson.Gson
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * /order/reject answer for state "accepted" (接单). Success (no error, as RefuseReasonActivity reads
 * it) makes the order "accepted" and swaps 拒绝 for 完成, as onCreate does for an accepted order.
 * The pick/unload dialog is already opened by the 接单 click itself.
 */
class RejectCallback(private val activity: OrderInfoActivity) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        activity.runOnUiThread {
            Toast.makeText(activity.applicationContext, "服务出错啦", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // A non-2xx status leaves data null, so the toast has no server reason to show.
        val data = if (response.isSuccessful) Gson().fromJson(response.body!!.string(), CommonData::class.java) else null
        activity.runOnUiThread {
            if (data != null && data.error == null) {
                // Updates the order held by the screen, so later checks see it as accepted without
                // a reload.
                activity.order?.state = "accepted"
                // This is the same button swap onCreate applies to an accepted order, so the
                // screen looks as if it were reopened.
                activity.findViewById<Button>(R.id.btn_order_refuse).visibility = View.GONE
                activity.findViewById<Button>(R.id.btn_order_end).visibility = View.VISIBLE
                Toast.makeText(activity.applicationContext, "接单成功", Toast.LENGTH_SHORT).show()
            } else {
                // On failure the buttons are left as they were. The pick/unload dialog opened by
                // the click is not closed here.
                Toast.makeText(activity.applicationContext, "" + data?.error?.reason, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
