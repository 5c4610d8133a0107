/*
 * Shows events as rows of name and count, read straight from a list the caller passes in and keeps
 * changing. RecyclerView inflates rows through onCreateViewHolder, and MyViewHolder caches their
 * two text views; onBindViewHolder then fills those views by position. Click callbacks from
 * setOnItemClickLitener are wired only into rows bound after the callback is set.
 */
package com.gallaria.logistics.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.gallaria.logistics.R
import com.gallaria.logistics.entrty.EventInfo

class EventInfoAdapter(context: Activity?, datas: MutableList<EventInfo.Data>?) :
    RecyclerView.Adapter<EventInfoAdapter.MyViewHolder>() {
    var mDatas: MutableList<EventInfo.Data>? = null
    var mOnItemClickListener: OnItemClickListener? = null
    var inflater: LayoutInflater? = null
    var mContext: Activity? = null

    init {
        mDatas = datas
        mContext = context
        inflater = LayoutInflater.from(context)
    }

    /**
     * 重写这三个方法
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): MyViewHolder {
        val v = inflater?.inflate(R.layout.item_event_info, viewGroup, false) as View
        return MyViewHolder(v)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // The count gets the 次 suffix, so a count of 3 reads "3次"; a missing item or count renders
        // through the template as "null次".
        holder.tv_event_count?.text = "${mDatas?.get(position)?.count}次"
        holder.tv_event_name?.text = mDatas?.get(position)?.eventName
        // Listeners are attached only if a callback was set before this bind, so rows already on
        // screen get them on their next bind.
        if (mOnItemClickListener != null) {
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    val pos = holder.layoutPosition
                    mOnItemClickListener!!.onItemClick(holder.itemView, pos)
                }

            })
            holder.itemView.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(p0: View?): Boolean {
                    val pos = holder.layoutPosition
                    mOnItemClickListener!!.onItemLongClick(holder.itemView, pos)
                    // Returning false leaves the long press unconsumed, so Android may also
                    // deliver the ordinary click, calling onItemClick after onItemLongClick.
                    return false
                }

            })
        }
    }

    /**
     * The list must be non-null whenever the view asks for a count.
     */
    override fun getItemCount(): Int = mDatas!!.size

    /**
     * 自定义的ViewHolder，持有每个Item的的所有界面元素
     */
    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tv_event_count: TextView? = null
        var tv_event_name: TextView? = null

        init {
            tv_event_count = itemView.findViewById<View>(R.id.tv_event_count) as TextView
            tv_event_name = itemView.findViewById<View>(R.id.tv_event_name) as TextView
        }
    }

    /**
     * 增加数据
     */
    fun addData(pos: Int) {
        // This only notifies the view. mDatas is the caller's own list, not a copy, so the item
        // must already be inserted there at pos.
        notifyItemInserted(pos)
    }

    /**
     * 条目的点击回调
     */
    interface OnItemClickListener {
        fun onItemClick(view: View?, position: Int)
        fun onItemLongClick(view: View?, position: Int)
    }

    fun setOnItemClickLitener(mOnItemClickListener: OnItemClickListener?) {
        this.mOnItemClickListener = mOnItemClickListener
    }
}
