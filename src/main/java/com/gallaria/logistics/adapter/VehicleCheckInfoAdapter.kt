/*
 * Binds vehicle check items to RecyclerView rows, each showing the item name, up to three images
 * loaded with Glide, and a pass or fail label. Tapping a loaded image starts FullImageActivity
 * with that image in the "image" extra. Row taps and long presses are sent to an optional
 * OnItemClickListener, which must be set before rows are bound. The adapter holds the caller's
 * list, so addData only notifies and the list must already contain the new item.
 */
package com.gallaria.logistics.adapter

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.gallaria.logistics.R
import com.gallaria.logistics.activitves.FullImageActivity
import com.gallaria.logistics.entity.VehicleCheckItem

/**
 * mContext both scopes Glide loads and starts FullImageActivity; mData is the caller's list object
 * itself.
 */
class VehicleCheckInfoAdapter(context: Activity?, datas: MutableList<VehicleCheckItem.CheckItem>?) :
    RecyclerView.Adapter<VehicleCheckInfoAdapter.MyViewHolder>() {
    var mContext: Activity? = context
    var mData: MutableList<VehicleCheckItem.CheckItem>? = datas
    var mOnItemClickListener: OnItemClickListener? = null
    var inflater: LayoutInflater? = LayoutInflater.from(context)
    // 重写onCreateViewHolder方法，返回一个自定义的ViewHolder
    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): MyViewHolder {
        // Inflating with the parent but attachToRoot false gives the row layout params from the
        // RecyclerView, which then attaches the view itself.
        val view: View = inflater?.inflate(R.layout.item_vehicle_check_info, viewGroup, false) as View
        return MyViewHolder(view)
    }
    // 重写onBindViewHolder方法，将数据显示在ViewHolder的View中
    // 可以通过position获取数据在list中的位置
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val checkItem = mData?.get(position)
        holder.tvCheckType?.text = checkItem?.checkItemName
        // Only the first three images are shown. Slot N is loaded only when the list has more than
        // N-1 entries; holders are recycled, so every slot first goes back to the placeholder
        // with no click.
        for (slot in listOf(holder.image!!, holder.image2!!, holder.image3!!)) {
            // clear cancels any Glide request still pending for this slot, so an image meant for
            // the holder's previous row cannot arrive after rebinding.
            Glide.with(mContext!!).clear(slot)
            slot.setImageResource(R.drawable.ic_default_image)
            slot.setOnClickListener(null)
        }
        if (checkItem!!.images.isNotEmpty()) {
            Glide.with(mContext!!).load(checkItem!!.images[0])
                .placeholder(R.drawable.ic_default_image)
                .into(holder.image!!)
            // The click handler uses the checkItem captured at bind time, so a tap opens the same
            // image that was loaded into this slot.
            holder.image!!.setOnClickListener(object: View.OnClickListener{
                override fun onClick(p0: View?) {
                    mContext!!.startActivity(
                        Intent(
                            mContext,
                            FullImageActivity::class.java
                        ).putExtra("image", checkItem!!.images[0])
                    )
                }
            })
        }
        if (checkItem!!.images.size > 1) {
            Glide.with(mContext!!).load(checkItem!!.images[1])
                .placeholder(R.drawable.ic_default_image)
                .into(holder.image2!!)
            holder.image2!!.setOnClickListener(object: View.OnClickListener{
                override fun onClick(p0: View?) {
                    mContext!!.startActivity(
                        Intent(
                            mContext,
                            FullImageActivity::class.java
                        ).putExtra("image", checkItem!!.images[1])
                    )
                }
            })
        }
        // For example, with two images the first two slots get images and taps, while the third
        // keeps the placeholder and has no click.
        if (checkItem!!.images.size > 2) {
            Glide.with(mContext!!).load(checkItem!!.images[2])
                .placeholder(R.drawable.ic_default_image)
                .into(holder.image3!!)
            holder.image3!!.setOnClickListener(object: View.OnClickListener{
                override fun onClick(p0: View?) {
                    mContext!!.startActivity(
                        Intent(
                            mContext,
                            FullImageActivity::class.java
                        ).putExtra("image", checkItem!!.images[2])
                    )
                }
            })
        }
        // qualified must be non-null: true shows the pass label 合格 in green, false shows the fail
        // label 不合格 in red.
        if (checkItem?.qualified!!) {
            holder.tvCheckQualified!!.text = "合格"
            holder.tvCheckQualified!!.setTextColor(Color.GREEN)
        } else {
            holder.tvCheckQualified!!.text = "不合格"
            holder.tvCheckQualified!!.setTextColor(Color.RED)
        }
        // Row listeners are attached only during binding, so a listener set later reaches existing
        // rows only once they are rebound.
        if (mOnItemClickListener != null) {
            holder.itemView.setOnClickListener {
                // The position is read when the tap happens rather than captured at bind time, so
                // it follows any moves made since binding.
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
     * This only signals the insertion; the item must already be in mData at pos, or the counts
     * will disagree.
     */
    fun addData(pos: Int) {
        notifyItemInserted(pos)
    }
    // 自定义的ViewHolder，持有每个Item的的所有界面元素
    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Each cast throws if the layout lacks that id, so a mismatched layout fails as soon as
         * the holder is created.
         */
        var tvCheckType: TextView? = itemView.findViewById(R.id.tv_check_type) as TextView
        var tvCheckQualified: TextView? = itemView.findViewById(R.id.tv_check_qualified) as TextView
        var image: ImageView? = itemView.findViewById(R.id.image) as ImageView
        var image2: ImageView? = itemView.findViewById(R.id.image2) as ImageView
        var image3: ImageView? = itemView.findViewById(R.id.image3) as ImageView
    }
    fun setOnItemClickListener(listener: OnItemClickListener?) {
        this.mOnItemClickListener = listener
    }
    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
        fun onItemLongClick(view: View, position: Int)
    }
}
