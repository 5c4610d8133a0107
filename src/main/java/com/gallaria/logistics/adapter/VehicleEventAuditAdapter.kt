/*
 * Shows a list of vehicle event audit results in a RecyclerView, one row per result, with vehicle
 * number, event name, speed, time, duration and location. The constructor keeps the given list and
 * builds an inflater from the activity. onCreateViewHolder inflates a row, and MyViewHolder looks
 * up its six text views once. onBindViewHolder then fills them for each position. Click handlers
 * are attached only during binding, so setOnItemClickListener must be called before rows are
 * bound.
 */
package com.gallaria.logistics.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.gallaria.logistics.R
import com.gallaria.logistics.entity.VehicleEventAudit
import com.gallaria.logistics.util.StringUtils
import com.gallaria.logistics.util.TimeUtils
import java.util.Date

class VehicleEventAuditAdapter(context: Activity?, data: List<VehicleEventAudit.Data.Result>) :
    RecyclerView.Adapter<VehicleEventAuditAdapter.MyViewHolder>() {

    /**
     * Holds the caller's list itself rather than a copy, so addData only works after the caller
     * has inserted into that same list; getItemCount requires it to be non-null.
     */
    var mData: List<VehicleEventAudit.Data.Result>?
    var inflater: LayoutInflater? = null
    var mContext: Activity?
    var mOnItemClickListener: OnItemClickListener? = null

    init {
        this.mData = data
        this.mContext = context
        this.inflater = LayoutInflater.from(context)
    }


    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): MyViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself, while passing the parent
        // still lets the layout's parameters apply.
        return MyViewHolder(inflater?.inflate(R.layout.item_vehicle_event, viewGroup, false) as View)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.tvVehicleName?.text = StringUtils.emptyStr(mData?.get(position)?.vehicleNumber)
        holder.tvEventName?.text = StringUtils.emptyStr(mData?.get(position)?.eventName)
        // Unlike the other fields, speed and startTime must be non-null here; the Date constructor
        // reads startTime as milliseconds since the epoch.
        holder.tvEventSpeed?.text = "车速：${StringUtils.emptyStr(mData?.get(position)?.speed!!)}km/h"
        holder.tvTime?.text =
            "事件时间：${TimeUtils.date2String(Date(mData?.get(position)?.startTime!!))}"
        holder.tvEventDuration?.text = "持续时间：${mData?.get(position)?.duration}"

        holder.tvEventAddress?.text =
            "地点：${StringUtils.emptyStr(mData?.get(position)?.location)}"

        //Item的点击监听(在绑定的地方进行监听)
        if (mOnItemClickListener != null) {
            // The handler reads layoutPosition at tap time instead of keeping the bind-time
            // position, so the reported position stays correct after rows shift without a rebind.
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val pos: Int = holder.layoutPosition
                    mOnItemClickListener!!.onItemClick(holder.itemView, pos)
                }
            })

            holder.itemView.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(v: View): Boolean {
                    val pos: Int = holder.layoutPosition
                    mOnItemClickListener!!.onItemLongClick(holder.itemView, pos)
                    // Returning false leaves the long press unconsumed, so the view's normal click
                    // handling can still follow it.
                    return false
                }
            })
        }
    }

    override fun getItemCount(): Int {
        return mData!!.size
    }

    /**
     * Only notifies the insertion; the item must already be in mData at pos, or the item count and
     * the notification disagree.
     */
    fun addData(pos: Int) {
        notifyItemInserted(pos)
    }

    //item的点击事件
    fun setOnItemClickListener(mOnItemClickListener: OnItemClickListener?) {
        this.mOnItemClickListener = mOnItemClickListener
    }

    interface OnItemClickListener {
        fun onItemClick(view: View?, position: Int)
        fun onItemLongClick(view: View?, position: Int)
    }

    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvVehicleName: TextView? = null
        var tvEventName: TextView? = null
        var tvEventSpeed: TextView? = null
        var tvTime: TextView? = null
        var tvEventDuration: TextView? = null
        var tvEventAddress: TextView? = null

        init {
            this.tvVehicleName = itemView.findViewById<View>(R.id.tv_vehicle_name) as TextView
            this.tvEventName = itemView.findViewById<View>(R.id.tv_event_name) as TextView
            this.tvEventSpeed = itemView.findViewById<View>(R.id.tv_event_speed) as TextView
            this.tvTime = itemView.findViewById<View>(R.id.tv_time) as TextView
            this.tvEventDuration = itemView.findViewById<View>(R.id.tv_event_duration) as TextView
            this.tvEventAddress = itemView.findViewById<View>(R.id.tv_event_address) as TextView
        }
    }
}
