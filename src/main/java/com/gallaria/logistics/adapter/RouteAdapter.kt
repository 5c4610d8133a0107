/*
 * Shows a list of Route.Result trip records as RecyclerView rows built from the item_route_info
 * layout. MyViewHolder finds its TextViews once when a row is created, and onBindViewHolder fills
 * them for each position from the list reference it was given. Start and end times are
 * epoch-millisecond values printed as HH:mm. An optional OnItemClickListener receives taps and
 * long presses with the row's current layout position. The list is held, not copied, so callers
 * change it first and then report the change through addData or another notify call.
 */
package com.gallaria.logistics.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.gallaria.logistics.R
import com.gallaria.logistics.entrty.Route
import com.gallaria.logistics.util.StringUtils

import java.text.SimpleDateFormat
import java.util.Date

public class RouteAdapter(context: Activity?, datas: List<Route.Result>?) : RecyclerView.Adapter<RouteAdapter.MyViewHolder>() {
    var mContext: Activity? = context
    var mDatas: List<Route.Result>? = datas
    var inflater: LayoutInflater? = null
    var mOnItemClickListener: OnItemClickListener? = null

    init {
        inflater = LayoutInflater.from(mContext)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): MyViewHolder {
        // attachToRoot is false, so the RecyclerView adds the row itself while the parent still
        // supplies its layout params.
        val view: View = inflater?.inflate(R.layout.item_route_info, viewGroup, false) as View

        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.tv_vin?.text=mDatas?.get(position)?.vin
        holder.tv_route_item_time?.text=mDatas?.get(position)?.duration
        holder.tv_route_item_count?.text=StringUtils.showNumber(mDatas?.get(position)?.eventCount)+"次"
        holder.tv_route_item_start_address?.text= StringUtils.showString(mDatas?.get(position)?.startLocation)
        holder.tv_route_item_end_address?.text=StringUtils.showString(mDatas?.get(position)?.endLocation)
        // Formats in the device's default time zone; for example, a startTime of 3600000 shows
        // 01:00 on a device set to UTC.
        val simpleDateFormat: SimpleDateFormat = SimpleDateFormat("HH:mm")
        // startTime must be non-null epoch milliseconds; a null value throws here instead of
        // leaving the label blank.
        holder.tv_route_item_start?.text="出车："+simpleDateFormat.format(Date(mDatas!![position].startTime!!))
        // A trip still driving has no endTime: its row shows no stop time.
        if(mDatas?.get(position)?.endTime != null){
            holder.tv_route_item_end?.text="停驶："+simpleDateFormat.format(Date(mDatas!![position].endTime!!))
        } else {
            holder.tv_route_item_end?.text=""
        }
        // A null mileage is printed as the text null before the KM suffix.
        holder.tv_route_item_mileage?.text=mDatas?.get(position)?.mileages.toString()+"KM"
        // Listeners are attached at bind time, so rows bound before setOnItemClickLitener get no
        // handlers until they are bound again.
        if (mOnItemClickListener != null) {
            holder.itemView.setOnClickListener {
                // Reads the position when the tap happens, so it stays correct after inserts shift
                // the row.
                var pos: Int = holder.getLayoutPosition()
                mOnItemClickListener!!.onItemClick(holder.itemView, pos)

            }
            holder.itemView.setOnLongClickListener {
                var pos: Int = holder.getLayoutPosition()
                mOnItemClickListener!!.onItemLongClick(holder.itemView, pos)
                // Returning false leaves the long press unconsumed, so the view can still deliver
                // a normal click when it is released.
                false
            }
        }

    }

    override fun getItemCount(): Int {
        return mDatas!!.size
    }

    /**
     * Only notifies the view; the item must already be in the list at pos.
     */
    fun addData(pos: Int) {
        notifyItemInserted(pos)
    }

    //define interface
    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
        fun onItemLongClick(view: View, position: Int)
    }

    public class MyViewHolder(itemView: View)  : RecyclerView.ViewHolder(itemView) {
       var tv_vin:TextView?=null
        var tv_route_item_mileage:TextView?=null
        var tv_route_item_time:TextView?=null
        var tv_route_item_count:TextView?=null
        var tv_route_item_fee:TextView?=null
        var tv_route_item_end:TextView?=null
        var tv_route_item_driving:TextView?=null
        var tv_route_item_driving_address:TextView?=null
        var tv_route_item_start:TextView?=null
        var tv_route_item_start_address:TextView?=null
        var tv_route_item_end_address:TextView?=null
        init {
            // Every id must exist in the row layout as a TextView, otherwise the cast fails when
            // the holder is created.
            tv_vin=itemView.findViewById<View>(R.id.tv_vin) as TextView
            tv_route_item_mileage=itemView.findViewById<View>(R.id.tv_route_item_mileage) as TextView
            tv_route_item_time=itemView.findViewById<View>(R.id.tv_route_item_time) as TextView
            tv_route_item_count=itemView.findViewById<View>(R.id.tv_route_item_count) as TextView
            tv_route_item_fee=itemView.findViewById<View>(R.id.tv_route_item_fee) as TextView
            tv_route_item_end=itemView.findViewById<View>(R.id.tv_route_item_end) as TextView
            tv_route_item_driving=itemView.findViewById<View>(R.id.tv_route_item_driving) as TextView
            tv_route_item_driving_address=itemView.findViewById<View>(R.id.tv_route_item_driving_address) as TextView
            tv_route_item_start=itemView.findViewById<View>(R.id.tv_route_item_start) as TextView
            tv_route_item_start_address=itemView.findViewById<View>(R.id.tv_route_item_start_address) as TextView
            tv_route_item_end_address=itemView.findViewById<View>(R.id.tv_route_item_end_address) as TextView
        }
    }

    fun setOnItemClickLitener(mOnItemClickListener: OnItemClickListener?) {
        this.mOnItemClickListener = mOnItemClickListener
    }
}
