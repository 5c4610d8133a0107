/*
 * Lists vehicle search results in a RecyclerView and lets the user bind an unbound vehicle from
 * its row. The constructor keeps the result list and an inflater. onBindViewHolder writes each
 * Search.Result's vehicleNumber, model, vehicleType and capacity into the views cached by
 * MyViewHolder, then shows either a state label or a bind button depending on state. Pressing the
 * button calls bindVin, which sends an asynchronous GET through OkHttp. On a success code it posts
 * a VehicleEvent and finishes the hosting activity; otherwise it shows the server's reason in a
 * toast. Row taps go to an optional OnItemClickListener.
 */
package com.gallaria.logistics.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.gallaria.logistics.R
import com.gallaria.logistics.config.Constant
import com.gallaria.logistics.entity.CommonData
import com.gallaria.logistics.entity.Search
import com.gallaria.logistics.event.VehicleEvent
import com.gallaria.logistics.util.HttpUtils
import com.gallaria.logistics.util.StringUtils
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.greenrobot.eventbus.EventBus
import java.io.IOException

class SearchAdapter(context: Activity?, datas: List<Search.Result>?) : RecyclerView.Adapter<SearchAdapter.MyViewHolder>() {
    private var mData: List<Search.Result>? = null
    var mContext: Activity? = null
    var inflater: LayoutInflater? = null
    var mOnItemClickListener: OnItemClickListener? = null

    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvVehicleBrand: TextView? = null
        var tvVehicleName: TextView? = null
        var tvVehicleType: TextView? = null
        var tvVehicleSite: TextView? = null
        var tvVehicleState: TextView? = null
        var btnSearchBind: Button? = null

        init {
            tvVehicleName = itemView.findViewById<View>(R.id.tv_vehicle_name) as TextView
            tvVehicleState = itemView.findViewById<View>(R.id.tv_vehicle_state) as TextView
            tvVehicleType = itemView.findViewById<View>(R.id.tv_vehicle_type) as TextView
            tvVehicleSite = itemView.findViewById<View>(R.id.tv_vehicle_site) as TextView
            tvVehicleBrand = itemView.findViewById<View>(R.id.tv_vehicle_brand) as TextView
            btnSearchBind = itemView.findViewById<View>(R.id.btn_search_bind) as Button
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = inflater?.inflate(R.layout.item_search, viewGroup, false) as View
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position :Int) {
        holder.tvVehicleName?.setText(StringUtils.emptyStr(mData?.get(position)?.vehicleNumber))
        holder.tvVehicleBrand?.setText("品牌型号：" + StringUtils.emptyStr(mData?.get(position)?.model))
        holder.tvVehicleType?.setText("车辆类型：" + StringUtils.emptyStr(mData?.get(position)?.vehicleType))
        holder.tvVehicleSite?.setText("核定载人数量：" + StringUtils.emptyStr(mData?.get(position)?.capacity))

        // Only the exact state "binding" hides the bind button and shows the state label; any
        // other value, including null, shows the button. Each branch sets both visibilities
        // because a recycled row may still carry the other state.
        if (mData?.get(position)?.state.equals("binding")) {
            holder.btnSearchBind?.visibility = View.GONE
            holder.tvVehicleState?.visibility = View.VISIBLE
        } else {
            holder.btnSearchBind?.visibility = View.VISIBLE
            holder.tvVehicleState?.visibility = View.GONE
            // The lambda captures the bind-time position and reads mData at that index when
            // pressed, so it sends the vehicleNumber of whatever item sits there at press time.
            holder.btnSearchBind?.setOnClickListener{
                bindVin(mData!!.get(position)?.vehicleNumber)
            }
        }

        // This follows the same pattern as the check list: layoutPosition is read at click time,
        // and the long press returns false so it is not consumed.
        if (mOnItemClickListener != null) {
            holder.itemView.setOnClickListener{
                val pos = holder.layoutPosition
                mOnItemClickListener!!.onItemClick(holder.itemView, pos)
            }
            holder.itemView.setOnLongClickListener {
                val pos = holder.layoutPosition
                mOnItemClickListener!!.onItemLongClick(holder.itemView, pos)
                false
            }
        }
    }

    override fun getItemCount(): Int {
        // The constructor must have received a non-null list.
        return mData!!.size
    }


    /**
     * This only notifies RecyclerView. The item must already be in the list passed to the
     * constructor, since mData is that same list.
     */
    fun addData(pos: Int) {
        notifyItemInserted(pos)
    }

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)

        fun onItemLongClick(view: View, position: Int)

    }

    fun setOnItemClickListener(mOnItemClickListener: OnItemClickListener?) {
        this.mOnItemClickListener = mOnItemClickListener
    }


    /**
     * 绑定设备
     */
    fun bindVin(vin: String?) {
        // A new OkHttpClient is created for every bind request.
        val client = OkHttpClient()
        // The vin is appended as a query value, followed by whatever HttpUtils.doGet() returns.
        val request = Request.Builder().url(Constant.serverPath.toString() + "/travel/bind?vin=" + vin + HttpUtils.doGet()).get().build()
        // enqueue delivers these callbacks on an OkHttp background thread, so the UI work below is
        // posted with runOnUiThread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                // Only 2xx responses are parsed. Other statuses produce neither a toast nor an
                // event.
                if (response.isSuccessful) {
                    val gson = Gson()
                    val data = gson.fromJson(response.body!!.string(), CommonData::class.java)
                    // An error code of 1 counts as success. VehicleEvent(100) is posted on the
                    // default EventBus before the activity is asked to finish.
                    if (data != null && data.error?.code == 1) {
                        EventBus.getDefault().post(VehicleEvent(100))
                        mContext?.runOnUiThread {
                            // finish is run on the main thread because the callback is on a
                            // background thread.
                            mContext!!.finish()
                        }
                    } else {
                        mContext?.runOnUiThread {
                            Toast.makeText(mContext?.applicationContext, "" + data.error?.reason, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        })
    }

    init {
        mData = datas
        mContext = context
        inflater = LayoutInflater.from(context)
    }

}
