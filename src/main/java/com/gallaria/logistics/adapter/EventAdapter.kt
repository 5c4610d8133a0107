/*
 * Lists Event.Data entries in a RecyclerView, one item_event_info row each, showing the event's
 * count and eventName. Rows get click and long-click handlers only when an OnItemClickListener was
 * set through setOnItemClickLitener before binding. Both handlers report the row's position at the
 * moment of the touch. The list belongs to the caller, so new entries go into it before addData
 * notifies.
 */
package com.gallaria.logistics.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.gallaria.logistics.R
import com.gallaria.logistics.entrty.Event

class EventAdapter(context: Activity?, datas: List<Event.Data>?) : RecyclerView.Adapter<EventAdapter.MyViewHolder?>() {
    var mContext: Activity?
    var inflater: LayoutInflater?
    var mDatas: List<Event.Data>?
    var mOnItemClickListener: OnItemClickListener? = null

    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tv_event_count: TextView? = itemView.findViewById<View>(R.id.tv_event_count) as TextView
        var tv_event_name: TextView? = itemView.findViewById<View>(R.id.tv_event_name) as TextView
    }


    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): MyViewHolder {
        return MyViewHolder(inflater?.inflate(R.layout.item_event_info, viewGroup, false) as View)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // A count of "5" shows as "5次". A null count yields "null次", because String?.plus writes
        // null as text.
        holder.tv_event_count?.text = mDatas?.get(position)?.count + "次"
        holder.tv_event_name?.text = mDatas?.get(position)?.eventName
        if (mOnItemClickListener != null) {
            //为ItemView设置监听器
            holder.itemView.setOnClickListener {
                val position = holder.layoutPosition
                mOnItemClickListener!!.onItemClick(holder.itemView, position)
            }
            holder.itemView.setOnLongClickListener {
                val position = holder.layoutPosition
                mOnItemClickListener!!.onItemLongClick(holder.itemView, position)
                // Returning false leaves the long press unconsumed, so the click handler also runs
                // when the finger lifts.
                false
            }
        }

    }

    override fun getItemCount(): Int {
        // The constructor's list must be non-null, because it is dereferenced with !! here.
        return mDatas!!.size
    }

    fun addData(pos: Int) {
        notifyItemInserted(pos)
    }

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
        fun onItemLongClick(view: View, position: Int)
    }

    fun setOnItemClickLitener(mOnItemClickListener: OnItemClickListener?) {
        this.mOnItemClickListener = mOnItemClickListener
    }

    init {
        mDatas = datas
        mContext = context
        inflater = LayoutInflater.from(context)
    }
}
