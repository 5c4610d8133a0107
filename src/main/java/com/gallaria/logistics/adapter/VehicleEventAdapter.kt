/*
 * Binds vehicle event results to RecyclerView rows showing the event location, vehicle number,
 * event name, duration, speed and start time. Each field is passed through StringUtils.emptyStr
 * before it is shown. Row taps and long presses are sent to an optional OnItemClickListener,
 * together with the holder's layout position at the moment of the gesture. The adapter holds the
 * caller's list, so addData only notifies and the list must already contain the new item.
 */
package com.gallaria.logistics.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.gallaria.logistics.R
import com.gallaria.logistics.entity.VehicleEventInfo
import com.gallaria.logistics.util.StringUtils

class VehicleEventAdapter(context: Activity?, datas: MutableList<VehicleEventInfo.Result>) :
    RecyclerView.Adapter<VehicleEventAdapter.MyViewHolder>() {
    var mContext: Activity? = context
    var mData: MutableList<VehicleEventInfo.Result>? = datas
    var mOnItemClickListener: OnItemClickListener? = null
    var inflater: LayoutInflater? = LayoutInflater.from(context)
    // 重写onCreateViewHolder方法，返回一个自定义的ViewHolder
    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): MyViewHolder {
        val view: View = inflater?.inflate(R.layout.item_vehicle_event, viewGroup, false) as View
        return MyViewHolder(view)
    }
    // 重写onBindViewHolder方法，将数据显示在ViewHolder的View中
    // 可以通过position获取数据在list中的位置
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // Each line looks the row up by position again. The labels read location, duration, speed
        // with a km/h suffix, and event time, while the vehicle number and event name appear
        // without labels.
        holder.tvEventAddress?.text =
            "地点：" + StringUtils.emptyStr(mData?.get(position)?.startLocation)
        holder.tvVehicleName?.text = StringUtils.emptyStr(mData?.get(position)?.vehicleNumber)
        holder.tvEventName?.text = StringUtils.emptyStr(mData?.get(position)?.eventName)
        holder.tvEventDuration?.text =
            "持续时长：" + StringUtils.emptyStr(mData?.get(position)?.duration)
        holder.tvEventSpeed?.text =
            "车速：" + StringUtils.emptyStr(mData?.get(position)?.eventSpeed) + "km/h"
        holder.tvTime?.text = "事件时间：" + StringUtils.emptyStr(mData?.get(position)?.startTime)
        // Listeners are attached only while binding, so setOnItemClickListener must run before
        // rows are bound to affect them.
        if (mOnItemClickListener != null) {
            holder.itemView.setOnClickListener {
                // The position is read at tap time, so it reflects any moves made since the row
                // was bound.
                val layoutPosition = holder.layoutPosition
                mOnItemClickListener!!.onItemClick(holder.itemView, layoutPosition)
            }
            holder.itemView.setOnLongClickListener {
                val layoutPosition = holder.layoutPosition
                mOnItemClickListener!!.onItemLongClick(holder.itemView, layoutPosition)
                // Returning false leaves the long press unconsumed, so the view's normal click
                // handling may still run.
                false
            }
        }
    }
    // 重写getItemCount方法，返回item的个数
    override fun getItemCount(): Int {
        // The list must be non-null.
        return mData!!.size
    }
    /**
     * This only signals the insertion; the caller must already have added the result to the same
     * list at pos.
     */
    fun addData(pos: Int) {
        notifyItemInserted(pos)
    }
    // 自定义的ViewHolder，持有每个Item的的所有界面元素
    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Each cast throws if item_vehicle_event lacks that id, so a layout mismatch fails when
         * the holder is created.
         */
        var tvEventAddress: TextView? = itemView.findViewById(R.id.tv_event_address) as TextView
        var tvVehicleName: TextView? = itemView.findViewById(R.id.tv_vehicle_name) as TextView
        var tvEventName: TextView? = itemView.findViewById(R.id.tv_event_name) as TextView
        var tvEventSpeed: TextView? = itemView.findViewById(R.id.tv_event_speed) as TextView
        var tvEventDuration: TextView? = itemView.findViewById(R.id.tv_event_duration) as TextView
        var tvTime: TextView? = itemView.findViewById(R.id.tv_time) as TextView
    }
    fun setOnItemClickListener(listener: OnItemClickListener?) {
        this.mOnItemClickListener = listener
    }
    /**
     * Both callbacks receive the tapped row view and its current layout position.
     */
    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
        fun onItemLongClick(view: View, position: Int)
    }
}
