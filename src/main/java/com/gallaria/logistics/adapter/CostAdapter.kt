/*
 * Shows up to three images in a RecyclerView, one item_order_cost row per string in the caller's
 * list. Each string is appended to Constant.getServerPath() and loaded by Glide into the row's
 * image view, with ic_default_image shown meanwhile. Taps and long presses are relayed to an
 * OnItemClickListener set through setOnItemClickLitener. That listener must be in place before
 * rows bind, or the rows get no handlers.
 */
package com.gallaria.logistics.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.gallaria.logistics.R
import com.gallaria.logistics.config.Constant

class CostAdapter(context: Activity?, datas: List<String>?) : RecyclerView.Adapter<CostAdapter.MyViewHolder?>() {
    var mContext: Activity?
    var inflater: LayoutInflater?
    var mDatas: List<String>?
    var mOnItemClickListener: OnItemClickListener? = null

    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var iv_image: ImageView? = itemView.findViewById<View>(R.id.iv_image) as ImageView

    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): MyViewHolder {
        return MyViewHolder(inflater?.inflate(R.layout.item_order_cost, viewGroup, false) as View)
    }

    // 在这个方法中设置item 和item控件的属性
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // The application context ties the image request to the application rather than this
        // activity, but the activity passed in must still be non-null.
        Glide.with(mContext!!.applicationContext).load("${Constant.getServerPath()}${mDatas?.get(position)}").placeholder(R.drawable.ic_default_image).into(holder.iv_image!!)
        if (mOnItemClickListener != null) {
            //为ItemView设置监听器
            holder.itemView.setOnClickListener {
                val position = holder.layoutPosition
                mOnItemClickListener!!.onItemClick(holder.itemView, position)
            }
            holder.itemView.setOnLongClickListener {
                val position = holder.layoutPosition
                mOnItemClickListener!!.onItemLongClick(holder.itemView, position)
                false
            }
        }

    }

    override fun getItemCount(): Int {
        // The row count is capped at three: five paths show three rows and two paths show two. A
        // null list throws.
        return if (mDatas!!.size > 3) 3 else mDatas!!.size
    }

    /**
     * This only notifies RecyclerView, so the entry must already be in the list given to the
     * constructor, which this adapter holds by reference.
     */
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
