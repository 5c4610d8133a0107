/*
 * A RecyclerView adapter that shows one row per vehicle check item, with its name, an example
 * image, up to three photos loaded through Glide, and a pass/fail switch. The init block builds
 * the inflater from the activity and keeps the given list, and binding reads both; mContext must
 * be non-null because every Glide call goes through mContext!!. Toggling a row's switch writes the
 * result into that item's qualified field, so the list itself carries the form's answers. Click
 * callbacks are attached only while a listener is set, so setOnItemClickListener must run before
 * rows are bound.
 */
package com.gallaria.logistics.adapter

import android.app.Activity
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.gallaria.logistics.R
import com.gallaria.logistics.entity.VehicleCheckReport

class VehicleCheckAdapter(
    var mContext: Activity?,
    datas: List<VehicleCheckReport.Data>?
) : RecyclerView.Adapter<VehicleCheckAdapter.ViewHolder>() {
    var inflater: LayoutInflater? = null
    var mData: List<VehicleCheckReport.Data>? = null

    var mOnItemClickListener: OnItemClickListener? = null
    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        val view = inflater?.inflate(R.layout.item_vehicle_check_other, viewGroup, false) as View
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val data = mData?.get(position)
        viewHolder.tvCheckType?.text = data?.checkItemName
        // Holders are recycled, so every photo slot goes back to the add icon before this item's
        // photos are loaded into it.
        for (slot in listOf(viewHolder.image!!, viewHolder.image2!!, viewHolder.image3!!)) {
            Glide.with(mContext!!).clear(slot)
            slot.setImageResource(R.drawable.item_add)
        }
        // Items whose checkItem is not 600 show the example image with one photo slot; item 600
        // hides the example and shows all three slots.
        if (mData?.get(position)?.checkItem != 600) {
            viewHolder.ivDemo!!.visibility = View.VISIBLE
            viewHolder.image2!!.visibility = View.GONE
            viewHolder.image3!!.visibility = View.GONE
            Glide.with(mContext!!)
                .load(data!!.exampleImage)
                .placeholder(R.drawable.ic_default_image)
                .into(viewHolder.ivDemo!!)
            // Only the first photo is loaded, and further entries are ignored; an empty list keeps
            // the add icon set by the reset above.
            if (data.image!!.size >= 1) {
                Glide.with(mContext!!)
                    .load(data.image!![0])
                    .placeholder(com.gallaria.logistics.R.drawable.item_add)
                    .into(viewHolder.image!!)
            }
        } else {
            viewHolder.ivDemo!!.visibility = View.GONE
            viewHolder.image!!.visibility = View.VISIBLE
            viewHolder.image2!!.visibility = View.VISIBLE
            viewHolder.image3!!.visibility = View.VISIBLE
            // Lists of one to three photos fill that many slots in order; the other slots, and
            // every slot for any other size, keep the add icon.
            if (data?.image!!.size == 1) {
                Glide.with(mContext!!)
                    .load(data?.image!![0])
                    .placeholder(com.gallaria.logistics.R.drawable.item_add)
                    .into(viewHolder.image!!)
            } else if (data?.image!!.size == 2) {
                Glide.with(mContext!!)
                    .load(data?.image!![0])
                    .placeholder(com.gallaria.logistics.R.drawable.item_add)
                    .into(viewHolder.image!!)
                Glide.with(mContext!!)
                    .load(data?.image!![1])
                    .placeholder(com.gallaria.logistics.R.drawable.item_add)
                    .into(viewHolder.image2!!)
            } else if (data?.image!!.size == 3) {
                Glide.with(mContext!!)
                    .load(data?.image!![0])
                    .placeholder(com.gallaria.logistics.R.drawable.item_add)
                    .into(viewHolder.image!!)
                Glide.with(mContext!!)
                    .load(data?.image!![1])
                    .placeholder(com.gallaria.logistics.R.drawable.item_add)
                    .into(viewHolder.image2!!)
                Glide.with(mContext!!)
                    .load(data?.image!![2])
                    .placeholder(com.gallaria.logistics.R.drawable.item_add)
                    .into(viewHolder.image3!!)
            }
        }
        //true为合格，false为不合格
        // The switch is set from the item after this listener replaced the previous row's, so a
        // change of state relabels it and writes back the same value.
        viewHolder.switchCompat!!.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                viewHolder.switchCompat!!.text = "合格"
                viewHolder.switchCompat!!.setTextColor(Color.GREEN)
                data!!.qualified = true
            } else {
                viewHolder.switchCompat!!.text = "不合格"
                viewHolder.switchCompat!!.setTextColor(Color.RED)
                data!!.qualified = false
            }
        }
        // A null qualified counts as checked, but it becomes true only when this assignment flips
        // a recycled unchecked switch and so fires the listener; otherwise it stays null.
        viewHolder.switchCompat!!.isChecked = data!!.qualified != false
        if (mOnItemClickListener != null) {
            //为ItemView设置监听器
            viewHolder.itemView.setOnClickListener { v: View? ->
                val layoutPosition = viewHolder.layoutPosition
                mOnItemClickListener!!.onItemClick(viewHolder.itemView, layoutPosition)
            }
            viewHolder.itemView.setOnLongClickListener { v: View? ->
                val layoutPosition = viewHolder.layoutPosition
                mOnItemClickListener!!.onItemLongClick(viewHolder.itemView, layoutPosition)
                // Returning false leaves the long press unconsumed, so the plain click can still
                // follow it.
                false
            }
        }
    }

    override fun getItemCount(): Int {
        return mData!!.size
    }

    /**
     * The adapter keeps the list it was given, so the caller inserts into that same list at pos
     * first and then calls this only to animate the new row.
     */
    fun addData(pos: Int) {
        notifyItemInserted(pos)
    }

    /**
     * Exposes the list that binding mutates, so callers can read each item's qualified result.
     */
    val data: List<VehicleCheckReport.Data>?
        get() = mData

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener?) {
        mOnItemClickListener = onItemClickListener
    }

    /**
     * Both callbacks receive the whole row view and its layout position at the moment of the
     * event.
     */
    interface OnItemClickListener {
        fun onItemClick(view: View?, pos: Int)
        fun onItemLongClick(view: View?, pos: Int)
    }

    /**
     * Views are looked up once per inflated row and then reused on every bind, which is why
     * binding resets every photo slot first.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvCheckType: TextView? = null
        var image: ImageView? = null
        var image2: ImageView? = null
        var image3: ImageView? = null
        var switchCompat: SwitchCompat? = null
        var ivDemo: ImageView? = null

        init {
            tvCheckType = itemView.findViewById<View>(R.id.tv_check_type) as TextView
            image = itemView.findViewById<View>(com.baidu.ocr.ui.R.id.image) as ImageView
            image2 = itemView.findViewById<View>(R.id.image2) as ImageView
            image3 = itemView.findViewById<View>(R.id.image3) as ImageView
            switchCompat = itemView.findViewById<View>(R.id.sc_check) as SwitchCompat
            ivDemo = itemView.findViewById<View>(R.id.iv_demo) as ImageView
        }
    }

    init {
        inflater = LayoutInflater.from(mContext)
        mData = datas
    }
}
