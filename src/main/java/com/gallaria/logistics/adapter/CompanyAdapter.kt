/*
 * Feeds a RecyclerView from a caller-owned list of Company.Data, inflating one item_company row
 * per entry and writing its companyName into the row's text view. Clicks and long clicks go to an
 * optional OnItemClickListener along with the row's position. Register the listener through
 * setOnItemClickLitener before rows are bound, because onBindViewHolder attaches handlers only
 * when a listener is present. addData only notifies, so the caller must change the shared list
 * first.
 */
package com.gallaria.logistics.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.gallaria.logistics.R
import com.gallaria.logistics.entity.Company

class CompanyAdapter(context: Activity?, datas: List<Company.Data>?) : RecyclerView.Adapter<CompanyAdapter.MyViewHolder?>() {
    var mContext: Activity?
    var inflater: LayoutInflater?
    var mDatas: List<Company.Data>?
    var mOnItemClickListener: OnItemClickListener? = null

    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tv_company_name: TextView? = itemView.findViewById<View>(R.id.tv_company_name) as TextView

    }


    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): MyViewHolder {
        return MyViewHolder(inflater?.inflate(R.layout.item_company, viewGroup, false) as View)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.tv_company_name?.text = mDatas?.get(position)?.companyName
        if (mOnItemClickListener != null) {
            //为ItemView设置监听器
            holder.itemView.setOnClickListener {
                // The position is read when the tap happens rather than captured at bind time, so
                // rows shifted by later inserts report where they now sit.
                val position = holder.layoutPosition
                mOnItemClickListener!!.onItemClick(holder.itemView, position)
            }
            holder.itemView.setOnLongClickListener {
                val position = holder.layoutPosition
                mOnItemClickListener!!.onItemLongClick(holder.itemView, position)
                // Returning false leaves the long press unconsumed, so lifting the finger also
                // fires the click handler.
                false
            }
        }

    }

    override fun getItemCount(): Int {
        // A null list passed to the constructor throws here.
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
