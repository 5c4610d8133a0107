/*
 * Shows a list of Work.Data items as task rows in a RecyclerView, inflating item_task once per
 * view holder and filling its text views on each bind. The adapter keeps the list reference it was
 * given and the caller's click listener, and rows read both at bind time. A listener must
 * therefore be set before rows are bound to reach them, and the list must be changed before
 * addData is called.
 */
package com.gallaria.logistics.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.gallaria.logistics.R
import com.gallaria.logistics.entrty.Work
import com.gallaria.logistics.util.StringUtils

class WorkAdapter(context: Activity?, datas: List<Work.Data>?) : RecyclerView.Adapter<WorkAdapter.MyViewHolder>() {
    var inflater: LayoutInflater? = null
    var mDatas: List<Work.Data>? = null
    var mContext: Activity? = null
    var mOnItemClickListener: OnItemClickListener? = null

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): MyViewHolder {
        val itemView = inflater?.inflate(R.layout.item_task, viewGroup, false) as View
        return MyViewHolder(itemView)
    }

    /**
     * Runs after the property initializers above, so these assignments are not reset to null.
     */
    init {
        this.mDatas = datas
        mContext = context
        inflater = LayoutInflater.from(context)

    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        // A time that is missing is cleared, so a recycled row does not keep the previous item's.
        if (!StringUtils.empty(mDatas!![position].startTime)) {
            holder.tv_pick_time?.text = "取货时间：" + mDatas!![position].startTime!!
        } else {
            holder.tv_pick_time?.text = ""
        }
        if (!StringUtils.empty(mDatas!![position].endTime)) {
            holder.tv_deliver_time?.text = "卸车时间：" + mDatas!![position].endTime!!
        } else {
            holder.tv_deliver_time?.text = ""
        }
        // Amounts are concatenated as they are, e.g. a pickAmount of 12.5 gives 装车：12.5吨.
        holder.tv_task_pick_weight?.text = "装车：" + mDatas!![position].pickAmount + "吨"
        holder.tv_task_deliver_weight?.text = "卸车：" + mDatas!![position].deliveryAmount + "吨"

        // Listeners are attached only when one is set at bind time, so a row bound earlier has no
        // click handling until it is bound again.
        if (mOnItemClickListener != null) {
            // layoutPosition is read at click time, so the reported position follows later moves
            // rather than the position at binding.
            holder.itemView.setOnClickListener { mOnItemClickListener!!.onItemClick(holder.itemView, holder.layoutPosition) }

            holder.itemView.setOnLongClickListener {
                mOnItemClickListener!!.onItemLongClick(holder.itemView, holder.layoutPosition)
                // Returning false leaves the long press unconsumed, so the view also delivers the
                // ordinary click when the finger lifts and both callbacks run.
                false
            }
        }

    }

    override fun getItemCount(): Int {
        return mDatas!!.size

    }

    /**
     * Only notifies: the item must already be in the list at pos, because the adapter holds a
     * read-only List and cannot insert.
     */
    fun addData(pos: Int) {
        notifyItemInserted(pos)
    }

    fun setOnItemClickLitener(mOnItemClickListener: OnItemClickListener?) {
        this.mOnItemClickListener = mOnItemClickListener
    }

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)

        fun onItemLongClick(view: View, position: Int)
    }

    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var tv_pick_time: TextView? = null
        var tv_deliver_time: TextView? = null
        var tv_task_pick_weight: TextView? = null
        var tv_task_deliver_weight: TextView? = null
        var tv_task_fee: TextView? = null
        var tv_task_money: TextView? = null
        init {

            // Each id must exist in item_task as a TextView, or the cast throws when the holder is
            // built.
            this.tv_pick_time = itemView.findViewById<View>(R.id.tv_pick_time) as TextView
            this.tv_deliver_time = itemView.findViewById<View>(R.id.tv_deliver_time) as TextView
            this.tv_task_pick_weight = itemView.findViewById<View>(R.id.tv_task_pick_weight) as TextView
            this.tv_task_deliver_weight = itemView.findViewById<View>(R.id.tv_task_deliver_weight) as TextView
            this.tv_task_fee = itemView.findViewById<View>(R.id.tv_task_fee) as TextView
            this.tv_task_money = itemView.findViewById<View>(R.id.tv_task_money) as TextView
        }
    }
}
