/*
 * Lists past orders as rows showing the vin, order number, state, sender and receiver details and
 * departure time, read from a list the caller owns. onCreateViewHolder inflates a row, and
 * MyViewHolder caches its ten text views once. onBindViewHolder then fills them by position and
 * wires two evaluate buttons that open EvaluateActivity for the sender or the receiver side. Row
 * click callbacks come from setOnItemClickLitener and are attached only to rows bound after it is
 * set; addData just announces an insert already made in the shared list.
 */
package com.gallaria.logistics.adapter

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.gallaria.logistics.R
import com.gallaria.logistics.activitves.EvaluateActivity
import com.gallaria.logistics.entrty.History

class OrderHistoryAdapter(context: Activity?, datas: MutableList<History.Data>?) :
    RecyclerView.Adapter<OrderHistoryAdapter.MyViewHolder>() {
    var mDatas: MutableList<History.Data>? = null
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
        // Inflating with attachToRoot false sizes the row from the RecyclerView's layout params
        // without adding it, since RecyclerView attaches rows itself.
        val v = inflater?.inflate(R.layout.item_order_history, viewGroup, false) as View
        return MyViewHolder(v)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.tv_vin?.text = mDatas?.get(position)?.vin
        // Each field gets a label prefix in its template, so an item with id 42 shows "单号:42", and
        // a null value shows as "null" after the label.
        holder.tv_order_id?.text = "单号:${mDatas?.get(position)?.id}"
        val orderState = mDatas?.get(position)?.state
        // Only "complete" has a label; any other state clears what a recycled row showed.
        if (orderState.equals("complete")) {
            holder.tv_order_state?.text = "已完成"
        } else {
            holder.tv_order_state?.text = ""
        }
        holder.tv_pick_name?.text = "发货人:${mDatas?.get(position)?.pickName}"
        holder.tv_pick_address?.text = "发货地址:${mDatas?.get(position)?.pickAddress}"
        holder.tv_deliver_name?.text = "收货人:${mDatas?.get(position)?.deliveryName}"
        holder.tv_deliver_address?.text = "收货地址:${mDatas?.get(position)?.deliveryAddress}"
        holder.tv_order_car_time?.text = "出车时间:${mDatas?.get(position)?.startTime}"
        // These lambdas read the holder's position at click time, as the row click does, so an
        // insert above without a rebind still opens this row's order.
        holder.tv_pick_evaluate?.setOnClickListener {
            // Both evaluate buttons send the same id and dispatchOrderId extras and differ only in
            // the type extra, "sender" here and "receiver" below.
            val intent = Intent(mContext, EvaluateActivity::class.java)
                .putExtra("id", mDatas?.get(holder.layoutPosition)!!.id)
                .putExtra("dispatchOrderId", mDatas?.get(holder.layoutPosition)!!.dispatchOrderId)
                .putExtra("type", "sender")
            mContext?.startActivity(intent)
        }
        holder.tv_deliver_evaluate?.setOnClickListener {
            val intent = Intent(mContext, EvaluateActivity::class.java)
                .putExtra("id", mDatas?.get(holder.layoutPosition)!!.id)
                .putExtra("dispatchOrderId", mDatas?.get(holder.layoutPosition)!!.dispatchOrderId)
                .putExtra("type", "receiver")
            mContext?.startActivity(intent)
        }
        // Without a callback set at bind time the row gets no new listeners, so a later
        // setOnItemClickLitener reaches only rows bound afterwards.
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
                    // Returning false leaves the long press unconsumed, so the normal click may
                    // also fire and onItemClick follows onItemLongClick.
                    return false
                }

            })
        }
    }

    /**
     * The list must be non-null whenever RecyclerView asks for the count.
     */
    override fun getItemCount(): Int = mDatas!!.size

    /**
     * 自定义的ViewHolder，持有每个Item的的所有界面元素
     */
    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tv_vin: TextView? = null
        var tv_order_id: TextView? = null
        var tv_order_state: TextView? = null
        var tv_pick_name: TextView? = null
        var tv_pick_address: TextView? = null
        var tv_deliver_name: TextView? = null
        var tv_deliver_address: TextView? = null
        var tv_order_car_time: TextView? = null
        var tv_pick_evaluate: TextView? = null
        var tv_deliver_evaluate: TextView? = null

        /**
         * The views are looked up once per holder rather than on each bind, and each cast throws
         * if item_order_history lacks the id or the view is not a TextView.
         */
        init {
            tv_vin = itemView.findViewById<View>(R.id.tv_order_car_vin) as TextView
            tv_order_id = itemView.findViewById<View>(R.id.tv_order_id) as TextView
            tv_order_state = itemView.findViewById<View>(R.id.tv_order_state) as TextView
            tv_pick_name = itemView.findViewById<View>(R.id.tv_pick_name) as TextView
            tv_pick_address = itemView.findViewById<View>(R.id.tv_pick_address) as TextView
            tv_deliver_name = itemView.findViewById<View>(R.id.tv_deliver_name) as TextView
            tv_deliver_address = itemView.findViewById<View>(R.id.tv_deliver_address) as TextView
            tv_order_car_time = itemView.findViewById<View>(R.id.tv_order_car_time) as TextView
            tv_pick_evaluate = itemView.findViewById<View>(R.id.tv_pick_evaluate) as TextView
            tv_deliver_evaluate = itemView.findViewById<View>(R.id.tv_deliver_evaluate) as TextView
        }
    }

    /**
     * 增加数据
     */
    fun addData(pos: Int) {
        // The adapter reads the caller's list directly, so the item must already sit at pos there,
        // or the view's item count will not match the list.
        notifyItemInserted(pos)
    }

    /**
     * 条目的点击回调
     */
    interface OnItemClickListener {
        fun onItemClick(view: View?, position: Int)
        fun onItemLongClick(view: View?, position: Int)
    }

    /**
     * Set this before rows are bound, since the callback is attached during binding.
     */
    fun setOnItemClickLitener(mOnItemClickListener: OnItemClickListener?) {
        this.mOnItemClickListener = mOnItemClickListener
    }
}
