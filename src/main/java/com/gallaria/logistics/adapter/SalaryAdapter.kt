/*
 * Lists Route.Data records as RecyclerView rows inflated from the item_salary_info layout, one row
 * per list element. Binding writes no record fields into the row. It only wires taps and long
 * presses to the optional OnItemClickListener, which gets the holder's layout position at tap
 * time. The list is held by reference, so addData only tells the view about an item the caller has
 * already inserted.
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

public class SalaryAdapter(context: Activity?, datas: List<Route.Data>?) : RecyclerView.Adapter<SalaryAdapter.MyViewHolder>() {
    var mContext: Activity? = context
    var mDatas: List<Route.Data>? = datas
    var inflater: LayoutInflater? = null
    var mOnItemClickListener: OnItemClickListener? = null

    init {
        inflater = LayoutInflater.from(mContext)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): MyViewHolder {
        val view: View = inflater?.inflate(R.layout.item_salary_info, viewGroup, false) as View

        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // This is checked during bind, so the listener must be set before rows are bound for them
        // to respond.
        if (mOnItemClickListener != null) {
            holder.itemView.setOnClickListener {
                var pos: Int = holder.getLayoutPosition()
                mOnItemClickListener!!.onItemClick(holder.itemView, pos)

            }
            holder.itemView.setOnLongClickListener {
                var pos: Int = holder.getLayoutPosition()
                mOnItemClickListener!!.onItemLongClick(holder.itemView, pos)
                // Returning false leaves the long press unconsumed, so a normal click may follow.
                false
            }
        }

    }

    override fun getItemCount(): Int {
        return mDatas!!.size
    }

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
        init {
            // tv_vin is looked up once per created row and kept for reuse across binds.
            tv_vin=itemView.findViewById<View>(R.id.tv_vin) as TextView
        }
    }

    fun setOnItemClickLitener(mOnItemClickListener: OnItemClickListener?) {
        this.mOnItemClickListener = mOnItemClickListener
    }
}
