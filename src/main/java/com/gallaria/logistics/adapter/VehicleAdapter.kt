/*
 * Shows search results as a list of vehicle numbers, one text view per row. onCreateViewHolder
 * inflates a row, MyViewHolder finds its single text view, and onBindViewHolder fills it and
 * attaches click and long-click handlers when a listener was set through setOnItemClickListener
 * before binding.
 */
package com.gallaria.logistics.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.gallaria.logistics.R
import com.gallaria.logistics.entity.SearchVehicle
import com.gallaria.logistics.util.StringUtils

class VehicleAdapter(context: Activity?, datas: List<SearchVehicle.Result>?) :
    RecyclerView.Adapter<VehicleAdapter.MyViewHolder>() {

    var inflater: LayoutInflater? = LayoutInflater.from(context)
    /**
     * Public and held by reference; getItemCount requires it non-null, and addData expects it
     * already changed.
     */
    var mData: List<SearchVehicle.Result>? = datas
    var mContext: Activity? = context
    var mOnItemClickListener: OnItemClickListener? = null

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): MyViewHolder {
        //创建自定义的ViewHolder
        return MyViewHolder(
            inflater?.inflate(
                R.layout.item_search_vehicle,
                viewGroup,
                false
            ) as View
        )
    }

    override fun getItemCount(): Int {
        return mData!!.size
    }

    //数据插入,增加动画
    fun addData(pos: Int) {
        notifyItemInserted(pos)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // A null list or row passes null on to StringUtils.emptyStr.
        holder.tvVehicleName?.text = StringUtils.emptyStr(mData?.get(position)?.vehicleNumber)
        if (mOnItemClickListener != null) {
            //为ItemView设置监听器
            holder.itemView.setOnClickListener {
                // Read at click time so the reported index matches the row's current place after
                // inserts.
                val layoutPosition = holder.layoutPosition //获取当前position
                mOnItemClickListener!!.onItemClick(
                    holder.itemView,
                    layoutPosition
                )
            }
            holder.itemView.setOnLongClickListener {
                val layoutPosition = holder.layoutPosition //获取当前position
                mOnItemClickListener!!.onItemLongClick(
                    holder.itemView,
                    layoutPosition
                )
                // false leaves the long press unconsumed by this handler.
                false
            }
        }

    }

    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        //通过itemView找到需要的TextView
        var tvVehicleName: TextView? = itemView.findViewById<View>(R.id.tv_search_name) as TextView
    }

    /**
     * 声明自定义的接口
     */
    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
        fun onItemLongClick(view: View, position: Int)
    }

    /**
     * 定义方法并给外部提供设置监听的方法
     */
    fun setOnItemClickListener(mOnItemClickListener: OnItemClickListener?) {
        // Rows bound while this is null get no handlers; rows already bound call whichever
        // listener is set at click time.
        this.mOnItemClickListener = mOnItemClickListener
    }

}
